package ldap.message;

import java.text.MessageFormat;

/** The texts of the errors an LDAP message is refused with; {0} is the detail. */
enum Messages {
    ERR_MESSAGE_IO_ERROR("An I/O error occurred while reading an LDAP message: {0}"),
    ERR_MESSAGE_CANNOT_DECODE("The LDAP message cannot be decoded: {0}"),
    ERR_MESSAGE_PROTOCOL_OP_TYPE_NOT_RESPONSE("Protocol op type {0} is a request, not a response"),
    ERR_MESSAGE_INVALID_PROTOCOL_OP_TYPE("Protocol op type {0} is no LDAP protocol op");

    private final String text;

    Messages(String text) {
        this.text = text;
    }

    String get(Object... args) {
        return new MessageFormat(text).format(args);
    }
}
