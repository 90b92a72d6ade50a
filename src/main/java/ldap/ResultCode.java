package ldap;

/** The result codes an LDAP message that cannot be read ends in, as the LDAP SDK names them. */
public enum ResultCode {
    /** The connection failed while the message was read. */
    IO_ERROR(com.unboundid.ldap.sdk.ResultCode.SERVER_DOWN),
    /** The bytes are no valid LDAP message. */
    DECODING_ERROR(com.unboundid.ldap.sdk.ResultCode.DECODING_ERROR),
    /** No message arrived in time. */
    TIMEOUT(com.unboundid.ldap.sdk.ResultCode.TIMEOUT);

    final com.unboundid.ldap.sdk.ResultCode code;

    ResultCode(com.unboundid.ldap.sdk.ResultCode code) {
        this.code = code;
    }
}
