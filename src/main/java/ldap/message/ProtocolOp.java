package ldap.message;

import asn1.AsnWriter;

import java.io.Serializable;

/**
 * This interface defines the methods that must be available for all protocol
 * op implementations for LDAP request, response, and other messages.
 */
public interface ProtocolOp
       extends Serializable
{
  /**
   * Appends a string representation of this protocol op to the provided
   * buffer.
   *
   * @param  buffer  The buffer to which the string representation is to be
   *                 appended.
   */
  public void appendToString(StringBuilder buffer);



  /**
   * Retrieves the protocol op type for this protocol op.
   *
   * @return  The protocol op type for this protocol op.
   */
  public byte getProtocolOpType();



  /**
   * Writes this protocol op to the provided ASN.1 writer.
   *
   * @param  writer  The ASN.1 writer to which this protocol op should be
   *                 written.
   */
  void writeTo(AsnWriter writer);
}
