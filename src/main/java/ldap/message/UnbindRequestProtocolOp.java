package ldap.message;

import asn1.AsnWriter;

/**
 * This class defines the unbind request protocol op.
 */
public final class UnbindRequestProtocolOp
       implements ProtocolOp
{

  /**
   * Creates a new unbind request protocol op.
   */
  public UnbindRequestProtocolOp() {
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void appendToString(final StringBuilder buffer)
  {
    // The text is fixed because this op holds no state.
    buffer.append("UnbindRequestProtocolOp()");
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public byte getProtocolOpType()
  {
    return LDAPMessage.PROTOCOL_OP_TYPE_UNBIND_REQUEST;
  }



  /**
   * {@inheritDoc}
   */
  @Override()
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    appendToString(buffer);
    return buffer.toString();
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void writeTo(final AsnWriter writer){
    // The unbind op has no content, so it is a null element carrying the unbind type as its tag.
    writer.addNull(LDAPMessage.PROTOCOL_OP_TYPE_UNBIND_REQUEST);
  }
}
