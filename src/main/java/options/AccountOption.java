package options;

import transfer.TransferRequest;

/**
 * The proxy settings: host, port, user and password of a TransferRequest, edited in a
 * multi-field dialog, and whether the proxy is enabled.
 */
public class AccountOption extends Option {

    private TransferRequest account;
    private final String information;
    private final String okText;
    private final String cancelText;
    private final String activeText;
    private final String hostLabel;
    private final String portLabel;
    private final String userLabel;
    private final String passwordLabel;
    private final String enabledLabel;

    public AccountOption(int id, TransferRequest account, String name, String information, String okText, String cancelText,
                         String activeText, String hostLabel, String portLabel, String userLabel, String passwordLabel,
                         String enabledLabel) {
        super(id, name);
        this.account = account;
        this.information = information;
        this.okText = okText;
        this.cancelText = cancelText;
        this.activeText = activeText;
        this.hostLabel = hostLabel;
        this.portLabel = portLabel;
        this.userLabel = userLabel;
        this.passwordLabel = passwordLabel;
        this.enabledLabel = enabledLabel;
    }

    public TransferRequest getAccount() {
        return account;
    }

    public String getTitle() {
        return information;
    }

    /** Label of the host field. */
    public String getCode() {
        return hostLabel;
    }

    /** Label of the port field. */
    public String getToken() {
        return portLabel;
    }

    /** Label of the user field. */
    public String getStamp() {
        return userLabel;
    }

    /** Label of the password field. */
    public String getRegion() {
        return passwordLabel;
    }

    /** Label of the enabled check box. */
    public String getVersion() {
        return enabledLabel;
    }

    /** The cancel button text. */
    public String getNote() {
        return cancelText;
    }

    /** The OK button text. */
    public String getLink() {
        return okText;
    }

    /** Takes the entered values; the flags of the request stay, an unchecked box cancels it. */
    public void updateAccount(String host, int port, String user, String password, boolean enabled) {
        TransferRequest old = account;
        account = new TransferRequest(host, port, user, password, !enabled, old.isUseCache(), old.isFollowRedirects(),
                old.isKeepAlive(), old.isCompress(), old.isRetry());
    }

    @Override
    public String label() {
        return account != null && account.isValid() ? activeText : "";
    }
}
