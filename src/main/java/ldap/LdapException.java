package ldap;

import com.unboundid.ldap.sdk.LDAPException;

/** An LDAP message that could not be read or decoded; getResultCode() tells why. */
public class LdapException extends LDAPException {

    private static final long serialVersionUID = 1L;

    public LdapException(ResultCode resultCode, String message) {
        super(resultCode.code, message);
    }

    public LdapException(ResultCode resultCode, String message, Throwable cause) {
        super(resultCode.code, message, cause);
    }
}
