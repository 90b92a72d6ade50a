package ldap.message;

import asn1.AsnElement;
import asn1.AsnReader;
import asn1.AsnSequenceWriter;
import asn1.AsnWriter;

import ldap.LdapControl;
import ldap.LdapException;
import ldap.ProtocolOpDecoder;
import ldap.ResultCode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import context.ProtocolContext;

import util.Debug;
import util.StaticUtils;

/**
 * This class implements an LDAP message.
 * <BLOCKQUOTE>
 *   <PRE>
 *     LDAPMessage ::= SEQUENCE {
 *          messageID       MessageID,
 *          protocolOp      CHOICE {
 *               bindRequest           BindRequest,
 *               bindResponse          BindResponse,
 *               unbindRequest         UnbindRequest,
 *               searchRequest         SearchRequest,
 *               searchResEntry        SearchResultEntry,
 *               searchResDone         SearchResultDone,
 *               searchResRef          SearchResultReference,
 *               modifyRequest         ModifyRequest,
 *               modifyResponse        ModifyResponse,
 *               addRequest            AddRequest,
 *               addResponse           AddResponse,
 *               delRequest            DelRequest,
 *               delResponse           DelResponse,
 *               modDNRequest          ModifyDNRequest,
 *               modDNResponse         ModifyDNResponse,
 *               compareRequest        CompareRequest,
 *               compareResponse       CompareResponse,
 *               abandonRequest        AbandonRequest,
 *               extendedReq           ExtendedRequest,
 *               extendedResp          ExtendedResponse,
 *               ...,
 *               intermediateResponse  IntermediateResponse },
 *          controls       [0] Controls OPTIONAL }
 *   </PRE>
 * </BLOCKQUOTE>
 */
public final class LDAPMessage
       implements Serializable
{
  /**
   * The BER type to use for the controls element.
   */
  private static final byte TYPE_CONTROLS = (byte) 0xA0;



  /**
   * The BER type that will be used to encode abandon request ops.
   */
  public static final byte PROTOCOL_OP_TYPE_ABANDON_REQUEST = 0x50;



  /**
   * The BER type that will be used to encode add requests.
   */
  public static final byte PROTOCOL_OP_TYPE_ADD_REQUEST = 0x68;



  /**
   * The BER type that will be used to encode add responses.
   */
  public static final byte PROTOCOL_OP_TYPE_ADD_RESPONSE = 0x69;



  /**
   * The BER type that will be used to encode bind requests.
   */
  public static final byte PROTOCOL_OP_TYPE_BIND_REQUEST = 0x60;



  /**
   * The BER type that will be used to encode bind responses.
   */
  public static final byte PROTOCOL_OP_TYPE_BIND_RESPONSE = 0x61;



  /**
   * The BER type that will be used to encode compare requests.
   */
  public static final byte PROTOCOL_OP_TYPE_COMPARE_REQUEST = 0x6E;



  /**
   * The BER type that will be used to encode compare responses.
   */
  public static final byte PROTOCOL_OP_TYPE_COMPARE_RESPONSE = 0x6F;



  /**
   * The BER type that will be used to encode delete requests.
   */
  public static final byte PROTOCOL_OP_TYPE_DELETE_REQUEST = 0x4A;



  /**
   * The BER type that will be used to encode delete responses.
   */
  public static final byte PROTOCOL_OP_TYPE_DELETE_RESPONSE = 0x6B;



  /**
   * The BER type that will be used to encode extended requests.
   */
  public static final byte PROTOCOL_OP_TYPE_EXTENDED_REQUEST = 0x77;



  /**
   * The BER type that will be used to encode extended responses.
   */
  public static final byte PROTOCOL_OP_TYPE_EXTENDED_RESPONSE = 0x78;



  /**
   * The BER type that will be used to encode intermediate response messages.
   */
  public static final byte PROTOCOL_OP_TYPE_INTERMEDIATE_RESPONSE = 0x79;



  /**
   * The BER type that will be used to encode modify requests.
   */
  public static final byte PROTOCOL_OP_TYPE_MODIFY_REQUEST = 0x66;



  /**
   * The BER type that will be used to encode modify responses.
   */
  public static final byte PROTOCOL_OP_TYPE_MODIFY_RESPONSE = 0x67;



  /**
   * The BER type that will be used to encode modify DN requests.
   */
  public static final byte PROTOCOL_OP_TYPE_MODIFY_DN_REQUEST = 0x6C;



  /**
   * The BER type that will be used to encode modify DN responses.
   */
  public static final byte PROTOCOL_OP_TYPE_MODIFY_DN_RESPONSE = 0x6D;



  /**
   * The BER type that will be used to encode search request ops.
   */
  public static final byte PROTOCOL_OP_TYPE_SEARCH_REQUEST = 0x63;



  /**
   * The BER type that will be used to encode search result done ops.
   */
  public static final byte PROTOCOL_OP_TYPE_SEARCH_RESULT_DONE = 0x65;



  /**
   * The BER type that will be used to encode search result entry ops.
   */
  public static final byte PROTOCOL_OP_TYPE_SEARCH_RESULT_ENTRY = 0x64;



  /**
   * The BER type that will be used to encode search result reference ops.
   */
  public static final byte PROTOCOL_OP_TYPE_SEARCH_RESULT_REFERENCE = 0x73;



  /**
   * The BER type that will be used to encode unbind request ops.
   */
  public static final byte PROTOCOL_OP_TYPE_UNBIND_REQUEST = 0x42;



  // The set of controls for this LDAP message.
  private final List<LdapControl> controls;

  // The message ID for this LDAP message.
  private final int messageID;

  // The protocol op for this LDAP message.
  private final ProtocolOp protocolOp;



  /**
   * Creates a new LDAP message with the provided information.
   *
   * @param  messageID  The message ID for this LDAP message.
   * @param  protocolOp  The protocol op for this LDAP message.
   * @param  controls  The set of controls for this LDAP message.  It may be
   *                   {@code null} or empty if there are no controls.
   */
  public LDAPMessage(final int messageID, final ProtocolOp protocolOp,
                     final LdapControl... controls)
  {
    // The protocol op must not be null, because appendToString, getProtocolOpType and writeTo all
    // call it without a check.
    this.messageID  = messageID;
    this.protocolOp = protocolOp;

    // A null controls array becomes an empty list, so later code only needs to test isEmpty.
    if (controls == null)
    {
      this.controls = Collections.emptyList();
    }
    else
    {
      // Arrays.asList wraps the caller's array without copying. The list cannot be changed through
      // this object, but it shows later writes made to that array.
      this.controls = Collections.unmodifiableList(Arrays.asList(controls));
    }
  }



  /**
   * Reads and decodes an LDAP response message from the provided reader.
   *
   * @param  elementArray  The reader that contains the data to be decoded.  It
   *                       must not be {@code null}.
   * @param  allowLDAPv2   Indicates whether to allow LDAPv2 messages.
   * @param  protocolContext  The protocol context, used when decoding search
   *                         result entries.
   * @return  The decoded message, or {@code null} if no element could be
   *          read.
   * @throws LdapException If a problem occurs while attempting to decode
   *                                the LDAP message, or if the message is not
   *                                a response.
   */
  public static DecodedMessage decode(
              final AsnReader elementArray,
              final boolean allowLDAPv2,
              final ProtocolContext protocolContext)
         throws LdapException
  {
    // Reads one whole element, then reads the message ID and picks a decoder from the op type that
    // follows it.
    AsnElement element;
    try
    {
      // The outer element is read with the first flag off. The body below is read with both flags
      // set to allowLDAPv2.
      elementArray.setFlags(false, allowLDAPv2);
      element = elementArray.readElement();
    }
    catch (final IOException ioException)
    {
      final ResultCode resultCode;
      // A socket timeout maps to TIMEOUT and is not debug-logged. Any other I/O failure is logged
      // and maps to IO_ERROR. Both keep the cause.
      if (ioException instanceof SocketTimeoutException)
      {
        resultCode = ResultCode.TIMEOUT;
      }
      else
      {
        Debug.debugException(ioException);
        resultCode = ResultCode.IO_ERROR;
      }

      throw new LdapException(resultCode,
           Messages.ERR_MESSAGE_IO_ERROR.get(
                StaticUtils.getExceptionMessage(ioException)),
           ioException);
    }
    catch (Exception exception)
    {
      // Any non-I/O failure while reading the outer element is reported as a decoding error.
      Debug.debugException(exception);
      throw new LdapException(ResultCode.DECODING_ERROR,
           Messages.ERR_MESSAGE_CANNOT_DECODE.get(
                StaticUtils.getExceptionMessage(exception)), exception);
    }

    // No element read gives null rather than an exception, so callers must handle a null result.
    if (element == null)
    {
      return null;
    }

    try
    {
      elementArray.setFlags(allowLDAPv2, allowLDAPv2);

      // The message ID comes first. peekType looks at the op tag without consuming it, so the
      // chosen decoder still sees the whole op.
      final int messageID = elementArray.readInteger();
      // The cast to byte lets the value compare against the byte constants in the switch.
      final byte protocolOpType = (byte) elementArray.peekType();

      switch (protocolOpType)
      {
        // Request types are valid protocol ops but not valid responses.
        case LDAPMessage.PROTOCOL_OP_TYPE_ABANDON_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_ADD_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_BIND_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_COMPARE_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_DELETE_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_EXTENDED_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_MODIFY_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_MODIFY_DN_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_SEARCH_REQUEST:
        case LDAPMessage.PROTOCOL_OP_TYPE_UNBIND_REQUEST:
          // This method decodes responses only, so any request type fails with a message naming
          // the type.
          throw new LdapException(ResultCode.DECODING_ERROR,
               Messages.ERR_MESSAGE_PROTOCOL_OP_TYPE_NOT_RESPONSE.get(
                    StaticUtils.formatByte(protocolOpType)));
        case LDAPMessage.PROTOCOL_OP_TYPE_SEARCH_RESULT_REFERENCE:
          // Each decoder gets the message ID, the outer element and the reader positioned at the
          // op.
          return ProtocolOpDecoder.decodeSearchResultReference(messageID, element, elementArray);
        case LDAPMessage.PROTOCOL_OP_TYPE_SEARCH_RESULT_ENTRY:
          // Only search result entries need the protocol context.
          return ProtocolOpDecoder.decodeSearchResultEntry(messageID, element, elementArray,protocolContext);
        case LDAPMessage.PROTOCOL_OP_TYPE_SEARCH_RESULT_DONE:
          return ProtocolOpDecoder.decodeSearchResultDone(messageID, element, elementArray);
        case LDAPMessage.PROTOCOL_OP_TYPE_BIND_RESPONSE:
          return ProtocolOpDecoder.decodeBindResponse(messageID, element, elementArray);
        case LDAPMessage.PROTOCOL_OP_TYPE_ADD_RESPONSE:
        // Add, modify, delete and modify DN responses share a single decoder.
        case LDAPMessage.PROTOCOL_OP_TYPE_MODIFY_RESPONSE:
        case LDAPMessage.PROTOCOL_OP_TYPE_DELETE_RESPONSE:
        case LDAPMessage.PROTOCOL_OP_TYPE_MODIFY_DN_RESPONSE:
          return ProtocolOpDecoder.decodeGenericResponse(messageID, element, elementArray);
        case LDAPMessage.PROTOCOL_OP_TYPE_COMPARE_RESPONSE:
          return ProtocolOpDecoder.decodeCompareResponse(messageID, element, elementArray);
        case LDAPMessage.PROTOCOL_OP_TYPE_EXTENDED_RESPONSE:
          return ProtocolOpDecoder.decodeExtendedResponse(messageID, element, elementArray);
        case LDAPMessage.PROTOCOL_OP_TYPE_INTERMEDIATE_RESPONSE:
          return ProtocolOpDecoder.decodeIntermediateResponse(messageID, element, elementArray);
        default:
          // Tags that are neither requests nor responses fail with a separate message.
          throw new LdapException(ResultCode.DECODING_ERROR,
               Messages.ERR_MESSAGE_INVALID_PROTOCOL_OP_TYPE.get(
                    StaticUtils.formatByte(protocolOpType)));
      }
    }
    catch (LdapException le)
    {
      // This handler is caught before the Exception handler, so exceptions thrown above keep their
      // result code instead of being rewrapped as DECODING_ERROR.
      Debug.debugException(le);
      throw le;
    }
    catch (IOException ioe)
    {
      Debug.debugException(ioe);

      // In the body, a timeout or interrupted read is reported as DECODING_ERROR without the
      // cause. The same timeout during the first read gives TIMEOUT.
      if (ioe instanceof SocketTimeoutException ||
          ioe instanceof InterruptedIOException)
      {
        throw new LdapException(ResultCode.DECODING_ERROR,
             Messages.ERR_MESSAGE_CANNOT_DECODE.get(
                  StaticUtils.getExceptionMessage(ioe)));
      }

      // Other I/O failures in the body map to IO_ERROR and keep the cause.
      throw new LdapException(ResultCode.IO_ERROR,
           Messages.ERR_MESSAGE_IO_ERROR.get(StaticUtils.getExceptionMessage(ioe)), ioe);
    }
    catch (Exception e)
    {
      Debug.debugException(e);
      throw new LdapException(ResultCode.DECODING_ERROR,
           Messages.ERR_MESSAGE_CANNOT_DECODE.get(
                StaticUtils.getExceptionMessage(e)), e);
    }
  }



  /**
   * Appends a string representation of this LDAP message to the provided buffer.
   *
   * @param  buffer  The buffer to which the string representation should be
   *                 appended.
   */
  public void appendToString(final StringBuilder buffer)
  {
    // Example: LDAPMessage(msgID=3, protocolOp=UnbindRequestProtocolOp()). The controls part
    // appears only when controls exist.
    buffer.append("LDAPMessage(msgID=");
    buffer.append(messageID);
    buffer.append(", protocolOp=");
    protocolOp.appendToString(buffer);

    if (! controls.isEmpty())
    {
      buffer.append(", controls={");

      final Iterator<LdapControl> iterator = controls.iterator();
      while (iterator.hasNext())
      {
        iterator.next().appendToString(buffer);

        // A comma goes between controls, with none after the last one.
        if (iterator.hasNext())
        {
          buffer.append(',');
        }
      }

      buffer.append('}');
    }

    buffer.append(')');
  }



  /**
   * Retrieves the protocol op type for this LDAP message.
   *
   * @return  The protocol op type for this LDAP message.
   */
  public byte getProtocolOpType()
  {
    return protocolOp.getProtocolOpType();
  }



  /**
   * Retrieves a string representation of this LDAP message.
   *
   * @return  A string representation of this LDAP message.
   */
  @Override()
  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    appendToString(buffer);
    return buffer.toString();
  }



  /**
   * Writes the encoded representation of this LDAP message to the provided
   * element writer.
   *
   * @param  writer  The element writer to which an element containing the
   *                 encoded representation of this LDAP message will be
   *                 written.
   */
  public void writeTo(final AsnWriter writer)
  {
    // Elements follow the SEQUENCE order: message ID, then the op, then the optional controls.
    final AsnSequenceWriter sequenceWriter = writer.beginSequence();

    writer.addInteger(messageID);
    protocolOp.writeTo(writer);

    // With no controls, the optional element is left out entirely rather than written as an empty
    // sequence.
    if (! controls.isEmpty())
    {
      final AsnSequenceWriter controlSequenceWriter =
           writer.beginTaggedSequence(TYPE_CONTROLS);
      for (final LdapControl c : controls)
      {
        c.writeTo(writer);
      }
      // The controls sequence must end before the outer sequence ends, because the ends have to
      // nest.
      controlSequenceWriter.end();
    }

    sequenceWriter.end();
  }
}
