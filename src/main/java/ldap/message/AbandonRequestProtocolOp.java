package ldap.message;

import asn1.AsnWriter;

/**
 * This class implements the abandon request protocol op.
 */
public final class AbandonRequestProtocolOp
       implements ProtocolOp {
  /**
   * The message ID for the request to abandon.
   */
  private final int idToAbandon;



  /**
   * Creates a new abandon request protocol op with the provided information.
   *
   * @param  idToAbandon  The message ID of the request operation to abandon.
   */
  public AbandonRequestProtocolOp(final int idToAbandon) {
    this.idToAbandon = idToAbandon;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public void appendToString(final StringBuilder buffer) {
    // Example output for ID 7: AbandonRequestProtocolOp(idToAbandon=7).
    buffer.append("AbandonRequestProtocolOp(idToAbandon=");
    buffer.append(idToAbandon);
    buffer.append(')');
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public byte getProtocolOpType() {
    return LDAPMessage.PROTOCOL_OP_TYPE_ABANDON_REQUEST;
  }



  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    appendToString(buffer);
    return buffer.toString();
  }



  /**
   * {@inheritDoc}
   */
  @Override()
  public void writeTo(final AsnWriter writer) {
    // The abandon op is the tagged message ID itself, with no enclosing sequence around it.
    writer.addTaggedInteger(
        LDAPMessage.PROTOCOL_OP_TYPE_ABANDON_REQUEST, idToAbandon);
  }
}
