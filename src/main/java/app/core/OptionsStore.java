/*
 * Keeps a fixed set of user option entries keyed by integer code, and answers lookups and change
 * events for them through the FieldTable methods. The constructor decides from the device which
 * entries exist. The two camera entries need a camera, entry 4 needs SDK 16 or later, and entry 6
 * needs a proxy mode above zero, so the table holds five to nine entries. Lookup methods read
 * fields of the Envelope stored for a code. onEvent and dispatch apply a new value to the platform
 * for codes 3, 4 and 8 only. The table is never changed after construction, and no method writes a
 * new value into an Envelope.
 */
package app.core;

import android.os.Build;

import app.core2.ZenlaroClientProxy;
import app.model5.Envelope;
import app.store3.FieldTable;
import app.text2.TextCodec;
import app.ui.helpers.DisplayUtils;
import app.util.StringUtil;
import notification.NotificationHelper;
import options.IdNamePair;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Table of user options keyed by integer code. Each entry's map key equals the first Envelope
 * argument, and getArgs relies on getCode() returning that code to recognise entry 4.
 */
public class OptionsStore implements FieldTable {

    /**
     * A Hashtable, so lookups are synchronized and null keys or values are refused. For a code
     * with no entry, get returns null and each lookup method below throws NullPointerException.
     */
    private final Hashtable<Integer, Envelope> items = new Hashtable<Integer, Envelope>();

    public OptionsStore() {
        if (ZenlaroClientProxy.getInstance().hasCamera()) {
            this.items.put(new Integer(0), new Envelope(0, "options-barcodescan-searchbar", 0, "prop.BarcodeScanInSearchField", Boolean.FALSE, new Boolean[0], true));
            this.items.put(new Integer(1), new Envelope(1, "options-use-native-camera-app", 0, "prop.UseNativeCameraApp", Boolean.FALSE, new Boolean[0], true));
        }
        this.items.put(new Integer(2), new Envelope(2, "options-footerbar-on-softkeyboard", 0, "prop.FooterbarOnSoftkeyboard", Boolean.FALSE, new Boolean[0], true));
        this.items.put(new Integer(7), new Envelope(7, "options-pdf-screen-additional-functionality", 0, "prop.PDFScreenAdditionalFunctionality", Boolean.FALSE, new Boolean[0], true));
        // Auto-Rotation defaults to "Enabled", with the choices Enabled, Portrait and Landscape.
        // onEvent and dispatch hand the chosen string to DisplayUtils.setOrientation.
        this.items.put(new Integer(3), new Envelope(3, "Auto-Rotation", 2, "prop.RotationOptionItem", "Enabled", new String[]{"Enabled", "Portrait", "Landscape"}, true));
        if (Build.VERSION.SDK_INT >= 16) {
            TextCodec localizer = ZenlaroClientProxy.getInstance().getLocalizer();
            // Choice ids 0 to 2 and the default 0 must stay in step with the list rebuilt in
            // getArgs.
            this.items.put(new Integer(4), new Envelope(4, "options-hardkeyboard-type", 4, "prop.HardKeyboardType", Integer.valueOf(0), new IdNamePair[]{new IdNamePair(0, localizer.strip("options-hardkeyboard-type-none")), new IdNamePair(1, localizer.strip("options-hardkeyboard-type-alphanumerical")), new IdNamePair(2, localizer.strip("options-hardkeyboard-type-numerical"))}, true));
        }

        this.items.put(new Integer(5), new Envelope(5, "options-documentstorage-on-externalsd", 0, "prop.DocumentStorageExtSD", Boolean.FALSE, new Boolean[0], false));
        if (ZenlaroClientProxy.getInstance().getMode() > 0) {
            this.items.put(new Integer(6), new Envelope(6, "options-force-footerbar-on-softkeyboard", 0, "prop.ForceFooterbarOnSoftkeyboardInComplex", Boolean.FALSE, new Boolean[0], false));
        }

        // Entry 8 defaults to TRUE, while every other boolean entry defaults to FALSE.
        this.items.put(new Integer(8), new Envelope(8, "options-push-notification-notify-startmovelet", 0, "prop.push.notification.notify.startmovelet", Boolean.TRUE, new Boolean[0], false));
    }

    private void applyPushNotification(boolean enabled) {
        // getInstance may give null, and then the change is dropped without error.
        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        if (notificationHelper != null) {
            notificationHelper.setEnabled(enabled);
        }
    }

    @Override
    public Object[] getArgs(int code) {
        Envelope envelope = this.items.get(code);
        // For entry 4 the stored arguments are ignored and a new three-item list is returned.
        // Every other code gets its stored arguments.
        if (envelope.getCode() != 4) {
            return envelope.getArgs();
        }
        // The hard keyboard choices are localized anew on each request
        TextCodec localizer = ZenlaroClientProxy.getInstance().getLocalizer();
        return new IdNamePair[]{new IdNamePair(0, localizer.strip("options-hardkeyboard-type-none")), new IdNamePair(1, localizer.strip("options-hardkeyboard-type-alphanumerical")), new IdNamePair(2, localizer.strip("options-hardkeyboard-type-numerical"))};
    }

    @Override
    public int getType(int code) {
        return this.items.get(code).getCount();
    }

    @Override
    public String getName(int code) {
        return this.items.get(code).getLabel();
    }

    @Override
    public Object getValue(int code) {
        return this.items.get(code).getPayload();
    }

    @Override
    public int indexOf(String name) {
        // Hashtable order is unspecified. Both sides are lower-cased, so "AUTO-ROTATION" finds
        // entry 3. A null name throws. The result is the entry's code, or -1 if nothing matches.
        Enumeration<Envelope> elements = this.items.elements();
        while (elements.hasMoreElements()) {
            Envelope envelope = elements.nextElement();
            if (StringUtil.equalsNullSafe(envelope.getLabel().toLowerCase(), name.toLowerCase())) {
                return envelope.getCode();
            }
        }
        return -1;
    }

    @Override
    public boolean isNull(int code) {
        return this.items.get(code).getFlag();
    }

    @Override
    public int[] getKeys() {
        // The array is sized from the current entry count, five to nine, and filled in Hashtable
        // enumeration order, so the codes are not sorted.
        int[] codes = new int[this.items.size()];
        Enumeration<Integer> keys = this.items.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            codes[i] = keys.nextElement().intValue();
            i++;
        }
        return codes;
    }

    @Override
    public void onEvent(int code, Object value) {
        // The value type must match the code: a String for 3, an Integer for 4 and a Boolean for
        // 8, or a ClassCastException is thrown. Any other code is ignored.
        if (code == 3) {
            DisplayUtils.setOrientation((String) value);
        } else if (code == 4) {
            // The value is saved in the private SharedPreferences file named "OptionsStore" under
            // the key "4". commit writes synchronously before returning.
            ZenlaroClientProxy.getInstance().getActivity().getSharedPreferences(OptionsStore.class.getSimpleName(), 0).edit().putInt(String.valueOf(code), ((Integer) value).intValue()).commit();
        } else if (code == 8) {
            applyPushNotification(((Boolean) value).booleanValue());
        }
    }

    @Override
    public String getLabel(int code) {
        Envelope envelope = this.items.get(code);
        // Localizes the Envelope's getName value, while getName and indexOf use getLabel instead.
        return ZenlaroClientProxy.getInstance().getLocalizer().strip(envelope.getName());
    }

    @Override
    public void dispatch(int code, Object value) throws Exception {
        // Applies the value exactly as onEvent does, code for code.
        if (code == 3) {
            DisplayUtils.setOrientation((String) value);
        } else if (code == 4) {
            ZenlaroClientProxy.getInstance().getActivity().getSharedPreferences(OptionsStore.class.getSimpleName(), 0).edit().putInt(String.valueOf(code), ((Integer) value).intValue()).commit();
        } else if (code == 8) {
            applyPushNotification(((Boolean) value).booleanValue());
        }
    }
}
