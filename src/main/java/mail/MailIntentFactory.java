package mail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intent that opens a mail app with the given recipients filled in.
 */
public class MailIntentFactory {

    private final List<String> recipients = new ArrayList<String>();

    /** The context the chooser is started from; the intent itself needs none. */
    public static MailIntentFactory from(Context context) {
        return new MailIntentFactory();
    }

    public MailIntentFactory addRecipient(String address) {
        recipients.add(address);
        return this;
    }

    /** A mailto: intent, so only mail apps answer it. */
    public Intent buildIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
        return intent;
    }
}
