/*
 * Reports the device's current connection through the StorageSettings interface: connection state,
 * a speed class, a connection type code, the Wi-Fi network name and a 0 to 4 signal level, each
 * read from ConnectivityManager, WifiManager or TelephonyManager on every call. The storage-style
 * flags return fixed values. For mobile data, getSignalLevel has a helper thread register
 * SignalStrengthListener on the main looper and waits briefly; the listener writes the shared
 * signalLevel field, unregisters itself and interrupts that thread. The byte-valued queries return
 * -1 when there is no connected active network.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

import app.util.StringUtil;
import settings.StorageSettings;

public class NetworkInfoProvider implements StorageSettings {

    /**
     * Used for every system service lookup.
     */
    private final Context context;

    /**
     * Assigned on the main thread when the listener is registered; the listener uses it to
     * unregister itself and, before SDK 29, to read the network type.
     */
    private TelephonyManager telephonyManager;

    /**
     * Shared between getSignalLevel and the listener callback; -1 means no reading yet.
     */
    private int signalLevel = -1;

    /**
     * The helper thread that getSignalLevel joins; the listener interrupts it once a reading is
     * stored.
     */
    private Thread signalThread;

    private PhoneStateListener listenerSignal;

    public NetworkInfoProvider(final Context context) {
        this.context = context;
    }

    private NetworkInfo getActiveNetwork(final Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo can return null when no network is active, which every caller
        // checks.
        return manager.getActiveNetworkInfo();
    }

    @Override
    public byte getSpeedClass() {
        final NetworkInfo info = getActiveNetwork(context);
        if (info != null && info.isConnected()) {
            // Ethernet, WiMAX and Wi-Fi links always rate 2; mobile links are rated by subtype.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_WIFI:
                    return 2;
                case ConnectivityManager.TYPE_MOBILE:
                    // cellular connectivity interfaces
                    switch (info.getSubtype()) {
                        // These subtypes rate 0, the lowest class.
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            return 0;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return 1;
                        // LTE and HSPAP rate 2, the same as Wi-Fi.
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return 2;
                    }
                    // unknown subtypes fall through
                default:
                    return -1;
            }
        }
        return -1;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isMounted() {
        return true;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setOption(boolean option0, String option1) {
    }

    @Override
    public boolean isConnected() {
        final NetworkInfo info = getActiveNetwork(context);
        return (info != null && info.isConnected());
    }

    @Override
    public String getPath() {
        // Stays null when Wi-Fi is off, has no connection info, or is neither connected nor
        // obtaining an address.
        String network = null;
        final WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (w.isWifiEnabled()) {
            final WifiInfo i = w.getConnectionInfo();
            if (i != null) {
                NetworkInfo.DetailedState s = WifiInfo.getDetailedStateOf(i.getSupplicantState());
                if (s == NetworkInfo.DetailedState.CONNECTED || s == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    network = i.getSSID();
                    if (!StringUtil.isBlank(network)) {
                        // getSSID reports a UTF-8 name in double quotes, so "\"Office\"" becomes
                        // Office; a blank SSID is returned as it came.
                        network = i.getSSID().replace("\"", "");
                    }
                }
            }
        }
        return network;
    }

    @Override
    public byte getNetworkType() {
        final NetworkInfo info = getActiveNetwork(context);
        if (info != null && info.isConnected()) {
            // Type codes: 0 mobile, 1 Wi-Fi, 2 WiMAX, 3 Ethernet, -1 anything else.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    return 3;
                case ConnectivityManager.TYPE_WIFI:
                    return 1;
                case ConnectivityManager.TYPE_MOBILE:
                    return 0;
                case ConnectivityManager.TYPE_WIMAX:
                    return 2;
                default:
                    return -1;
            }
        }
        return -1;
    }

    @Override
    public byte getSignalLevel() {
        final NetworkInfo info = getActiveNetwork(context);
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    // Reset so a reading from an earlier call is not returned for this one.
                    this.signalLevel = -1;

                    // register the signal listener on the main looper and wait briefly for a reading
                    signalThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The listener is created and registered inside a Runnable posted
                                // to the main looper, so the PhoneStateListener is built on a
                                // thread that has a Looper for its callbacks.
                                Handler handler = new Handler(Looper.getMainLooper());
                                Runnable myRunnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                            listenerSignal = new SignalStrengthListener();
                                            telephonyManager.listen(listenerSignal, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                                        } catch (Exception e) {
                                            Log.e("NETCONSPI", "Exception:" + e.toString());
                                            e.printStackTrace();
                                        }

                                    }
                                };
                                handler.post(myRunnable);
                                // The sleep keeps the helper thread alive for up to 50 ms; the
                                // listener's interrupt ends it early and lands in the catch below.
                                Thread.sleep(50);
                            } catch (java.lang.InterruptedException e) {
                                Log.i("NETCONSPI", "InterruptedException " + e.toString());
                            }
                        }
                    };
                    signalThread.start();

                    try {
                        // The caller waits at most 50 ms; if no callback has stored a level by
                        // then, -1 is returned.
                        signalThread.join(50);
                    } catch (Exception e) {
                    }

                    return (byte) signalLevel;

                case ConnectivityManager.TYPE_ETHERNET:
                    // Ethernet always reports the top level 4.
                    return 4;
                case ConnectivityManager.TYPE_WIFI:
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo == null) {
                        return -1;
                    }
                    // calculateSignalLevel with 5 levels maps the RSSI to 0 to 4, which pass
                    // through unchanged.
                    switch (WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5)) {
                        case 4:
                            return 4;
                        case 3:
                            return 3;
                        case 2:
                            return 2;
                        case 1:
                            return 1;
                        case 0:
                            return 0;
                        default:
                            return -1;
                    }
                default:
                    return -1;
            }
        }
        return -1;
    }


    class SignalStrengthListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Unregistering on the first callback makes each registration deliver a single
            // reading.
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
            signalLevel = -1;

            // From SDK 29 getLevel already gives 0 to 4; values of 0 or below become 0 and
            // anything above 4 becomes -1.
            if (Build.VERSION.SDK_INT >= 29) {
                int value = signalStrength.getLevel();
                if (value <= 0) {
                    signalLevel = 0;
                } else if (value > 0 && value < 5) {
                    signalLevel = value;
                } else {
                    signalLevel = -1;
                }
            } else if ((Build.VERSION.SDK_INT < 29) && telephonyManager.getNetworkType() == 13) {
                // Network type 13 is TelephonyManager.NETWORK_TYPE_LTE; getLteLevel is looked up
                // among the public methods and invoked by reflection, values 1 to 4 pass through,
                // 0 or below give 0, and any failure leaves -1.
                signalLevel = -1;

                try {
                    Method[] methods = android.telephony.SignalStrength.class.getMethods();
                    for (Method mthd : methods) {
                        if (mthd.getName().equals("getLteLevel")) {
                            int LteStrength = (Integer) mthd.invoke(signalStrength);
                            if (LteStrength == 4) {
                                signalLevel = 4;
                            } else if (LteStrength == 3) {
                                signalLevel = 3;
                            } else if (LteStrength == 2) {
                                signalLevel = 2;
                            } else if (LteStrength == 1) {
                                signalLevel = 1;
                            } else if (LteStrength <= 0) {
                                signalLevel = 0;
                            } else {
                                signalLevel = -1;
                            }
                        }

                    }
                } catch (Exception e) {
                    signalLevel = -1;
                }

            } else {
                // getGsmSignalStrength is in ASU, where 99 means unknown; 99 and values up to 2
                // give 0. Example: 10 is at least 8 but below 12, so level 3.
                if (signalStrength.isGsm()) {
                    int SignalStrengthValue = signalStrength.getGsmSignalStrength();

                    if (SignalStrengthValue > 2 && SignalStrengthValue != 99) {
                        if (SignalStrengthValue >= 12) // >= 12 strong signal strength
                            signalLevel = 4;
                        else if (SignalStrengthValue >= 8) // >= 8 medium signal strength
                            signalLevel = 3;
                        else if (SignalStrengthValue >= 5) // >= 5 low signal strength
                            signalLevel = 2;
                        else {
                            signalLevel = 1;
                        }
                    } else {
                        signalLevel = 0;
                    }
                } else {
                    // The CDMA level is the weaker of the dBm and Ec/Io levels. Example: -80 dBm
                    // gives 3 and Ec/Io -120 gives 2, so the level is 2.
                    int ssignal = signalStrength.getCdmaDbm();
                    int snr = signalStrength.getCdmaEcio();
                    int levelDbm = 0;
                    int levelEcio = 0;

                    if (ssignal >= -75) // >= -75 dBm strong signal strength
                        levelDbm = 4;
                    else if (ssignal >= -85) // >= -85 dBm medium signal strength
                        levelDbm = 3;
                    else if (ssignal >= -95) // >= -95 dBm low signal strength
                        levelDbm = 2;
                    else if (ssignal >= -100) // >= -100 dBm weak signal strength
                        levelDbm = 1;
                    else
                        levelDbm = 0;

                    if (snr >= -90) // strong signal strength
                        levelEcio = 4;
                    else if (snr >= -110) // medium signal strength
                        levelEcio = 3;
                    else if (snr >= -130) // low signal strength
                        levelEcio = 2;
                    else if (snr >= -150) // weak signal strength
                        levelEcio = 1;
                    else
                        levelEcio = 0;

                    signalLevel = levelDbm < levelEcio ? levelDbm : levelEcio;
                }
            }
            // Interrupting wakes the helper thread from its sleep so the join in getSignalLevel
            // can return before its 50 ms limit.
            signalThread.interrupt();
        }
    }
}
