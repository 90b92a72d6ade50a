package ldap;

import asn1.AsnSequenceWriter;
import asn1.AsnWriter;

import java.io.Serializable;

/**
 * A control of an LDAP message: its OID, whether the server must refuse the request if it does
 * not support it, and an optional value.
 * <pre>
 * Control ::= SEQUENCE {
 *      controlType     LDAPOID,
 *      criticality     BOOLEAN DEFAULT FALSE,
 *      controlValue    OCTET STRING OPTIONAL }
 * </pre>
 */
public class LdapControl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String oid;
    private final boolean critical;
    private final byte[] value;

    public LdapControl(String oid, boolean critical, byte[] value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
    }

    public void appendToString(StringBuilder buffer) {
        buffer.append("LdapControl(oid=").append(oid).append(", isCritical=").append(critical);
        if (value != null) buffer.append(", valueLength=").append(value.length);
        buffer.append(')');
    }

    /** Criticality false is the default and is left out, as is a missing value. */
    public void writeTo(AsnWriter writer) {
        AsnSequenceWriter sequence = writer.beginSequence();
        writer.addOctetString(oid);
        if (critical) writer.addBoolean(true);
        if (value != null) writer.addOctetString(value);
        sequence.end();
    }
}
