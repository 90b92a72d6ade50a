/*
 * Base for operation callbacks; it carries a string tag and an Android Handler, both null until
 * set.
 */
package callback;

import android.os.Handler;

public abstract class BleBaseCallback {
    private String tag;
    private Handler handler;

    public Handler getHandler() {return this.handler;}

    public void setHandler(final Handler handler) {this.handler = handler;}

    public String getTag() {return this.tag;}

    public void setTag(final String tag) {this.tag = tag;}
}
