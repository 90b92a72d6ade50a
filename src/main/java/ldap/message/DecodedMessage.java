package ldap.message;

import ldap.LdapControl;

/**
 * This interface may be used to provide access to the contents of a decoded
 * LDAP message.
 */
public interface DecodedMessage
{

  // An empty array of controls.
  LdapControl[] EMPTY_CONTROLS = new LdapControl[0];

  /**
   * Retrieves the length.
   *
   * @return  The length.
   */
  int getLength();
}
