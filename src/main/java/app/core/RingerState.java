/*
 * Reports the device ringer mode by asking the system audio service on each call. getStorage
 * returns null and setLimit does nothing.
 */
package app.core;

import android.content.Context;
import android.media.AudioManager;

import app.license.Archive;
import transfer.TransferRequest;

public class RingerState implements Archive {
    private Context context;

    public RingerState(Context context) {
        this.context = context;
    }

    @Override
    public TransferRequest getStorage() {
        return null;
    }

    @Override
    public boolean isRingerNormal() {
        // Ringer mode 2 is normal. Vibrate mode makes both this and isRingerSilent false.
        return ((AudioManager) this.context.getSystemService("audio")).getRingerMode() == 2;
    }

    @Override
    public boolean isRingerSilent() {
        // Ringer mode 0 means silent.
        return ((AudioManager) this.context.getSystemService("audio")).getRingerMode() == 0;
    }

    @Override
    public void setLimit(long limit) {
    }
}
