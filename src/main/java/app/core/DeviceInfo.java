/*
 * Reads device facts from Build constants, system services, secure settings and the default
 * locale, and returns them through the LicenseInfo getters along with a fixed table of bundled
 * library licenses. The telephony id and Android id lookups catch any exception and return null.
 * getDeviceHash tries a chain of identifiers, skipping any that throw or are blank, and ends with
 * a time-based value. The context is the only state kept, and nothing is cached, so each call
 * reads the platform again.
 */
package app.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.license.License;
import app.license.LicenseInfo;
import app.util.StringUtil;

import java.util.Locale;

/**
 * Returns device data through LicenseInfo getters.
 */
public class DeviceInfo implements LicenseInfo {
    /**
     * Fixed array of seventeen License records, built once per class load. getLicenses returns
     * this array itself, so a caller that writes into it changes it for every later caller.
     */
    private static final License[] libraries = {new License("Conceal", "1.1.3", "https://facebook.github.io/conceal/", (byte) 3), new License("SmoothProgressBar", "", "https://github.com/castorflex/SmoothProgressBar", (byte) 1), new License("tree-view-list-android", "", "https://github.com/Polidea/tree-view-list-android", (byte) 3), new License("Calligraphy", "2.2.0", "https://github.com/chrisjenx/Calligraphy", (byte) 1), new License("zxing", "2.3.0", "https://github.com/zxing/zxing", (byte) 1), new License("Android-GoogleDirectionLibrary", "1.0.5", "https://github.com/akexorcist/Android-GoogleDirectionLibrary", (byte) 1), new License("TimePickerDialog", "1.0.1", "https://github.com/JZXiang/TimePickerDialog", (byte) 1), new License("FastBle", "2.1.7", "https://github.com/Jasonchenlijian/FastBle", (byte) 1), new License("MPAndroidChart", "3.0.2", "https://github.com/PhilJay/MPAndroidChart", (byte) 1), new License("CircularProgressView", "2.5.0", "https://github.com/rahatarmanahmed/CircularProgressView", (byte) 2), new License("adjustable-imageview", "1.0.0", "https://github.com/nuuneoi/AdjustableImageView", (byte) 1), new License("email-intent-builder", "1.0.0", "https://github.com/cketti/EmailIntentBuilder", (byte) 1), new License("NFC reader", "0.15", "https://github.com/nadam/nfc-reader/issues/19", (byte) 1), new License("Volley", "1.2.1", "https://github.com/google/volley", (byte) 1), new License("SwiftDecoder", "5.4.8", "https://sps.honeywell.com/us/en/products/advanced-sensing-technologies/logistics-sensing/swiftdecoder-barcode-decoding-software", (byte) 0), new License("RootBeer", "0.1.0", "https://github.com/scottyab/rootbeer", (byte) 1), new License("Tape", "1.2.3", "https://github.com/square/tape", (byte) 1)};

    private Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    /**
     * Upper-cases only the first character: "acme" gives "Acme", "Acme" is returned as it is, and
     * null or "" gives "". A first character with no upper case form, such as a digit, stays the
     * same.
     */
    private String capitalize(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        char first = text.charAt(0);
        if (Character.isUpperCase(first)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(Character.toUpperCase(first));
        sb.append(text.substring(1));
        return sb.toString();
    }

    @Override
    public String getBuildDisplay() {
        return Build.DISPLAY;
    }

    @Override
    public String getSerial() {
        return Build.SERIAL;
    }

    @Override
    public String getLanguage() {
        // Gives the default locale's language code, such as "en", not a display name.
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public License[] getLicenses() {
        return libraries;
    }

    @Override
    public String getCopyright() {
        return null;
    }

    @Override
    public String getTelephonyDeviceId() {
        try {
            // Any failure, such as a missing phone permission or no telephony service, gives null
            // instead of an exception.
            return ((TelephonyManager) this.context.getSystemService("phone")).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getDeviceHash() {
        // Hash of the MAC address, else the Android id, else the IMEI, else the current time
        try {
            WifiManager wifiManager = (WifiManager) this.context.getSystemService("wifi");
            if (wifiManager != null) {
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();
                // A blank MAC address moves on to the next source. The hash is taken of the raw
                // address string.
                if (!StringUtil.isBlank(macAddress)) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("macAddress=");
                    sb.append(macAddress);
                    return macAddress.hashCode();
                }
            }
        } catch (Exception e) {
        }
        try {
            String string = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
            StringBuilder sb2 = new StringBuilder();
            sb2.append("androidId=");
            sb2.append(string);
            // The Android id is used only when it is non-blank and longer than one character.
            if (!StringUtil.isBlank(string) && string.length() > 1) {
                return string.hashCode();
            }
        } catch (Exception e2) {
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
            if (telephonyManager != null) {
                String deviceId = telephonyManager.getDeviceId();
                StringBuilder sb3 = new StringBuilder();
                sb3.append("imeistring=");
                sb3.append(deviceId);
                if (!StringUtil.isBlank(deviceId)) {
                    return deviceId.hashCode();
                }
            }
        } catch (Exception e3) {
        }
        // Last resort: "ST" plus the current milliseconds. This value changes from call to call,
        // so the result stays the same across calls only when an earlier source succeeds.
        return new String("ST" + System.currentTimeMillis()).hashCode();
    }

    @Override
    public String getDeviceModel() {
        // Brand is preferred, and a blank brand falls back to the manufacturer. Example: brand
        // "acme" with model "M1" gives "Acme M1".
        String brand = Build.BRAND;
        if (StringUtil.isBlank(brand)) {
            StringBuilder sb = new StringBuilder();
            sb.append(capitalize(Build.MANUFACTURER));
            sb.append(" ");
            sb.append(Build.MODEL);
            return sb.toString();
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(capitalize(brand));
        sb2.append(" ");
        sb2.append(Build.MODEL);
        return sb2.toString();
    }

    @Override
    public String getAndroidId() {
        try {
            // Read straight from secure settings, and any exception gives null.
            return Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getCpuArchitecture() {
        // JVM architecture property, for example "aarch64" on 64-bit ARM devices.
        return System.getProperty("os.arch");
    }

    @Override
    public String getPlatformName() {
        return "Android";
    }
}
