/*
 * Opens a SharedPreferences file with encrypted keys and values, under a generated AES-256-GCM
 * master key, on Android 5.0 and later. Older versions get a plain file opened with the given
 * mode. Any exception while building the key or the file falls back to the plain preferences of
 * the same name, so callers cannot tell which kind they received.
 */
package app.secure.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

public class EncryptedPrefs {

    private static final String TAG = "a";

    @SuppressWarnings("all")
    public static SharedPreferences getEncryptedPreferences(Context context, String prefs, int mode) {
        SharedPreferences sharedPreferences = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MasterKey.Builder builder = new MasterKey.Builder(context);
                builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                MasterKey masterKeys = builder.build();
                // Key names use deterministic AES-256-SIV, so the same name always maps to the
                // same stored entry. Values use AES-256-GCM.
                sharedPreferences = EncryptedSharedPreferences.create(
                        context,
                        prefs, // file name
                        masterKeys,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
            } else {
                sharedPreferences = context.getSharedPreferences(prefs, mode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in initialising SharedPrefs. Exception: " + (e.toString()));
            sharedPreferences = context.getSharedPreferences(prefs, mode);
        }
        return sharedPreferences;
    }

}
