/*
 * Maps numeric customizing ids to validated settings and custom images. setProperty converts each
 * incoming value with a per-kind checker and writes the result to one of three places. Colors go
 * into the ColorScheme, and one of its two byte records in the CachedRecordStore is rewritten
 * after every change. Most other values go into the AppSettings target, and a few go to the
 * Profile. getProperty reads the same ids back as color text, boxed numbers or booleans. Ids
 * outside 501 to 799 and 1000 and above carry image bytes: they are size-checked by loadIcon,
 * written to the ByteBlockStore, read back with a fallback to the Profile's own bytes, and cached
 * as decoded objects until replaced or reset; setTarget must be called before any AppSettings id
 * is set or read.
 */
package app.customization;

import app.controller.MenuOptionsController;
import app.error.ProtocolException;
import app.events.TextListener;
import app.events3.ErrorLog;
import app.events3.StartupHooks;
import app.model2.Border;
import app.manager.AppSettings;
import app.script.NumberFormatter;
import app.store3.Profile;
import app.store4.ByteBlockStore;
import app.store4.CachedRecordStore;
import app.text.StringMatcher;
import app.text2.TextCodec;
import app.util.ColorUtils;
import app.util.DataUtils;
import app.util.ImageInfo;
import app.util.ImageInfoParser;
import app.util.StringUtil;
import codec.Codec;
import services.ServiceLocator;

import java.util.Hashtable;

public class CustomizationManager {
    /**
     * Shared sentinel size. getIconSize and getIconMaxSize return it for icon id 0, and loadImage
     * uses it when no maximum is given. loadIcon compares against it by reference (limit !=
     * UNLIMITED_SIZE), so only this exact instance skips the per-id dimension check. A separately
     * built ImageInfo holding the same three values would still be checked.
     */
    public static final ImageInfo UNLIMITED_SIZE = new ImageInfo(-1, -1, -1);

    /**
     * Receives most non-color settings. It stays null until setTarget is called. Until then, every
     * setProperty or getProperty case that reads or writes it would throw NullPointerException,
     * and so would the refreshColor calls that follow some color changes.
     */
    private AppSettings target;
    /**
     * Decoded icon objects keyed by a Short built from the icon id. getIcon fills it lazily.
     * storeIcon drops the entry of an id whose bytes were just replaced, so the next getIcon
     * decodes the new data. reset empties it, and clearImages does too through reset. An id whose
     * data or decode result is null is never stored, so a missing icon is looked up and decoded
     * again on every call.
     */
    private final Hashtable iconCache = new Hashtable();

    /**
     * Profile from the locator. It supplies the built-in icon bytes used as the getIconData
     * fallback and every per-range size limit read by getIconSize, getIconMaxSize, loadImage and
     * loadIcon. It also holds the images set through ids 98, 424 and 99, and values set through
     * ids 590, 1102 and 1103.
     */
    private final Profile iconStore;
    /**
     * Holds the persisted color scheme: record 41 for the single colors and record 39 for the
     * two-color groups. The constructor reads both records, and persistPrimary and
     * persistSecondary write them back. The record numbers must stay in step across those three
     * places, or the scheme rebuilt at the next start would come from the wrong bytes.
     */
    private final CachedRecordStore storage;
    private final TextCodec languageSource;
    /**
     * Block store taken from storage in the constructor. It keeps custom icon bytes keyed by icon
     * id: storeIcon writes to it, and getIconData reads from it first before falling back to the
     * Profile's bytes.
     */
    private final ByteBlockStore preferences;
    /**
     * Turns validated image bytes into the platform object that loadImage and loadIcon return and
     * that getIcon caches. It always receives the size limit computed for the call: UNLIMITED_SIZE
     * or the caller's maximum for loadImage, and getIconMaxSize for loadIcon.
     */
    private final Codec imageLoader;
    /**
     * May be null. If so, asFontName rejects every font name with a ProtocolException, and
     * isFontSupported returns false.
     */
    private final TextListener fontSupport;
    private final StartupHooks callbacks;
    /**
     * Receives errors that should not abort the call: an unknown language for id 617 and any
     * failure inside getIcon. Every other failure in this class is thrown to the caller instead.
     */
    private final ErrorLog errorLog;
    /**
     * Color scheme handed out by getSettings. Every color id changes it in memory and then
     * immediately rewrites the matching storage record, so the stored bytes follow the last
     * accepted value.
     */
    private final ColorScheme settings;
    /**
     * Not final, because reset replaces it with a new LookupView built from the Profile's current
     * lock state. A caller that kept the object from getUpdater before a reset still holds the old
     * instance.
     */
    private LookupView updater;

    /**
     * Fetches all collaborators from the locator, then rebuilds the color scheme from the two
     * stored records. storage is assigned before preferences because preferences is taken from it.
     * The LookupView is created last, so every final field is already set when it receives this.
     * target is not set here; setTarget must follow before properties are used.
     */
    public CustomizationManager(ServiceLocator locator, StartupHooks callbacks, ErrorLog errorLog) {
        this.iconStore = locator.getProfile();
        this.storage = locator.getRecordStore();
        this.languageSource = locator.getLocalizer();
        this.preferences = storage.getEncoder();
        this.imageLoader = locator.getImageConverter();
        this.fontSupport = locator.getFontProvider();
        this.callbacks = callbacks;
        this.errorLog = errorLog;
        // Record 41 is passed first and record 39 second. These are the same records
        // persistPrimary and persistSecondary write, so the scheme built here matches what the
        // last color change saved.
        byte[] first = storage.getBytes(41);
        byte[] second = storage.getBytes(39);
        // The Profile's sealed state is read once here and handed to the scheme; reset does not
        // recreate the scheme, so a later change of that state is not passed on by this class.
        this.settings = new ColorScheme(first, second, callbacks, iconStore.isSealed());
        // The Profile's lock state is captured at construction; reset reads it again when it
        // builds the replacement LookupView.
        this.updater = new LookupView(this, iconStore.isLocked());
    }

    /**
     * Converts through asInt, narrows to short, then requires 1 to 500. The narrowing happens
     * before the test, so the test sees only the low 16 bits. For example 65636 narrows to 100 and
     * passes, while 0 or 501 throw a RuntimeException naming the id.
     */
    private short asMaxRows(short id, Object value) {
        short result = (short) asInt(id, value);
        if (!isTableMaxRows(result)) {
            throw new RuntimeException("The tablePreloadedMaxRows value " + result + " for customizing id " + id + " is not valid. Value must be between 1 and 500");
        }
        return result;
    }

    /**
     * Accepts 0 to 3 after narrowing to byte. A value such as 4 or -1 throws a plain
     * RuntimeException, whereas a non-numeric value has already failed inside asInt with a
     * ProtocolException.
     */
    private byte asRowPadding(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isRowPadding(result)) {
            throw new RuntimeException("The tableRowPaddingVertical value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Shared by every margin and padding id. It accepts 0 to 6 after narrowing to byte. label only
     * names the group or side in the error message, for example "answerMarginTop / customizing id
     * 1063".
     */
    private byte asThickness(short id, Object value, String label) {
        byte result = (byte) asInt(id, value);
        if (!isThickness(result)) {
            throw new RuntimeException("The thickness value " + result + " for " + label + " / customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Same 0 to 2 rule as asAlignment, but checked through isAlignmentRange. Ids 1022, 1034, 1072
     * and 1073 use this one; ids 541, 544, 1047, 1050, 1055 and 1058 use asAlignment.
     */
    private byte asAlignmentValue(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isAlignmentRange(result)) {
            throw new RuntimeException("The alignment value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Builds, but does not throw, the ProtocolException with code 414 used when a value has the
     * wrong Java type; callers throw the result. A null value is rendered as the text null. For
     * example, a Hashtable sent to a text id gives a message saying that a String is expected for
     * that id.
     */
    private static ProtocolException typeError(short id, String expected, Object value) {
        return new ProtocolException((short) 414, new StringBuilder().append("Data type of the value '").append(value != null ? value.toString() : "null").append("' for customizing id ").append(id).append(" is not valid. A ").append(expected).append(" is expected.").toString(), (byte) 2);
    }

    /**
     * Accepts a Boolean, or a String that equals true or false after lower-casing and trimming, so
     * " TRUE " gives true. Any other text, such as yes, and any other type, including the number
     * 1, ends in the type error naming Boolean.
     */
    private static boolean asBoolean(short id, Object value) {
        try {
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
            if (value instanceof String) {
                String text = ((String) value).toLowerCase().trim();
                if (text.equals("true")) {
                    return true;
                }
                if (text.equals("false")) {
                    return false;
                }
            }
        } catch (Exception exception) {
        }
        // Reached for every unsupported value, including a String that is neither true nor false
        // and any value whose handling threw inside the try block.
        throw typeError(id, "Boolean", value);
    }

    /**
     * Turns a packed color int back into the text that getProperty returns for every color id, and
     * that ids 590 and 1103 store in the Profile.
     */
    private String colorToString(int value) {
        return ColorUtils.toHexString(value);
    }

    /**
     * Widens or truncates each numeric wrapper to int: a Double 3.9 gives 3, and a Long keeps only
     * its low 32 bits. A String must parse as a decimal int, so " 5" and "5.0" fail. The catch
     * swallows parse failures, and they end in the Numeric type error like any unsupported type.
     */
    private static int asInt(short id, Object value) {
        try {
            if (value instanceof Short) {
                return ((Short) value).intValue();
            }
            if (value instanceof Byte) {
                return ((Byte) value).intValue();
            }
            if (value instanceof Integer) {
                return ((Integer) value).intValue();
            }
            if (value instanceof Long) {
                return ((Long) value).intValue();
            }
            if (value instanceof Double) {
                return ((Double) value).intValue();
            }
            if (value instanceof String) {
                return Integer.parseInt((String) value);
            }
        } catch (Exception exception) {
        }
        throw typeError(id, "Numeric", value);
    }

    /**
     * Rejects byte arrays and Hashtables with a String type error and passes every other value to
     * NumberFormatter.toTextOrNull. Numbers and booleans therefore reach text ids without a type
     * error.
     */
    private static String asText(short id, Object value) {
        if (value instanceof byte[] || value instanceof Hashtable) {
            throw typeError(id, "String", value);
        }
        return NumberFormatter.toTextOrNull(value);
    }

    /**
     * Public wrapper around ColorUtils.isValidColor for other classes; asColor and asColorText
     * call ColorUtils directly.
     */
    public static boolean isColor(String value) {
        return ColorUtils.isValidColor(value);
    }

    /**
     * Case-insensitive linear search of the provider's font names. A null provider, or a null or
     * empty name list, gives false. name must not be null because it is lower-cased for every
     * entry; asFontName ensures this by passing the nullToEmpty result.
     */
    public static boolean isFontSupported(String name, TextListener support) {
        if (support == null) {
            return false;
        }
        String[] names = support.getFontNames();
        if (names == null || names.length <= 0) {
            return false;
        }
        for (int index = 0; index < names.length; ++index) {
            // Both sides are lower-cased, so "Arial" matches "ARIAL", and the first match ends the
            // search.
            if (StringUtil.equalsNullSafe(name.toLowerCase(), names[index].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires 0 to 2 after narrowing to byte. For example 3 fails, while 258 narrows to 2 and
     * passes. It serves the alignment ids sent to AppSettings, including the Synevel label
     * alignment 1047.
     */
    private byte asAlignment(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isAlignment(result)) {
            throw new RuntimeException("The alignment value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Accepts only 0 or 1, for id 1004.
     */
    private byte asButtonStyle(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isButtonStyle(result)) {
            throw new RuntimeException("The buttonStyle value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Accepts 0 to 2; only id 1032 uses it.
     */
    private byte asCalendarStyle(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isCalendarStyle(result)) {
            throw new RuntimeException("The calendarMonthviewStyle value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Converts the value to text with nullToEmpty and validates it with ColorUtils. It then parses
     * the same text into the packed int that the ColorScheme stores. An invalid string throws a
     * RuntimeException before any setter runs, so a rejected color leaves both the scheme and its
     * stored record untouched.
     */
    private int asColor(short id, Object value) {
        if (!ColorUtils.isValidColor(StringUtil.nullToEmpty(value))) {
            throw new RuntimeException("The color " + value + " for customizing id " + id + " is not valid");
        }
        return ColorUtils.parseColor(StringUtil.nullToEmpty(value));
    }

    /**
     * Unlike asColor, keeps the text and also lets a blank string through: "" or spaces are
     * returned unchanged, while non-blank text that is not a valid color throws. Only id 1018 uses
     * it, and its value goes to AppSettings rather than the color scheme.
     */
    private String asColorText(short id, Object value) {
        String text = StringUtil.nullToEmpty(value);
        if (!StringUtil.isBlank(text) && !ColorUtils.isValidColor(text)) {
            throw new RuntimeException("The color " + value + " for customizing id " + id + " is not valid");
        }
        return text;
    }

    /**
     * The only range check here that starts at 1: values 1 to 4 pass, and 0 throws.
     */
    private byte asColumnSizeType(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isColumnSizeType(result)) {
            throw new RuntimeException("The columnSizeType value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Accepts 0 to 2 after narrowing to byte, for id 1061.
     */
    private byte asDateFormat(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isDateFormat(result)) {
            throw new RuntimeException("The dateFormat value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Both failures use ProtocolException code 414: one when the platform offers no font provider,
     * one when the provider does not list the name. A null value becomes an empty name before the
     * lookup. The accepted name is returned as the caller spelled it, so "arial" stays lower-case
     * even when the provider lists "Arial".
     */
    private String asFontName(short id, Object value) {
        if (fontSupport == null) {
            throw new ProtocolException((short) 414, "Font Customization is not supported for the current platform.");
        }
        String name = StringUtil.nullToEmpty(value);
        if (!CustomizationManager.isFontSupported(name, fontSupport)) {
            throw new ProtocolException((short) 414, "Font (" + name + ") is not supported for the current platform.");
        }
        return name;
    }

    /**
     * Accepts 0 to 6 after narrowing to byte, the same range as asThickness. It serves every font
     * size id.
     */
    private byte asFontSize(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isFontSize(result)) {
            throw new RuntimeException("The fontSize value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Narrows to short and accepts 75 to 200, so 100 passes while 74 or 201 throw. Unlike the
     * other checkers, its message does not name the id.
     */
    private short asFontSizeMultiplier(short id, Object value) {
        short result = (short) asInt(id, value);
        if (!isFontSizeMultiplier(result)) {
            throw new RuntimeException("The font size multiplicator " + result + " is not valid. Only values between 75 and 200 are allowed.");
        }
        return result;
    }

    /**
     * Succeeds only when the value equals one entry of MenuOptionsController.logFileSizes exactly.
     * There is no range, so a value between two listed sizes is rejected, and an empty array
     * rejects every value.
     */
    public static boolean isKnownCode(int code) {
        int index = 0;
        while (index < MenuOptionsController.logFileSizes.length) {
            if (code == MenuOptionsController.logFileSizes[index]) {
                return true;
            }
            ++index;
        }
        return false;
    }

    /**
     * Accepts 0 to 3 after narrowing to byte. It serves every font style id.
     */
    private byte asFontStyle(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isFontStyle(result)) {
            throw new RuntimeException("The fontStyle value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Tests the full int before narrowing, so 261 is rejected here. The byte checkers that narrow
     * first would see 261 as 5. Accepts 0 to 5 direct buttons.
     */
    private byte asMaxButtons(short id, Object value) {
        int result = asInt(id, value);
        if (!isMaxButtons(result)) {
            throw new RuntimeException("The maxButtons value " + result + " for customizing id " + id + " is not valid. Only values between 0 and 5 are allowed.");
        }
        return (byte) result;
    }

    /**
     * Accepts 0 or 1, for id 1014.
     */
    private byte asIconButtonStyle(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isIconButtonStyle(result)) {
            throw new RuntimeException("The iconButtonStyle value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Accepts 0 to 3, for ids 555 and 558.
     */
    private byte asLineStyle(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isLineStyle(result)) {
            throw new RuntimeException("The lineStyle value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Accepts 0 to 2, for ids 554, 557 and 563.
     */
    private byte asLineWeight(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isLineWeight(result)) {
            throw new RuntimeException("The lineWeight value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Accepts 0 or 1, for id 635.
     */
    private byte asMelLogDestination(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isMelLogDestination(result)) {
            throw new RuntimeException("The melLogDestination value " + result + " for customizing id " + id + " is not valid.");
        }
        return result;
    }

    /**
     * Keeps the full int and defers to isKnownCode, so only the exact sizes in the listed table
     * pass.
     */
    private int asMelLogFilesizeMax(short id, Object value) {
        int result = asInt(id, value);
        if (!isKnownCode(result)) {
            throw new RuntimeException("The melLogFilesizeMax value " + result + " for customizing id " + id + " is not valid.");
        }
        return result;
    }

    /**
     * Accepts 0 to 4, for id 634.
     */
    private byte asMelLogLevelMax(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isMelLogLevelMax(result)) {
            throw new RuntimeException("The melLogLevelMax value " + result + " for customizing id " + id + " is not valid.");
        }
        return result;
    }

    /**
     * Stricter than asInt: only a Long is accepted, so Integer 1 or the String "1" fail with code
     * 414. The long is narrowed to byte before the 0 to 2 test. Ids 504, 507, 510, 513 and 534
     * pass the result to a color group's setWeight.
     */
    private byte asOrientation(short id, Object value) {
        if (!(value instanceof Long)) {
            throw new ProtocolException((short) 414, "Orientation value for customizing id " + id + " must be a Numeric with value either 0, 1 or 2");
        }
        byte result = (byte) ((Long) value).longValue();
        if (result < 0 || result > 2) {
            throw new ProtocolException((short) 414, "Orientation value for customizing id " + id + " must be a Numeric with value either 0, 1 or 2");
        }
        return result;
    }

    /**
     * Accepts 0 to 4, for id 562.
     */
    private byte asSelectionIndicatorStyle(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isSelectionIndicatorStyle(result)) {
            throw new RuntimeException("The SelectionIndicatorStyle value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Any int above zero, with no upper bound; 0 and negative values throw.
     */
    private int asSignatureStrokeWidth(short id, Object value) {
        int result = asInt(id, value);
        if (!CustomizationManager.isPositiveInt(result)) {
            throw new RuntimeException("The signature stroke width value " + result + " is not valid. Must be a value larger than 0.");
        }
        return result;
    }

    /**
     * Accepts 0 or 1, for id 1003.
     */
    private byte asSpacerStyle(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isSpacerStyle(result)) {
            throw new RuntimeException("The spacerStyle value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Accepts 0 to 2. The result goes to the Profile through id 1102, not to AppSettings.
     */
    private byte asSplashImageFit(short id, Object value) {
        byte result = (byte) asInt(id, value);
        if (!isSplashImageFit(result)) {
            throw new RuntimeException("The splash screen image fit value " + result + " for customizing id " + id + " is not valid");
        }
        return result;
    }

    /**
     * Checks the int before narrowing, so every value from 0 to 100 survives the byte cast
     * unchanged, while 101 or -1 throw.
     */
    private byte asRateRegression(short id, Object value) {
        int result = asInt(id, value);
        if (result < 0 || result > 100) {
            throw new RuntimeException("The rate regression value " + result + " is not valid. Only values between 0 and 100 are allowed.");
        }
        return (byte) result;
    }

    /**
     * Accepts 0 to 4, checked on the int before narrowing.
     */
    private byte asMinSignalLevel(short id, Object value) {
        int result = asInt(id, value);
        if (result < 0 || result > 4) {
            throw new RuntimeException("The min signal level value " + result + " is not valid. Only values between 0 and 4 are allowed.");
        }
        return (byte) result;
    }

    /**
     * Rewrites record 41 with the whole single-color part of the scheme. It runs after each
     * single-color change, so every accepted value costs one full record write.
     */
    private void persistPrimary() {
        storage.setBytes(41, settings.toBytes());
    }

    /**
     * Zero or positive with no upper limit, checked on the full int; ids 621 and 622 use it.
     */
    private int asRate(short id, Object value) {
        int result = asInt(id, value);
        if (result < 0) {
            throw new RuntimeException("The rate value " + result + " is not valid. Only 0 or positive values are allowed");
        }
        return result;
    }

    /**
     * Rewrites record 39 from the color groups only. Cases that change a group's first color,
     * second color or weight call this instead of persistPrimary, so a group change leaves record
     * 41 untouched.
     */
    private void persistSecondary() {
        storage.setBytes(39, settings.gradientsToBytes());
    }

    /**
     * Must run before any setProperty or getProperty call that uses AppSettings; passing null
     * later makes those calls fail again.
     */
    public void setTarget(AppSettings target) {
        this.target = target;
    }

    /**
     * Entry point for one customizing value. Each case converts and validates the value before
     * calling any setter, so a failed conversion throws before anything is written. An id in the
     * setting ranges that has no case, such as 600, 608, 638 or 1124 to 1199, is accepted without
     * any effect or validation.
     */
    public void setProperty(short id, String name, Object value) throws Exception {
        // 32767 is skipped before the null check, so even a null value for it returns quietly.
        if (id == 32767) {
            return;
        }
        // Also applies to binary ids, so null never reaches loadIcon or storeIcon.
        if (value == null) {
            throw new RuntimeException("Setting property " + id + " to null is not valid");
        }
        // Partitions the ids. For example, 650 and 1050 enter the switch; 424, 800 and 999 go to
        // the binary branch; 0 and negative ids go there as well.
        if (id >= 501 && (id < 800 || id >= 1000)) {
            // The labeled switch handles 501 to 599 directly. Every other id reaches default,
            // which tries four inner switches in turn. Their cases leave through break dispatch,
            // so the next inner switch only runs when the previous one had no matching case.
            dispatch: switch (id) {
                // Text ids go straight to AppSettings through asText; nothing is persisted by this
                // class for them.
                case 501: {
                    this.target.setText501(CustomizationManager.asText(id, value));
                    break;
                }
                // The five two-color groups are background, card, tool bar, separator and header
                // background. Each has three ids: first color, second color, and a weight that
                // must pass asOrientation. Every group id ends with persistSecondary because the
                // groups live in record 39.
                case 502: {
                    this.settings.getBackgroundColors().setFirst(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 503: {
                    this.settings.getBackgroundColors().setSecond(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 504: {
                    this.settings.getBackgroundColors().setWeight(this.asOrientation(id, value));
                    this.persistSecondary();
                    break;
                }
                case 505: {
                    this.settings.getCardColorPair().setFirst(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 506: {
                    this.settings.getCardColorPair().setSecond(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 507: {
                    this.settings.getCardColorPair().setWeight(this.asOrientation(id, value));
                    this.persistSecondary();
                    break;
                }
                case 508: {
                    this.settings.getToolBarColorPair().setFirst(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 509: {
                    this.settings.getToolBarColorPair().setSecond(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 510: {
                    this.settings.getToolBarColorPair().setWeight(this.asOrientation(id, value));
                    this.persistSecondary();
                    break;
                }
                case 511: {
                    this.settings.getSeparatorColors().setFirst(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 512: {
                    this.settings.getSeparatorColors().setSecond(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 513: {
                    this.settings.getSeparatorColors().setWeight(this.asOrientation(id, value));
                    this.persistSecondary();
                    break;
                }
                // Single colors are validated and parsed by asColor, set in memory, and then saved
                // by rewriting record 41. The write comes after the setter, and asColor throws
                // before either, so a rejected color changes neither the scheme nor the record.
                case 514: {
                    this.settings.setColor514(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 515: {
                    this.settings.setColor515(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 516: {
                    this.settings.setColor516(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 517: {
                    this.settings.setColor517(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 518: {
                    this.settings.setColor518(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 519: {
                    this.settings.setColor519(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 520: {
                    this.settings.setColor520(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 521: {
                    this.settings.setColor521(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 522: {
                    this.settings.setColor522(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 523: {
                    this.settings.setColor523(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 524: {
                    this.settings.setColor524(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 525: {
                    // The command texts go to AppSettings after only the type check in asText.
                    this.settings.setColor525(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                // Boolean ids accept a Boolean or the strings true and false through asBoolean; a
                // rejected value throws before the setter runs.
                case 526: {
                    this.settings.setColor526(this.asColor(id, value));
                    // Alignment, font style and font size ids each have their own checker, and
                    // each narrows to byte before its range test.
                    this.persistPrimary();
                    break;
                }
                case 527: {
                    this.settings.setColor527(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 528: {
                    // Checked with the common font size range of 0 to 6.
                    this.settings.setColor528(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                // Ids 554, 557 and 563 take a line weight of 0 to 2; ids 555 and 558 take a line
                // style of 0 to 3.
                case 529: {
                    this.settings.setColor529(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 530: {
                    this.settings.setColor530(this.asColor(id, value));
                    this.persistPrimary();
                    // Style checked against 0 to 4 before AppSettings sees it.
                    break;
                }
                case 531: {
                    this.settings.setColor531(this.asColor(id, value));
                    this.persistPrimary();
                    // Ten consecutive text ids, 567 to 576, each forwarded to its own AppSettings
                    // setter.
                    break;
                }
                case 532: {
                    this.settings.getHeaderBackground().setFirst(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 533: {
                    this.settings.getHeaderBackground().setSecond(this.asColor(id, value));
                    this.persistSecondary();
                    break;
                }
                case 534: {
                    // Another run of single colors that all save through record 41.
                    this.settings.getHeaderBackground().setWeight(this.asOrientation(id, value));
                    this.persistSecondary();
                    break;
                }
                case 535: {
                    this.target.setCommandOkText(CustomizationManager.asText(id, value));
                    break;
                }
                case 536: {
                    this.target.setCommandBackText(CustomizationManager.asText(id, value));
                    // Validated and parsed like any color, then turned back into text by
                    // colorToString and stored in the Profile rather than the scheme. No storage
                    // record is written, and the stored text is the ColorUtils hex form rather
                    // than the caller's spelling.
                    break;
                }
                case 537: {
                    this.settings.setColor537(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 538: {
                    this.settings.setColor538(this.asColor(id, value));
                    // Only asInt runs, so any int, including zero or negative values, is passed
                    // on.
                    this.persistPrimary();
                    break;
                }
                case 539: {
                    this.target.setFlag539(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 540: {
                    this.settings.setColor540(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 541: {
                    this.target.setAlignment541(this.asAlignment(id, value));
                    break;
                }
                case 542: {
                    this.target.setFontStyle542(this.asFontStyle(id, value));
                    break;
                }
                case 543: {
                    this.target.setFontSize543(this.asFontSize(id, value));
                    break;
                }
                case 544: {
                    this.target.setAlignment544(this.asAlignment(id, value));
                    break;
                }
                case 545: {
                    this.target.setFontStyle545(this.asFontStyle(id, value));
                    break;
                }
                case 546: {
                    this.target.setFontSize546(this.asFontSize(id, value));
                    break;
                }
                case 547: {
                    this.target.setFontStyle547(this.asFontStyle(id, value));
                    break;
                }
                case 548: {
                    this.target.setFontSize548(this.asFontSize(id, value));
                    break;
                }
                case 549: {
                    this.target.setFontStyle549(this.asFontStyle(id, value));
                    break;
                }
                case 550: {
                    this.target.setBackTextFontSize(this.asFontSize(id, value));
                    break;
                }
                case 551: {
                    this.target.dialogPopupUnused(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 552: {
                    this.settings.setColor552(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 553: {
                    this.settings.setColor553(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 554: {
                    this.target.setLineWeight554(this.asLineWeight(id, value));
                    break;
                }
                case 555: {
                    this.target.setLineStyle555(this.asLineStyle(id, value));
                    break;
                }
                case 556: {
                    this.settings.setColor556(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 557: {
                    this.target.setLineWeight557(this.asLineWeight(id, value));
                    break;
                }
                case 558: {
                    this.target.setLineStyle558(this.asLineStyle(id, value));
                    break;
                }
                case 559: {
                    this.settings.setColor559(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 560: {
                    this.settings.setColor560(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 561: {
                    this.target.setFlag561(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 562: {
                    this.target.setSelectionIndicatorStyle(this.asSelectionIndicatorStyle(id, value));
                    break;
                }
                case 563: {
                    this.target.setLineWeight563(this.asLineWeight(id, value));
                    break;
                }
                case 564: {
                    this.settings.setColor564(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 565: {
                    this.target.setFlag565(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 566: {
                    this.target.setFlag566(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 567: {
                    this.target.setText567(CustomizationManager.asText(id, value));
                    break;
                }
                case 568: {
                    this.target.setText568(CustomizationManager.asText(id, value));
                    break;
                }
                case 569: {
                    this.target.setText569(CustomizationManager.asText(id, value));
                    break;
                }
                case 570: {
                    this.target.setText570(CustomizationManager.asText(id, value));
                    break;
                }
                case 571: {
                    this.target.setText571(CustomizationManager.asText(id, value));
                    break;
                }
                case 572: {
                    this.target.setText572(CustomizationManager.asText(id, value));
                    break;
                }
                case 573: {
                    this.target.setText573(CustomizationManager.asText(id, value));
                    break;
                }
                case 574: {
                    this.target.setText574(CustomizationManager.asText(id, value));
                    break;
                }
                case 575: {
                    this.target.setText575(CustomizationManager.asText(id, value));
                    break;
                }
                case 576: {
                    this.target.setText576(CustomizationManager.asText(id, value));
                    break;
                }
                case 577: {
                    this.target.setFlag577(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 578: {
                    this.target.setCalendarMonthViewNoAppointmentsFlag(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 579: {
                    this.target.setFlag579(CustomizationManager.asBoolean(id, value));
                    break;
                }
                case 580: {
                    this.settings.setColor580(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 581: {
                    this.settings.setColor581(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 582: {
                    this.settings.setColor582(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 583: {
                    this.settings.setColor583(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 584: {
                    this.settings.setColor584(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 585: {
                    this.settings.setColor585(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 586: {
                    this.settings.setColor586(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 587: {
                    this.settings.setColor587(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 588: {
                    this.settings.setColor588(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 589: {
                    this.settings.setColor589(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 590: {
                    this.iconStore.setPassword(this.colorToString(this.asColor(id, value)));
                    break;
                }
                case 591: {
                    this.settings.setColor591(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 592: {
                    this.settings.setColor592(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 593: {
                    this.settings.setColor593(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 594: {
                    this.target.setFontStyle594(this.asFontStyle(id, value));
                    break;
                }
                case 595: {
                    this.target.setFontSize595(this.asFontSize(id, value));
                    break;
                }
                case 596: {
                    this.settings.setColor596(this.asColor(id, value));
                    this.persistPrimary();
                    break;
                }
                case 597: {
                    this.target.setFontStyle597(this.asFontStyle(id, value));
                    break;
                }
                case 598: {
                    this.target.setFontSize598(this.asFontSize(id, value));
                    break;
                }
                case 599: {
                    this.target.setCaptureSignatureMinPixels(CustomizationManager.asInt(id, value));
                    break;
                }
                // Reached for every id outside 501 to 599, including the 1000 block. An id that
                // matches none of the four inner switches below leaves the whole statement without
                // any effect.
                default: {
                    switch (id) {
                        // Ids 601, 602 and 605 take any int without a range check.
                        case 601: {
                            this.target.setNumber601(CustomizationManager.asInt(id, value));
                            break dispatch;
                        }
                        case 602: {
                            this.target.setNumber602(CustomizationManager.asInt(id, value));
                            break dispatch;
                        }
                        case 603: {
                            // Push and ringtone switches are plain booleans with no further side
                            // effect here.
                            this.target.setPushEnabled(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 604: {
                            this.target.setRingtoneEnabled(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 605: {
                            this.target.setNumber605(CustomizationManager.asInt(id, value));
                            break dispatch;
                        }
                        case 606: {
                            this.target.setText606(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 607: {
                            this.target.setFlag607(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                    }
                    switch (id) {
                        // Connection values: the sync URL, encoding code page and proxy are plain
                        // text, and 610 takes any int.
                        case 609: {
                            this.target.setSyncUrlValue(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 610: {
                            this.target.setAutosyncVisibility(CustomizationManager.asInt(id, value));
                            break dispatch;
                        }
                        case 611: {
                            this.target.setEncodingCodepage(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 612: {
                            this.target.setProxyValue(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 613: {
                            this.target.setFlag613(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 614: {
                            this.target.setFlag614(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Decoded in two steps. 0 sets the use-default flag; 1 or 2 clear it and
                        // store the number as the level. For example, 2 gives
                        // setUseDefault615(false) and setLevel615(2). Any other number, such as 3,
                        // is accepted and ignored, leaving both fields as they were.
                        case 615: {
                            int level = CustomizationManager.asInt(id, value);
                            switch (level) {
                                case 0: {
                                    this.target.setUseDefault615(true);
                                    break dispatch;
                                }
                                case 1:
                                case 2: {
                                    this.target.setUseDefault615(false);
                                    this.target.setLevel615(level);
                                    break dispatch;
                                }
                            }
                            break dispatch;
                        }
                        // Same pattern as 615: 0 gives setCategoryStyleVariable(true); 1 or 2 set
                        // it false and pass the number to setMinSearchItems. Other numbers change
                        // nothing.
                        case 616: {
                            int level = CustomizationManager.asInt(id, value);
                            switch (level) {
                                case 0: {
                                    this.target.setCategoryStyleVariable(true);
                                    break dispatch;
                                }
                                case 1:
                                case 2: {
                                    this.target.setCategoryStyleVariable(false);
                                    this.target.setMinSearchItems(level);
                                    break dispatch;
                                }
                            }
                            break dispatch;
                        }
                        // The requested text is matched against the localizer's aliases with
                        // StringMatcher.findBestMatch, and the matched alias, not the raw text, is
                        // stored. When nothing matches, a ProtocolException is built and passed to
                        // errorLog instead of being thrown. setProperty then returns normally, and
                        // the previous language stays in place.
                        case 617: {
                            String language = CustomizationManager.asText(id, value);
                            String matched = StringMatcher.findBestMatch(CustomizationManager.asText(id, value), this.languageSource.getAliases());
                            if (matched != null) {
                                this.target.setLanguage(matched);
                                break dispatch;
                            }
                            ProtocolException error = new ProtocolException((short) 414, "Unable to set language " + language + " since the provided language is not available on the client", null, (byte) 2);
                            this.errorLog.handleException(error);
                            break dispatch;
                        }
                        case 618: {
                            this.target.setFlag618(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 619: {
                            this.target.setFlag619(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // The stroke width must be above zero, with no upper limit.
                        case 620: {
                            this.target.setSignatureStrokeWidth(this.asSignatureStrokeWidth(id, value));
                            break dispatch;
                        }
                        // Both rates accept zero or any positive int.
                        case 621: {
                            this.target.setRate621(this.asRate(id, value));
                            break dispatch;
                        }
                        case 622: {
                            this.target.setRate622(this.asRate(id, value));
                            break dispatch;
                        }
                        // Stored as a byte between 0 and 100.
                        case 623: {
                            this.target.setRateRegression(this.asRateRegression(id, value));
                            break dispatch;
                        }
                        // Stored as a byte between 0 and 4.
                        case 624: {
                            this.target.setMinSignalLevel(this.asMinSignalLevel(id, value));
                            break dispatch;
                        }
                        case 625: {
                            this.target.setFlag625(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // The multiplier is kept as a short between 75 and 200.
                        case 626: {
                            this.target.setFontSizeFactor(this.asFontSizeMultiplier(id, value));
                            break dispatch;
                        }
                        case 627: {
                            this.target.setFlag627(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 628: {
                            this.target.setFlag628(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 629: {
                            this.target.setFlag629(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Fails with code 414 when the platform has no font provider or the
                        // provider does not list the name.
                        case 630: {
                            this.target.setFontName(this.asFontName(id, value));
                            break dispatch;
                        }
                        case 631: {
                            this.target.setMelLogOutputOptionVisible(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 632: {
                            this.target.setOnlineSyncShowProgressAlways(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 633: {
                            this.target.setOnlineSyncShowResult(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Ids 634 to 636 configure logging: a level from 0 to 4, a destination of
                        // 0 or 1, and a file size that must be one of the listed sizes.
                        case 634: {
                            this.target.setLogLevelMax(this.asMelLogLevelMax(id, value));
                            break dispatch;
                        }
                        case 635: {
                            this.target.setDefaultLogDestination(this.asMelLogDestination(id, value));
                            break dispatch;
                        }
                        case 636: {
                            this.target.setLogFilesizeMax(this.asMelLogFilesizeMax(id, value));
                            break dispatch;
                        }
                        case 637: {
                            this.target.setFlag637(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // The only case that passes the raw value, together with the name, without
                        // conversion. Whatever the setter throws is wrapped in a ProtocolException
                        // with code 418 that keeps the cause and names the option.
                        case 640: {
                            try {
                                this.target.setCustomOptionValue(name, value);
                            }
                            catch (Exception e) {
                                throw new ProtocolException((short) 418, "Unable to set custom option " + name, e, (byte) 2);
                            }
                            break dispatch;
                        }
                        // Ids 641 to 686 all take booleans through asBoolean; apart from 680, each
                        // goes to a single AppSettings setter with no checks beyond the type.
                        case 641: {
                            this.target.setSynevelLabelVerticalAlignment(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 642: {
                            this.target.setCalendarScreenRetainState(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 643: {
                            this.target.setFlag643(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 644: {
                            this.target.setFlag644(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 645: {
                            this.target.setFlag645(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 646: {
                            this.target.setSynevelCategoryName(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 647: {
                            this.target.setCalendarScreenDayViewEnabled(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 648: {
                            this.target.setFlag648(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 649: {
                            this.target.setFlag649(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 650: {
                            this.target.setFlag650(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 651: {
                            this.target.setFlag651(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 652: {
                            this.target.setFlag652(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 653: {
                            this.target.setFlag653(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 654: {
                            this.target.setFlag654(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 655: {
                            this.target.setFlag655(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 656: {
                            this.target.setSynevelValueVerticalAlignment(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 657: {
                            this.target.setSynevelCategorySubText(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 658: {
                            this.target.setFlag658(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 659: {
                            this.target.setSynevelCategoryNameFontStyle(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 660: {
                            this.target.setFlag660(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 661: {
                            // Converted with asBoolean before reaching setTableRowPaddingVertical;
                            // the byte form of vertical row padding is handled by id 1033.
                            this.target.setTableRowPaddingVertical(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 662: {
                            this.target.setCalendarScreenTimelineAnchoring(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 663: {
                            this.target.setFlag663(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 664: {
                            this.target.setSyncCounterSyncCyclesAccumulated(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 665: {
                            this.target.setFlag665(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 666: {
                            this.target.setFlag666(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 667: {
                            this.target.setFlag667(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 668: {
                            this.target.setFlag668(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 669: {
                            this.target.setFlag669(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 670: {
                            this.target.setFlag670(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 671: {
                            this.target.setFlag671(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 672: {
                            this.target.setCalendarTextOptionVisible(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 673: {
                            this.target.setSynevelCategorySubTextFontSize(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 674: {
                            this.target.setFlag674(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 675: {
                            this.target.setFlag675(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 676: {
                            this.target.setFlag676(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 677: {
                            this.target.setSynevelCategorySubTextFontStyle(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 678: {
                            this.target.setFlag678(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 679: {
                            this.target.setFlag679(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Like 640, uses the name, here to set the visibility of one custom
                        // option; the value itself must be a boolean.
                        case 680: {
                            this.target.setCustomOptionVisibility(name, CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 681: {
                            this.target.setFlag681(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 682: {
                            this.target.setFlag682(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 683: {
                            this.target.setSyncCounterUploads(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 684: {
                            this.target.setFlag684(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 685: {
                            this.target.setFlag685(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 686: {
                            this.target.setFlag686(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                    }
                    switch (id) {
                        // Combined margin: one validated thickness is copied to all four sides.
                        // Reading 1001 back returns it only while the sides stay equal. For
                        // example, setting 1001 to 3 and then 1074 to 1 makes 1001 read as null.
                        case 1001: {
                            byte result = this.asThickness(id, value, "questionMargin");
                            this.target.setQuestionMarginTop(result);
                            this.target.setQuestionMarginRight(result);
                            this.target.setQuestionMarginBottom(result);
                            this.target.setQuestionMarginLeft(result);
                            break dispatch;
                        }
                        case 1002: {
                            // Same four-side copy as 1001; reading back works the same way.
                            byte result = this.asThickness(id, value, "complexLinearQuestionMargin");
                            this.target.setComplexLinearQuestionMarginTop(result);
                            this.target.setComplexLinearQuestionMarginRight(result);
                            this.target.setComplexLinearQuestionMarginBottom(result);
                            this.target.setComplexLinearQuestionMarginLeft(result);
                            break dispatch;
                        }
                        // Spacer style 0 or 1, kept in AppSettings.
                        case 1003: {
                            this.target.setSpacerStyle(this.asSpacerStyle(id, value));
                            break dispatch;
                        }
                        case 1004: {
                            this.target.setButtonStyle(this.asButtonStyle(id, value));
                            break dispatch;
                        }
                        // Single colors in the 1000 block follow the same validate, set, then
                        // persist order as those from 514 to 599.
                        case 1005: {
                            this.settings.setColor1005(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1006: {
                            this.settings.setColor1006(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1007: {
                            this.settings.setColor1007(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        // Passed through asText, so any non-binary value is accepted.
                        case 1008: {
                            this.target.setSignatureMarginRight(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1009: {
                            this.target.setSignatureMarginBottom(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1010: {
                            this.target.setText1010(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1011: {
                            this.target.setText1011(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1012: {
                            this.target.setText1012(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1013: {
                            this.target.setText1013(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        // Icon button style, 0 or 1.
                        case 1014: {
                            this.target.setIconButtonStyle(this.asIconButtonStyle(id, value));
                            break dispatch;
                        }
                        case 1015: {
                            this.target.setText1015(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1016: {
                            this.target.setText1016(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1017: {
                            // Same four-side copy for the complex grid group; the side ids 1086 to
                            // 1089 change one side each.
                            byte result = this.asThickness(id, value, "complexGridQuestionMargin");
                            this.target.setComplexGridQuestionMarginTop(result);
                            this.target.setComplexGridQuestionMarginRight(result);
                            this.target.setComplexGridQuestionMarginBottom(result);
                            this.target.setComplexGridQuestionMarginLeft(result);
                            break dispatch;
                        }
                        // Blank text is allowed here, so the color text can be cleared by sending
                        // an empty string.
                        case 1018: {
                            this.target.setColorText1018(this.asColorText(id, value));
                            break dispatch;
                        }
                        // 1019 and 1251 set the same color
                        case 1019: {
                            this.settings.setColor1019(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        // Header and footer action menus each take 0 to 5 direct buttons. The int
                        // is range-checked before it is narrowed.
                        case 1020: {
                            this.target.setHeaderActionMenuMaxDirectButtons(this.asMaxButtons(id, value));
                            break dispatch;
                        }
                        case 1021: {
                            this.target.setFooterActionMenuMaxDirectButtons(this.asMaxButtons(id, value));
                            break dispatch;
                        }
                        // Checked through asAlignmentValue, range 0 to 2.
                        case 1022: {
                            this.target.setAlignment1022(this.asAlignmentValue(id, value));
                            break dispatch;
                        }
                        case 1023: {
                            this.settings.setColor1023(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1024: {
                            this.settings.setColor1024(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1025: {
                            this.settings.setColor1025(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1026: {
                            this.settings.setColor1026(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1027: {
                            this.settings.setColor1027(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1028: {
                            this.settings.setColor1028(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1029: {
                            this.settings.setColor1029(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1030: {
                            this.target.setFontStyle1030(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1031: {
                            this.target.setFontSize1031(this.asFontSize(id, value));
                            break dispatch;
                        }
                        // Calendar month view style, 0 to 2.
                        case 1032: {
                            this.target.setCalendarMonthviewStyle(this.asCalendarStyle(id, value));
                            break dispatch;
                        }
                        // Row padding as a byte from 0 to 3.
                        case 1033: {
                            this.target.setRowPaddingVertical(this.asRowPadding(id, value));
                            break dispatch;
                        }
                        case 1034: {
                            this.target.setAlignment1034(this.asAlignmentValue(id, value));
                            break dispatch;
                        }
                        case 1035: {
                            this.target.setFontStyle1035(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1036: {
                            this.target.setFontSize1036(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1037: {
                            this.target.setFlag1037(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 1038: {
                            this.target.setFlag1038(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 1039: {
                            this.target.setFlag1039(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 1040: {
                            this.target.setFlag1040(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // 1041 and 1247 set the same flag
                        case 1041: {
                            this.target.setFlag1041(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // 1042 and 1248 set the same flag
                        case 1042: {
                            this.target.setFlag1042(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Preloaded table rows, 1 to 500, kept as a short.
                        case 1043: {
                            this.target.setTablePreloadedMaxRows(this.asMaxRows(id, value));
                            break dispatch;
                        }
                        // Goes to setCalendarTextFlag; getProperty reads 1044 back through
                        // isFlag1044.
                        case 1044: {
                            this.target.setCalendarTextFlag(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Question padding on all four sides at once; ids 1078 to 1081 set single
                        // sides.
                        case 1045: {
                            byte result = this.asThickness(id, value, "questionPadding");
                            this.target.setQuestionPaddingTop(result);
                            this.target.setQuestionPaddingRight(result);
                            this.target.setQuestionPaddingBottom(result);
                            this.target.setQuestionPaddingLeft(result);
                            break dispatch;
                        }
                        // Column size type from 1 to 4; 0 is rejected.
                        case 1046: {
                            this.target.setColumnSizeType(this.asColumnSizeType(id, value));
                            break dispatch;
                        }
                        // Ids 1047 to 1060 alternate alignment, font size and font style, each
                        // with its own range.
                        case 1047: {
                            this.target.setSynevelLabelAlignment(this.asAlignment(id, value));
                            break dispatch;
                        }
                        case 1048: {
                            this.target.setSynevelLabelFontSize(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1049: {
                            this.target.setSynevelLabelFontStyle(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1050: {
                            this.target.setAlignment1050(this.asAlignment(id, value));
                            break dispatch;
                        }
                        case 1051: {
                            this.target.setFontSize1051(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1052: {
                            this.target.setFontStyle1052(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1053: {
                            this.target.setFontSize1053(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1054: {
                            this.target.setFontStyle1054(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1055: {
                            this.target.setAlignment1055(this.asAlignment(id, value));
                            break dispatch;
                        }
                        case 1056: {
                            this.target.setFontSize1056(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1057: {
                            this.target.setFontStyle1057(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1058: {
                            this.target.setAlignment1058(this.asAlignment(id, value));
                            break dispatch;
                        }
                        case 1059: {
                            this.target.setFontSize1059(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1060: {
                            this.target.setFontStyle1060(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        // Date format from 0 to 2.
                        case 1061: {
                            this.target.setDateFormat(this.asDateFormat(id, value));
                            break dispatch;
                        }
                        // Combined answer margin, followed by the four single sides 1063 to 1066.
                        // The same group-then-sides layout repeats for answer padding, question
                        // text margin and padding, and the main screen groups.
                        case 1062: {
                            byte result = this.asThickness(id, value, "answerMargin");
                            this.target.setAnswerMarginTop(result);
                            this.target.setAnswerMarginRight(result);
                            this.target.setAnswerMarginBottom(result);
                            this.target.setAnswerMarginLeft(result);
                            break dispatch;
                        }
                        // A single side uses the side name as the error label. Setting only this
                        // side makes a later read of 1062 return null unless the other three
                        // already hold the same value.
                        case 1063: {
                            this.target.setAnswerMarginTop(this.asThickness(id, value, "answerMarginTop"));
                            break dispatch;
                        }
                        case 1064: {
                            this.target.setAnswerMarginRight(this.asThickness(id, value, "answerMarginRight"));
                            break dispatch;
                        }
                        case 1065: {
                            this.target.setAnswerMarginBottom(this.asThickness(id, value, "answerMarginBottom"));
                            break dispatch;
                        }
                        case 1066: {
                            this.target.setAnswerMarginLeft(this.asThickness(id, value, "answerMarginLeft"));
                            break dispatch;
                        }
                        case 1067: {
                            byte result = this.asThickness(id, value, "answerPadding");
                            this.target.setAnswerPaddingTop(result);
                            this.target.setAnswerPaddingRight(result);
                            this.target.setAnswerPaddingBottom(result);
                            this.target.setAnswerPaddingLeft(result);
                            break dispatch;
                        }
                        case 1068: {
                            this.target.setAnswerPaddingTop(this.asThickness(id, value, "answerPaddingTop"));
                            break dispatch;
                        }
                        case 1069: {
                            this.target.setAnswerPaddingRight(this.asThickness(id, value, "answerPaddingRight"));
                            break dispatch;
                        }
                        case 1070: {
                            this.target.setAnswerPaddingBottom(this.asThickness(id, value, "answerPaddingBottom"));
                            break dispatch;
                        }
                        case 1071: {
                            this.target.setAnswerPaddingLeft(this.asThickness(id, value, "answerPaddingLeft"));
                            break dispatch;
                        }
                        // Ids 1072 and 1073 use asAlignmentValue, range 0 to 2.
                        case 1072: {
                            this.target.setAlignment1072(this.asAlignmentValue(id, value));
                            break dispatch;
                        }
                        case 1073: {
                            this.target.setSynevelValueAlignment(this.asAlignmentValue(id, value));
                            break dispatch;
                        }
                        // Single-side question margins pair with the combined id 1001.
                        case 1074: {
                            this.target.setQuestionMarginTop(this.asThickness(id, value, "questionMarginTop"));
                            break dispatch;
                        }
                        case 1075: {
                            this.target.setQuestionMarginRight(this.asThickness(id, value, "questionMarginRight"));
                            break dispatch;
                        }
                        case 1076: {
                            this.target.setQuestionMarginBottom(this.asThickness(id, value, "questionMarginBottom"));
                            break dispatch;
                        }
                        case 1077: {
                            this.target.setQuestionMarginLeft(this.asThickness(id, value, "questionMarginLeft"));
                            break dispatch;
                        }
                        case 1078: {
                            this.target.setQuestionPaddingTop(this.asThickness(id, value, "questionPaddingTop"));
                            break dispatch;
                        }
                        case 1079: {
                            this.target.setQuestionPaddingRight(this.asThickness(id, value, "questionPaddingRight"));
                            break dispatch;
                        }
                        case 1080: {
                            this.target.setQuestionPaddingBottom(this.asThickness(id, value, "questionPaddingBottom"));
                            break dispatch;
                        }
                        case 1081: {
                            this.target.setQuestionPaddingLeft(this.asThickness(id, value, "questionPaddingLeft"));
                            break dispatch;
                        }
                        // The single-side complex linear and complex grid ids pass the group name
                        // as label, so their error messages name the group, not the side.
                        case 1082: {
                            this.target.setComplexLinearQuestionMarginTop(this.asThickness(id, value, "complexLinearQuestionMargin"));
                            break dispatch;
                        }
                        case 1083: {
                            this.target.setComplexLinearQuestionMarginRight(this.asThickness(id, value, "complexLinearQuestionMargin"));
                            break dispatch;
                        }
                        case 1084: {
                            this.target.setComplexLinearQuestionMarginBottom(this.asThickness(id, value, "complexLinearQuestionMargin"));
                            break dispatch;
                        }
                        case 1085: {
                            this.target.setComplexLinearQuestionMarginLeft(this.asThickness(id, value, "complexLinearQuestionMargin"));
                            break dispatch;
                        }
                        case 1086: {
                            this.target.setComplexGridQuestionMarginTop(this.asThickness(id, value, "complexGridQuestionMargin"));
                            break dispatch;
                        }
                        case 1087: {
                            this.target.setComplexGridQuestionMarginRight(this.asThickness(id, value, "complexGridQuestionMargin"));
                            break dispatch;
                        }
                        case 1088: {
                            this.target.setComplexGridQuestionMarginBottom(this.asThickness(id, value, "complexGridQuestionMargin"));
                            break dispatch;
                        }
                        case 1089: {
                            this.target.setComplexGridQuestionMarginLeft(this.asThickness(id, value, "complexGridQuestionMargin"));
                            break dispatch;
                        }
                        // Question text margin for all four sides; ids 1091 to 1094 set single
                        // sides.
                        case 1090: {
                            byte result = this.asThickness(id, value, "questionTextMargin");
                            this.target.setQuestionTextMarginTop(result);
                            this.target.setQuestionTextMarginRight(result);
                            this.target.setQuestionTextMarginBottom(result);
                            this.target.setQuestionTextMarginLeft(result);
                            break dispatch;
                        }
                        case 1091: {
                            this.target.setQuestionTextMarginTop(this.asThickness(id, value, "questionTextMarginTop"));
                            break dispatch;
                        }
                        case 1092: {
                            this.target.setQuestionTextMarginRight(this.asThickness(id, value, "questionTextMarginRight"));
                            break dispatch;
                        }
                        case 1093: {
                            this.target.setQuestionTextMarginBottom(this.asThickness(id, value, "questionTextMarginBottom"));
                            break dispatch;
                        }
                        case 1094: {
                            this.target.setQuestionTextMarginLeft(this.asThickness(id, value, "questionTextMarginLeft"));
                            break dispatch;
                        }
                        // Question text padding for all four sides; ids 1096 to 1099 set single
                        // sides.
                        case 1095: {
                            byte result = this.asThickness(id, value, "questionTextPadding");
                            this.target.setQuestionTextPaddingTop(result);
                            this.target.setQuestionTextPaddingRight(result);
                            this.target.setQuestionTextPaddingBottom(result);
                            this.target.setQuestionTextPaddingLeft(result);
                            break dispatch;
                        }
                        case 1096: {
                            this.target.setQuestionTextPaddingTop(this.asThickness(id, value, "questionTextPaddingTop"));
                            break dispatch;
                        }
                        case 1097: {
                            this.target.setQuestionTextPaddingRight(this.asThickness(id, value, "questionTextPaddingRight"));
                            break dispatch;
                        }
                        case 1098: {
                            this.target.setQuestionTextPaddingBottom(this.asThickness(id, value, "questionTextPaddingBottom"));
                            break dispatch;
                        }
                        case 1099: {
                            this.target.setQuestionTextPaddingLeft(this.asThickness(id, value, "questionTextPaddingLeft"));
                            break dispatch;
                        }
                        // Ids 1100 and 1101 are plain booleans.
                        case 1100: {
                            this.target.setFlag1100(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 1101: {
                            this.target.setSyncCounterUploadsAccumulated(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Stored in the Profile rather than AppSettings, after the 0 to 2 check.
                        case 1102: {
                            this.iconStore.setVersion(this.asSplashImageFit(id, value));
                            break dispatch;
                        }
                        // Handled like 590: validated as a color, converted back to hex text and
                        // stored in the Profile, with no storage record written.
                        case 1103: {
                            this.iconStore.setName(this.colorToString(this.asColor(id, value)));
                            break dispatch;
                        }
                        // The main screen groups set the sides in the order top, left, bottom,
                        // right. The order does not change the result, since all four receive the
                        // same value.
                        case 1104: {
                            byte result = this.asThickness(id, value, "mainScreenMargin");
                            this.target.setMainScreenMarginTop(result);
                            this.target.setMainScreenMarginLeft(result);
                            this.target.setMainScreenMarginBottom(result);
                            this.target.setMainScreenMarginRight(result);
                            break dispatch;
                        }
                        case 1105: {
                            this.target.setMainScreenMarginTop(this.asThickness(id, value, "mainScreenMarginTop"));
                            break dispatch;
                        }
                        case 1106: {
                            this.target.setMainScreenMarginRight(this.asThickness(id, value, "mainScreenMarginRight"));
                            break dispatch;
                        }
                        case 1107: {
                            this.target.setMainScreenMarginBottom(this.asThickness(id, value, "mainScreenMarginBottom"));
                            break dispatch;
                        }
                        case 1108: {
                            this.target.setMainScreenMarginLeft(this.asThickness(id, value, "mainScreenMarginLeft"));
                            break dispatch;
                        }
                        case 1109: {
                            byte result = this.asThickness(id, value, "mainScreenPadding");
                            this.target.setMainScreenPaddingTop(result);
                            this.target.setMainScreenPaddingLeft(result);
                            this.target.setMainScreenPaddingBottom(result);
                            this.target.setMainScreenPaddingRight(result);
                            break dispatch;
                        }
                        case 1110: {
                            this.target.setMainScreenPaddingTop(this.asThickness(id, value, "mainScreenPaddingTop"));
                            break dispatch;
                        }
                        case 1111: {
                            this.target.setMainScreenPaddingRight(this.asThickness(id, value, "mainScreenPaddingRight"));
                            break dispatch;
                        }
                        case 1112: {
                            this.target.setMainScreenPaddingBottom(this.asThickness(id, value, "mainScreenPaddingBottom"));
                            break dispatch;
                        }
                        case 1113: {
                            this.target.setMainScreenPaddingLeft(this.asThickness(id, value, "mainScreenPaddingLeft"));
                            break dispatch;
                        }
                        // Main screen item margin for all four sides; ids 1115 to 1118 set single
                        // sides, and 1119 to 1123 do the same for item padding.
                        case 1114: {
                            byte result = this.asThickness(id, value, "mainScreenItemMargin");
                            this.target.setMainScreenItemMarginTop(result);
                            this.target.setMainScreenItemMarginLeft(result);
                            this.target.setMainScreenItemMarginBottom(result);
                            this.target.setMainScreenItemMarginRight(result);
                            break dispatch;
                        }
                        case 1115: {
                            this.target.setMainScreenItemMarginTop(this.asThickness(id, value, "mainScreenItemMarginTop"));
                            break dispatch;
                        }
                        case 1116: {
                            this.target.setMainScreenItemMarginRight(this.asThickness(id, value, "mainScreenItemMarginRight"));
                            break dispatch;
                        }
                        case 1117: {
                            this.target.setMainScreenItemMarginBottom(this.asThickness(id, value, "mainScreenItemMarginBottom"));
                            break dispatch;
                        }
                        case 1118: {
                            this.target.setMainScreenItemMarginLeft(this.asThickness(id, value, "mainScreenItemMarginLeft"));
                            break dispatch;
                        }
                        case 1119: {
                            byte result = this.asThickness(id, value, "mainScreenItemPadding");
                            this.target.setMainScreenItemPaddingTop(result);
                            this.target.setMainScreenItemPaddingLeft(result);
                            this.target.setMainScreenItemPaddingBottom(result);
                            this.target.setMainScreenItemPaddingRight(result);
                            break dispatch;
                        }
                        case 1120: {
                            this.target.setMainScreenItemPaddingTop(this.asThickness(id, value, "mainScreenItemPaddingTop"));
                            break dispatch;
                        }
                        case 1121: {
                            this.target.setMainScreenItemPaddingRight(this.asThickness(id, value, "mainScreenItemPaddingRight"));
                            break dispatch;
                        }
                        case 1122: {
                            this.target.setMainScreenItemPaddingBottom(this.asThickness(id, value, "mainScreenItemPaddingBottom"));
                            break dispatch;
                        }
                        case 1123: {
                            this.target.setMainScreenItemPaddingLeft(this.asThickness(id, value, "mainScreenItemPaddingLeft"));
                            break dispatch;
                        }
                    }
                    switch (id) {
                        // The 1200 block starts with thirteen single colors, each saved to record
                        // 41 right after it is set.
                        case 1200: {
                            this.settings.setColor1200(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1201: {
                            this.settings.setColor1201(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1202: {
                            this.settings.setColor1202(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1203: {
                            this.settings.setColor1203(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1204: {
                            this.settings.setColor1204(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1205: {
                            this.settings.setColor1205(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1206: {
                            this.settings.setColor1206(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1207: {
                            this.settings.setColor1207(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1208: {
                            this.settings.setColor1208(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1209: {
                            this.settings.setColor1209(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1210: {
                            this.settings.setColor1210(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1211: {
                            this.settings.setColor1211(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1212: {
                            this.settings.setColor1212(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        // Ids 1213 to 1222 alternate font style (0 to 3) and font size (0 to 6).
                        case 1213: {
                            this.target.setFontStyle1213(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1214: {
                            this.target.setFontSize1214(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1215: {
                            this.target.setFontStyle1215(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1216: {
                            this.target.setFontSize1216(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1217: {
                            this.target.setFontStyle1217(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1218: {
                            this.target.setFontSize1218(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1219: {
                            this.target.setFontStyle1219(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1220: {
                            this.target.setFontSize1220(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1221: {
                            this.target.setFontStyle1221(this.asFontStyle(id, value));
                            break dispatch;
                        }
                        case 1222: {
                            this.target.setFontSize1222(this.asFontSize(id, value));
                            break dispatch;
                        }
                        case 1223: {
                            this.settings.setColor1223(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        // After the color is stored and persisted, AppSettings is asked to
                        // refresh. The refresh comes last, so it runs only when the color was
                        // accepted and saved. Ids 1226, 1227, 1228, 1234, 1240 and 1246 follow the
                        // same order.
                        case 1224: {
                            this.settings.setColor1224(this.asColor(id, value));
                            this.persistPrimary();
                            this.target.refreshColor1224();
                            break dispatch;
                        }
                        case 1225: {
                            this.settings.setColor1225(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1226: {
                            this.settings.setColor1226(this.asColor(id, value));
                            this.persistPrimary();
                            this.target.refreshColor1226();
                            break dispatch;
                        }
                        case 1227: {
                            this.settings.setColor1227(this.asColor(id, value));
                            this.persistPrimary();
                            this.target.refreshColor1227();
                            break dispatch;
                        }
                        case 1228: {
                            this.settings.setColor1228(this.asColor(id, value));
                            this.persistPrimary();
                            this.target.refreshColor1228();
                            break dispatch;
                        }
                        case 1229: {
                            this.settings.setColor1229(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1230: {
                            this.settings.setColor1230(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1231: {
                            this.settings.setColor1231(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1232: {
                            this.settings.setColor1232(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1233: {
                            this.settings.setColor1233(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1234: {
                            this.settings.setColor1234(this.asColor(id, value));
                            this.persistPrimary();
                            this.target.refreshColor1234();
                            break dispatch;
                        }
                        case 1235: {
                            this.settings.setColor1235(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1236: {
                            this.settings.setColor1236(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1237: {
                            this.settings.setColor1237(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1238: {
                            this.settings.setColor1238(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1239: {
                            this.settings.setColor1239(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1240: {
                            this.settings.setColor1240(this.asColor(id, value));
                            this.persistPrimary();
                            this.target.refreshColor1240();
                            break dispatch;
                        }
                        case 1241: {
                            this.settings.setColor1241(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1242: {
                            this.settings.setColor1242(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1243: {
                            this.settings.setColor1243(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        // 1244 also sets the flags of ids 1245 and 1037
                        case 1244: {
                            // asBoolean runs once per setter on the same value, so all three flags
                            // receive the same result. A rejected value throws before the first
                            // flag changes.
                            this.target.setFlag1244(CustomizationManager.asBoolean(id, value));
                            this.target.setFlag1245(CustomizationManager.asBoolean(id, value));
                            this.target.setFlag1037(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // 1245 also sets the flag of id 1037
                        case 1245: {
                            // A rejected value throws before either flag changes.
                            this.target.setFlag1245(CustomizationManager.asBoolean(id, value));
                            this.target.setFlag1037(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        // Like 1224: store, persist, then refresh AppSettings.
                        case 1246: {
                            this.settings.setColor1246(this.asColor(id, value));
                            this.persistPrimary();
                            this.target.refreshColor1246();
                            break dispatch;
                        }
                        case 1247: {
                            this.target.setFlag1041(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 1248: {
                            this.target.setFlag1042(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 1249: {
                            this.target.setFlag1249(CustomizationManager.asBoolean(id, value));
                            break dispatch;
                        }
                        case 1251: {
                            this.settings.setColor1019(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1252: {
                            this.settings.setColor1252(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1253: {
                            this.settings.setColor1253(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1254: {
                            this.settings.setColor1254(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        case 1255: {
                            this.settings.setColor1255(this.asColor(id, value));
                            this.persistPrimary();
                            break dispatch;
                        }
                        // Ids 1256 and 1257 are plain text.
                        case 1256: {
                            this.target.setText1256(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                        case 1257: {
                            this.target.setText1257(CustomizationManager.asText(id, value));
                            break dispatch;
                        }
                    }
                }
            }
        } else {
            // the remaining ids carry binary image data
            if (!(value instanceof byte[])) {
                // Only byte arrays are accepted here, so a String or number sent to an image id
                // fails with a Binary type error.
                throw CustomizationManager.typeError(id, "Binary", value);
            }
            // A zero-length array also reaches this point. storeIcon skips empty data, but ids 98,
            // 424 and 99 always go through loadIcon.
            byte[] data = (byte[]) value;
            // Ids 98 and 424 are checked with error code 410 and 99 with 411, and the image must
            // pass loadIcon before the Profile stores it. An oversized image therefore leaves the
            // previous bytes in place. The decoded result is discarded here, and these three ids
            // are not cached in iconCache.
            if (id == 98) {
                this.loadIcon(data, id, (short) 410, null, null);
                this.iconStore.setNonce(data);
            } else if (id == 424) {
                this.loadIcon(data, id, (short) 410, null, null);
                this.iconStore.setData(data);
            } else if (id == 99) {
                this.loadIcon(data, id, (short) 411, null, null);
                this.iconStore.setPayload(data);
            } else {
                // Every other binary id becomes a custom icon in the block store.
                this.storeIcon(data, id, this.getIconSize(id));
            }
        }
    }

    /**
     * Validates, evicts and writes, in that order. loadIcon runs first, so rejected data never
     * reaches the store. The cache entry is removed next, so getIcon cannot return the old decoded
     * image. The bytes are then written under the icon id. Data that DataUtils.isEmptyBytes
     * reports as empty is ignored without error. Any failure, including the ProtocolException from
     * loadIcon, is rethrown as a ProtocolException with code 411 that keeps the cause.
     */
    public void storeIcon(byte[] data, short iconId, ImageInfo iconImageInfo) {
        try {
            // The Short key must match the one getIcon builds, or the stale entry would survive.
            Short key = new Short(iconId);
            if (!DataUtils.isEmptyBytes(data)) {
                this.loadIcon(data, iconId, (short) 411, null, null);
                this.iconCache.remove(key);
                this.preferences.writeBlock(data, iconId);
            }
        }
        catch (Exception e) {
            throw new ProtocolException((short) 411, "Exception while trying to set a custom icon for icon id: " + iconId, e, (byte) 2);
        }
    }

    /**
     * Clears decoded icons, resets the color scheme in memory and replaces the LookupView with one
     * built from the current lock state. No persistPrimary or persistSecondary call follows here.
     */
    public void reset() {
        this.iconCache.clear();
        this.settings.reset();
        this.updater = new LookupView(this, this.iconStore.isLocked());
    }

    /**
     * Returns the same instance that setProperty updates and persists, not a copy.
     */
    public ColorScheme getSettings() {
        return this.settings;
    }

    /**
     * Counterpart of setProperty for reading. Colors come back as text from colorToString,
     * enum-like values as Byte, flags as Boolean, and counts as Integer, Short or Long depending
     * on the id. id 32767 and setting ids without a case give null. In the binary range, 98, 424
     * and 99 give null, and every other id returns stored icon bytes from getIconData.
     */
    public Object getProperty(short id, String name) throws Exception {
        // A typed null returned by the combined margin and padding cases when the four sides
        // differ. Being a Byte variable lets it share the conditional expression with
        // Byte.valueOf.
        Byte none = null;
        if (id == 32767) {
            return null;
        }
        // Same id partition as setProperty: for example, 1050 is read from AppSettings, while 800
        // falls through to the icon lookup at the end.
        if (id >= 501 && (id < 800 || id >= 1000)) {
            // Unlike setProperty, these switches are not labeled. Each case returns, and an id
            // without a case falls through to the next switch and finally to the trailing return
            // null.
            switch (id) {
                case 501: {
                    return this.target.getText501();
                }
                // Group colors are read from the same pair objects that setProperty updates and
                // persistSecondary saves.
                case 502: {
                    return this.colorToString(this.settings.getBackgroundColors().getFirst());
                }
                case 503: {
                    return this.colorToString(this.settings.getBackgroundColors().getSecond());
                }
                // The weight comes back as a Byte, whereas setProperty required a Long for it.
                case 504: {
                    return new Byte(this.settings.getBackgroundColors().getWeight());
                }
                case 505: {
                    return this.colorToString(this.settings.getCardColorPair().getFirst());
                }
                case 506: {
                    return this.colorToString(this.settings.getCardColorPair().getSecond());
                }
                case 507: {
                    return new Byte(this.settings.getCardColorPair().getWeight());
                }
                case 508: {
                    return this.colorToString(this.settings.getToolBarColorPair().getFirst());
                }
                case 509: {
                    return this.colorToString(this.settings.getToolBarColorPair().getSecond());
                }
                case 510: {
                    return new Byte(this.settings.getToolBarColorPair().getWeight());
                }
                case 511: {
                    return this.colorToString(this.settings.getSeparatorColors().getFirst());
                }
                case 512: {
                    return this.colorToString(this.settings.getSeparatorColors().getSecond());
                }
                case 513: {
                    return new Byte(this.settings.getSeparatorColors().getWeight());
                }
                // Single colors come back as hex text, so a value set as a string in another
                // accepted spelling reads back in the ColorUtils form.
                case 514: {
                    return this.colorToString(this.settings.getColor514());
                }
                case 515: {
                    return this.colorToString(this.settings.getColor515());
                }
                case 516: {
                    return this.colorToString(this.settings.getColor516());
                }
                case 517: {
                    return this.colorToString(this.settings.getColor517());
                }
                case 518: {
                    return this.colorToString(this.settings.getColor518());
                }
                case 519: {
                    return this.colorToString(this.settings.getDividerColor());
                }
                case 520: {
                    return this.colorToString(this.settings.getAccentColor());
                }
                case 521: {
                    return this.colorToString(this.settings.getColor521());
                }
                case 522: {
                    return this.colorToString(this.settings.getSlot8Alias());
                }
                case 523: {
                    return this.colorToString(this.settings.getFocusColor());
                }
                case 524: {
                    return this.colorToString(this.settings.getHighlightColor());
                }
                case 525: {
                    return this.colorToString(this.settings.getColor525());
                }
                case 526: {
                    return this.colorToString(this.settings.getColor526());
                }
                case 527: {
                    return this.colorToString(this.settings.getColor527());
                }
                case 528: {
                    return this.colorToString(this.settings.getColor528());
                }
                case 529: {
                    return this.colorToString(this.settings.getColor529());
                }
                case 530: {
                    return this.colorToString(this.settings.getColor530());
                }
                case 531: {
                    return this.colorToString(this.settings.getSpanT());
                }
                case 532: {
                    return this.colorToString(this.settings.getHeaderBackground().getFirst());
                }
                case 533: {
                    return this.colorToString(this.settings.getHeaderBackground().getSecond());
                }
                case 534: {
                    return new Byte(this.settings.getHeaderBackground().getWeight());
                }
                // Text ids return whatever AppSettings holds, which may be null.
                case 535: {
                    return this.target.getCommandOkText();
                }
                case 536: {
                    return this.target.getCommandBackText();
                }
                case 537: {
                    return this.colorToString(this.settings.getBackgroundColor());
                }
                case 538: {
                    return this.colorToString(this.settings.getHeaderColor());
                }
                // Flags are boxed with new Boolean, so these ids never return null.
                case 539: {
                    return new Boolean(this.target.isFlag539());
                }
                case 540: {
                    return this.colorToString(this.settings.getCount());
                }
                // Alignment, style and size ids return the stored byte boxed as Byte.
                case 541: {
                    return new Byte(this.target.getAlignment541());
                }
                case 542: {
                    return new Byte(this.target.getFontStyle542());
                }
                case 543: {
                    return new Byte(this.target.getFontSize543());
                }
                case 544: {
                    return new Byte(this.target.getAlignment544());
                }
                case 545: {
                    return new Byte(this.target.getFontStyle545());
                }
                case 546: {
                    return new Byte(this.target.getFontSize546());
                }
                case 547: {
                    return new Byte(this.target.getFontStyle547());
                }
                case 548: {
                    return new Byte(this.target.getFontSize548());
                }
                case 549: {
                    return new Byte(this.target.getFontStyle549());
                }
                case 550: {
                    return new Byte(this.target.getFontSize550());
                }
                case 551: {
                    return new Boolean(this.target.isFlag551());
                }
                case 552: {
                    return this.colorToString(this.settings.getSelectionFrameColor());
                }
                case 553: {
                    return this.colorToString(this.settings.getDepth());
                }
                case 554: {
                    return new Byte(this.target.getLineWeight554());
                }
                case 555: {
                    return new Byte(this.target.getLineStyle555());
                }
                case 556: {
                    return this.colorToString(this.settings.getSelectionColor());
                }
                case 557: {
                    return new Byte(this.target.getLineWeight557());
                }
                case 558: {
                    return new Byte(this.target.getLineStyle558());
                }
                case 559: {
                    return this.colorToString(this.settings.getColor559());
                }
                case 560: {
                    return this.colorToString(this.settings.getColor560());
                }
                case 561: {
                    return new Boolean(this.target.isFlag561());
                }
                case 562: {
                    return new Byte(this.target.getSelectionIndicatorStyle());
                }
                case 563: {
                    return new Byte(this.target.getLineWeight563());
                }
                case 564: {
                    return this.colorToString(this.settings.getColor564());
                }
                case 565: {
                    return new Boolean(this.target.isFlag565());
                }
                case 566: {
                    return new Boolean(this.target.isFlag566());
                }
                // Ids 567 to 576 read back the ten texts in the same order they were set.
                case 567: {
                    return this.target.getText567();
                }
                case 568: {
                    return this.target.getText568();
                }
                case 569: {
                    return this.target.getText569();
                }
                case 570: {
                    return this.target.getText570();
                }
                case 571: {
                    return this.target.getText571();
                }
                case 572: {
                    return this.target.getText572();
                }
                case 573: {
                    return this.target.getText573();
                }
                case 574: {
                    return this.target.getText574();
                }
                case 575: {
                    return this.target.getText575();
                }
                case 576: {
                    return this.target.getText576();
                }
                case 577: {
                    return new Boolean(this.target.isFlag577());
                }
                case 578: {
                    return new Boolean(this.target.isFlag578());
                }
                case 579: {
                    return new Boolean(this.target.isFlag579());
                }
                case 580: {
                    return this.colorToString(this.settings.getPressedBackgroundColor());
                }
                case 581: {
                    return this.colorToString(this.settings.getHeaderSeparatorStyle());
                }
                case 582: {
                    return this.colorToString(this.settings.getColor582());
                }
                case 583: {
                    return this.colorToString(this.settings.getSpanR());
                }
                case 584: {
                    return this.colorToString(this.settings.getAnchorP());
                }
                case 585: {
                    return this.colorToString(this.settings.getHintColor());
                }
                case 586: {
                    return this.colorToString(this.settings.getStrokeColor());
                }
                case 587: {
                    return this.colorToString(this.settings.getInactiveColor());
                }
                case 588: {
                    return this.colorToString(this.settings.getSlot35Copy());
                }
                case 589: {
                    return this.colorToString(this.settings.getColor589());
                }
                case 590: {
                    return this.iconStore.encode("#ffaa00");
                }
                case 591: {
                    return this.colorToString(this.settings.getColor591());
                }
                case 592: {
                    return this.colorToString(this.settings.getColor592());
                }
                case 593: {
                    return this.colorToString(this.settings.getColor593());
                }
                case 594: {
                    return new Byte(this.target.getFontStyle594());
                }
                case 595: {
                    return new Byte(this.target.getFontSize595());
                }
                case 596: {
                    return this.colorToString(this.settings.getColor596());
                }
                case 597: {
                    return new Byte(this.target.getFontStyle597());
                }
                case 598: {
                    return new Byte(this.target.getFontSize598());
                }
                // Returned as an Integer, although setProperty accepted any numeric type.
                case 599: {
                    return new Integer(this.target.getCaptureSignatureMinPixels());
                }
            }
            switch (id) {
                case 601: {
                    return this.target.getAutosyncInterval();
                }
                // Ids 602 and 605 are boxed as Long even though the setters took an int.
                case 602: {
                    return new Long(this.target.getNumber602());
                }
                case 603: {
                    return new Boolean(this.target.isPushEnabled());
                }
                case 604: {
                    return new Boolean(this.target.isRingtoneEnabled());
                }
                case 605: {
                    return new Long(this.target.getMinSearchItemsValue());
                }
                case 606: {
                    return this.target.getText606();
                }
                case 607: {
                    return new Boolean(this.target.isFlag607());
                }
            }
            switch (id) {
                // Ids 609 to 613 read from the connection settings object returned by AppSettings.
                case 609: {
                    return this.target.getConnectionSettings().getSyncUrl();
                }
                case 610: {
                    return new Integer(this.target.getConnectionSettings().getAutosyncVisibility());
                }
                case 611: {
                    return this.target.getConnectionSettings().getEncodingCodepage();
                }
                case 612: {
                    return this.target.getConnectionSettings().getProxy();
                }
                case 613: {
                    return new Boolean(this.target.getConnectionSettings().isFlag613());
                }
                case 614: {
                    return new Boolean(this.target.isFlag614());
                }
                // Reports 0 whenever the use-default flag is set, whatever level is stored.
                // Otherwise it reports the level, so a value written as 1 or 2 reads back
                // unchanged.
                case 615: {
                    if (this.target.isUseDefault615()) {
                        return new Integer(0);
                    }
                    return new Integer(this.target.getLevel615());
                }
                case 616: {
                    if (this.target.isUseDefault616()) {
                        return new Integer(0);
                    }
                    return new Integer(this.target.minimizedInterval());
                }
                case 617: {
                    return this.target.screenTablePreloadedMaxRows();
                }
                case 618: {
                    return new Boolean(this.target.isFlag618());
                }
                case 619: {
                    return new Boolean(this.target.isFlag619());
                }
                case 620: {
                    return new Integer(this.target.getSignatureStrokeWidth());
                }
                case 621: {
                    return new Integer(this.target.getRate621());
                }
                case 622: {
                    return new Integer(this.target.getRate622());
                }
                case 623: {
                    return new Byte(this.target.getRateRegression());
                }
                case 624: {
                    return new Integer(this.target.getMinSignalLevel());
                }
                case 625: {
                    return new Boolean(this.target.isFlag625());
                }
                // Boxed as a Short.
                case 626: {
                    return new Short(this.target.mainMenuStyle());
                }
                case 627: {
                    return new Boolean(this.target.isFlag627());
                }
                case 628: {
                    return new Boolean(this.target.isSyncCounterDownloadsAccumulated());
                }
                case 629: {
                    return new Boolean(this.target.isSyncCounterUploadsAccumulated());
                }
                // Wraps the stored name in a new String.
                case 630: {
                    return new String(this.target.getFontName());
                }
                case 631: {
                    return new Boolean(this.target.melLogOutputOptionVisible());
                }
                case 632: {
                    return new Boolean(this.target.isOnlineSyncShowProgressAlways());
                }
                case 633: {
                    return new Boolean(this.target.isOnlineSyncShowResult());
                }
                case 634: {
                    return new Byte(this.target.logLevelMax());
                }
                case 635: {
                    return new Byte(this.target.logDestination());
                }
                case 636: {
                    return new Integer(this.target.logFilesizeMax());
                }
                case 637: {
                    return new Boolean(this.target.isScrollbarPersistent());
                }
            }
            switch (id) {
                // Read by name, just as 640 is set.
                case 640: {
                    return this.target.getCustomOptionValue(name);
                }
                case 641: {
                    return new Boolean(this.target.synevelCategoryNameFontSize());
                }
                case 642: {
                    return new Boolean(this.target.isFlag642());
                }
                case 643: {
                    return new Boolean(this.target.isFlag643());
                }
                case 644: {
                    return new Boolean(this.target.isFlag644());
                }
                case 645: {
                    return new Boolean(this.target.isFlag645());
                }
                case 646: {
                    return new Boolean(this.target.synevelCategorySubTextFontSize());
                }
                case 647: {
                    return new Boolean(this.target.isFlag647());
                }
                case 648: {
                    return new Boolean(this.target.isFlag648());
                }
                case 649: {
                    return new Boolean(this.target.isFlag649());
                }
                case 650: {
                    return new Boolean(this.target.isFlag650());
                }
                case 651: {
                    return new Boolean(this.target.isFlag651());
                }
                case 652: {
                    return new Boolean(this.target.isFlag652());
                }
                case 653: {
                    return new Boolean(this.target.isFlag653());
                }
                case 654: {
                    return new Boolean(this.target.isFlag654());
                }
                case 655: {
                    return new Boolean(this.target.isFlag655());
                }
                case 656: {
                    return new Boolean(this.target.synevelCategoryNameFontStyle());
                }
                case 657: {
                    return new Boolean(this.target.synevelCategorySubTextFontStyle());
                }
                case 658: {
                    return new Boolean(this.target.isFlag658());
                }
                case 659: {
                    return new Boolean(this.target.encodingCodepage());
                }
                case 660: {
                    return new Boolean(this.target.isFlag660());
                }
                case 661: {
                    return new Boolean(this.target.customOptionValues());
                }
                case 662: {
                    return new Boolean(this.target.customOptionVisibility());
                }
                case 663: {
                    return new Boolean(this.target.isFlag663());
                }
                case 664: {
                    return new Boolean(this.target.isFlag664());
                }
                case 665: {
                    return new Boolean(this.target.isFlag665());
                }
                case 666: {
                    return new Boolean(this.target.isFlag666());
                }
                case 667: {
                    return new Boolean(this.target.isFlag667());
                }
                case 668: {
                    return new Boolean(this.target.isFlag668());
                }
                case 669: {
                    return new Boolean(this.target.isFlag669());
                }
                case 670: {
                    return new Boolean(this.target.isFlag670());
                }
                case 671: {
                    return new Boolean(this.target.isFlag671());
                }
                case 672: {
                    return new Boolean(this.target.isFlag672());
                }
                case 673: {
                    return new Boolean(this.target.encryptionSettings());
                }
                case 674: {
                    return new Boolean(this.target.isFlag674());
                }
                case 675: {
                    return new Boolean(this.target.isFlag675());
                }
                case 676: {
                    return new Boolean(this.target.isFlag676());
                }
                case 677: {
                    return new Boolean(this.target.customOptionIds());
                }
                case 678: {
                    return new Boolean(this.target.isFlag678());
                }
                case 679: {
                    return new Boolean(this.target.isFlag679());
                }
                // Visibility is looked up per custom option name.
                case 680: {
                    return new Boolean(this.target.isCustomOptionVisible(name));
                }
                case 681: {
                    return new Boolean(this.target.isFlag681());
                }
                case 682: {
                    return new Boolean(this.target.isFlag682());
                }
                case 683: {
                    return new Boolean(this.target.isFlag683());
                }
                case 684: {
                    return new Boolean(this.target.isFlag684());
                }
                case 685: {
                    return new Boolean(this.target.isFlag685());
                }
                case 686: {
                    return new Boolean(this.target.isFlag686());
                }
            }
            switch (id) {
                // combined margins and paddings are only reported when all four sides are equal
                case 1001: {
                    // Top is read first and returned only if Border.allEqual confirms the other
                    // three sides match it. For example, sides 2, 2, 2, 2 give Byte 2, and sides
                    // 2, 2, 2, 0 give null.
                    byte marginTop = this.target.getQuestionMarginTop();
                    return Border.allEqual(marginTop, this.target.getQuestionMarginRight(), this.target.getQuestionMarginBottom(), this.target.getQuestionMarginLeft()) ? Byte.valueOf(marginTop) : none;
                }
                case 1002: {
                    byte marginTop = this.target.getComplexLinearQuestionMarginTop();
                    return Border.allEqual(marginTop, this.target.getComplexLinearQuestionMarginRight(), this.target.getComplexLinearQuestionMarginBottom(), this.target.getComplexLinearQuestionMarginLeft()) ? Byte.valueOf(marginTop) : none;
                }
                case 1003: {
                    return new Byte(this.target.getSpacerStyle());
                }
                case 1004: {
                    return new Byte(this.target.getButtonStyle());
                }
                case 1005: {
                    return this.colorToString(this.settings.getColor1005());
                }
                case 1006: {
                    return this.colorToString(this.settings.getColor1006());
                }
                case 1007: {
                    return this.colorToString(this.settings.getColor1007());
                }
                // Ids 1008 to 1016, apart from the byte id 1014, return whatever object
                // AppSettings hands back, without boxing.
                case 1008: {
                    return this.target.calendarMonthViewFlag();
                }
                case 1009: {
                    return this.target.syncEnabledFlag();
                }
                case 1010: {
                    return this.target.syncCounterUploadsAccumulated();
                }
                case 1011: {
                    return this.target.dialogPopupTitleFontSettings();
                }
                case 1012: {
                    return this.target.dialogPopupEditTextFontStyle();
                }
                case 1013: {
                    return this.target.dialogPopupEditTextFontSize();
                }
                case 1014: {
                    return new Byte(this.target.getIconButtonStyle());
                }
                case 1015: {
                    return this.target.dialogPopupItemSecondaryTextFontStyle();
                }
                case 1016: {
                    return this.target.dialogPopupFontSettings();
                }
                case 1017: {
                    byte marginTop = this.target.getComplexGridQuestionMarginTop();
                    return Border.allEqual(marginTop, this.target.getComplexGridQuestionMarginRight(), this.target.getComplexGridQuestionMarginBottom(), this.target.getComplexGridQuestionMarginLeft()) ? Byte.valueOf(marginTop) : none;
                }
                // Returns the color text as stored, which may be blank because asColorText allows
                // that.
                case 1018: {
                    return this.target.getColorText1018();
                }
                case 1019: {
                    return this.colorToString(this.settings.getColor1019());
                }
                // Returned as an Integer, although the setter stored a byte.
                case 1020: {
                    return new Integer(this.target.getHeaderActionMenuMaxDirectButtons());
                }
                case 1021: {
                    return new Integer(this.target.getFooterActionMenuMaxDirectButtons());
                }
                case 1022: {
                    return new Byte(this.target.getAlignment1022());
                }
                case 1023: {
                    return this.colorToString(this.settings.getColor1023());
                }
                case 1024: {
                    return this.colorToString(this.settings.getColor1024());
                }
                case 1025: {
                    return this.colorToString(this.settings.getColor1025());
                }
                case 1026: {
                    return this.colorToString(this.settings.getColor1026());
                }
                case 1027: {
                    return this.colorToString(this.settings.getColor1027());
                }
                case 1028: {
                    return this.colorToString(this.settings.getColor1028());
                }
                case 1029: {
                    return this.colorToString(this.settings.getColor1029());
                }
                case 1030: {
                    return new Byte(this.target.getFontStyle1030());
                }
                case 1031: {
                    return new Byte(this.target.getFontSize1031());
                }
                case 1032: {
                    return new Byte(this.target.getCalendarMonthviewStyle());
                }
                case 1033: {
                    return new Byte(this.target.getRowPaddingVertical());
                }
                case 1034: {
                    return new Byte(this.target.getAlignment1034());
                }
                case 1035: {
                    return new Byte(this.target.getFontStyle1035());
                }
                case 1036: {
                    return new Byte(this.target.getFontSize1036());
                }
                case 1037: {
                    return new Boolean(this.target.isFlag1037());
                }
                case 1038: {
                    return new Boolean(this.target.isFlag1038());
                }
                case 1039: {
                    return new Boolean(this.target.isFlag1039());
                }
                case 1040: {
                    return new Boolean(this.target.isFlag1040());
                }
                case 1041: {
                    return new Boolean(this.target.isFlag1041());
                }
                case 1042: {
                    return new Boolean(this.target.isFlag1042());
                }
                // Returned as a Short, matching the short kept by asMaxRows.
                case 1043: {
                    return new Short(this.target.getTablePreloadedMaxRows());
                }
                case 1044: {
                    return new Boolean(this.target.isFlag1044());
                }
                case 1045: {
                    byte paddingTop = this.target.getQuestionPaddingTop();
                    return Border.allEqual(paddingTop, this.target.getQuestionPaddingRight(), this.target.getQuestionPaddingBottom(), this.target.getQuestionPaddingLeft()) ? Byte.valueOf(paddingTop) : none;
                }
                case 1046: {
                    return new Byte(this.target.getColumnSizeType());
                }
                case 1047: {
                    return new Byte(this.target.getAlignment1047());
                }
                case 1048: {
                    return new Byte(this.target.getFontSize1048());
                }
                case 1049: {
                    return new Byte(this.target.getFontStyle1049());
                }
                case 1050: {
                    return new Byte(this.target.getAlignment1050());
                }
                case 1051: {
                    return new Byte(this.target.getFontSize1051());
                }
                case 1052: {
                    return new Byte(this.target.getFontStyle1052());
                }
                case 1053: {
                    return new Byte(this.target.getFontSize1053());
                }
                case 1054: {
                    return new Byte(this.target.getFontStyle1054());
                }
                case 1055: {
                    return new Byte(this.target.getAlignment1055());
                }
                case 1056: {
                    return new Byte(this.target.getFontSize1056());
                }
                case 1057: {
                    return new Byte(this.target.getFontStyle1057());
                }
                case 1058: {
                    return new Byte(this.target.getAlignment1058());
                }
                case 1059: {
                    return new Byte(this.target.getFontSize1059());
                }
                case 1060: {
                    return new Byte(this.target.getFontStyle1060());
                }
                case 1061: {
                    return new Byte(this.target.getDateFormat());
                }
                case 1062: {
                    byte marginTop = this.target.getAnswerMarginTop();
                    return Border.allEqual(marginTop, this.target.getAnswerMarginRight(), this.target.getAnswerMarginBottom(), this.target.getAnswerMarginLeft()) ? Byte.valueOf(marginTop) : none;
                }
                // Single sides read back even when the combined id would report null.
                case 1063: {
                    return new Byte(this.target.getAnswerMarginTop());
                }
                case 1064: {
                    return new Byte(this.target.getAnswerMarginRight());
                }
                case 1065: {
                    return new Byte(this.target.getAnswerMarginBottom());
                }
                case 1066: {
                    return new Byte(this.target.getAnswerMarginLeft());
                }
                case 1067: {
                    byte paddingTop = this.target.getAnswerPaddingTop();
                    return Border.allEqual(paddingTop, this.target.getAnswerPaddingRight(), this.target.getAnswerPaddingBottom(), this.target.getAnswerPaddingLeft()) ? Byte.valueOf(paddingTop) : none;
                }
                case 1068: {
                    return new Byte(this.target.getAnswerPaddingTop());
                }
                case 1069: {
                    return new Byte(this.target.getAnswerPaddingRight());
                }
                case 1070: {
                    return new Byte(this.target.getAnswerPaddingBottom());
                }
                case 1071: {
                    return new Byte(this.target.getAnswerPaddingLeft());
                }
                case 1072: {
                    return new Byte(this.target.getAlignment1072());
                }
                case 1073: {
                    return new Byte(this.target.getAlignment1073());
                }
                case 1074: {
                    return new Byte(this.target.getQuestionMarginTop());
                }
                case 1075: {
                    return new Byte(this.target.getQuestionMarginRight());
                }
                case 1076: {
                    return new Byte(this.target.getQuestionMarginBottom());
                }
                case 1077: {
                    return new Byte(this.target.getQuestionMarginLeft());
                }
                case 1078: {
                    return new Byte(this.target.getQuestionPaddingTop());
                }
                case 1079: {
                    return new Byte(this.target.getQuestionPaddingRight());
                }
                case 1080: {
                    return new Byte(this.target.getQuestionPaddingBottom());
                }
                case 1081: {
                    return new Byte(this.target.getQuestionPaddingLeft());
                }
                case 1082: {
                    return new Byte(this.target.getComplexLinearQuestionMarginTop());
                }
                case 1083: {
                    return new Byte(this.target.getComplexLinearQuestionMarginRight());
                }
                case 1084: {
                    return new Byte(this.target.getComplexLinearQuestionMarginBottom());
                }
                case 1085: {
                    return new Byte(this.target.getComplexLinearQuestionMarginLeft());
                }
                case 1086: {
                    return new Byte(this.target.getComplexGridQuestionMarginTop());
                }
                case 1087: {
                    return new Byte(this.target.getComplexGridQuestionMarginRight());
                }
                case 1088: {
                    return new Byte(this.target.getComplexGridQuestionMarginBottom());
                }
                case 1089: {
                    return new Byte(this.target.getComplexGridQuestionMarginLeft());
                }
                case 1090: {
                    byte marginTop = this.target.getQuestionTextMarginTop();
                    return Border.allEqual(marginTop, this.target.getQuestionTextMarginRight(), this.target.getQuestionTextMarginBottom(), this.target.getQuestionTextMarginLeft()) ? Byte.valueOf(marginTop) : none;
                }
                case 1091: {
                    return new Byte(this.target.getQuestionTextMarginTop());
                }
                case 1092: {
                    return new Byte(this.target.getQuestionTextMarginRight());
                }
                case 1093: {
                    return new Byte(this.target.getQuestionTextMarginBottom());
                }
                case 1094: {
                    return new Byte(this.target.getQuestionTextMarginLeft());
                }
                case 1095: {
                    byte paddingTop = this.target.getQuestionTextPaddingTop();
                    return Border.allEqual(paddingTop, this.target.getQuestionTextPaddingRight(), this.target.getQuestionTextPaddingBottom(), this.target.getQuestionTextPaddingLeft()) ? Byte.valueOf(paddingTop) : none;
                }
                case 1096: {
                    return new Byte(this.target.getQuestionTextPaddingTop());
                }
                case 1097: {
                    return new Byte(this.target.getQuestionTextPaddingRight());
                }
                case 1098: {
                    return new Byte(this.target.getQuestionTextPaddingBottom());
                }
                case 1099: {
                    return new Byte(this.target.getQuestionTextPaddingLeft());
                }
                case 1100: {
                    return new Boolean(this.target.isFlag1100());
                }
                case 1101: {
                    return new Boolean(this.target.isFlag1101());
                }
                case 1102: {
                    return new Byte(this.iconStore.transform((byte) 0));
                }
                case 1103: {
                    return this.iconStore.decode("#000000");
                }
                case 1104: {
                    byte marginTop = this.target.getMainScreenMarginTop();
                    return Border.allEqual(marginTop, this.target.getMainScreenMarginRight(), this.target.getMainScreenMarginBottom(), this.target.getMainScreenMarginLeft()) ? Byte.valueOf(marginTop) : none;
                }
                case 1105: {
                    return new Byte(this.target.getMainScreenMarginTop());
                }
                case 1106: {
                    return new Byte(this.target.getMainScreenMarginRight());
                }
                case 1107: {
                    return new Byte(this.target.getMainScreenMarginBottom());
                }
                case 1108: {
                    return new Byte(this.target.getMainScreenMarginLeft());
                }
                case 1109: {
                    byte paddingTop = this.target.getMainScreenPaddingTop();
                    return Border.allEqual(paddingTop, this.target.getMainScreenPaddingRight(), this.target.getMainScreenPaddingBottom(), this.target.getMainScreenPaddingLeft()) ? Byte.valueOf(paddingTop) : none;
                }
                case 1110: {
                    return new Byte(this.target.getMainScreenPaddingTop());
                }
                case 1111: {
                    return new Byte(this.target.getMainScreenPaddingRight());
                }
                case 1112: {
                    return new Byte(this.target.getMainScreenPaddingBottom());
                }
                case 1113: {
                    return new Byte(this.target.getMainScreenPaddingLeft());
                }
                case 1114: {
                    byte marginTop = this.target.getMainScreenItemMarginTop();
                    return Border.allEqual(marginTop, this.target.getMainScreenItemMarginRight(), this.target.getMainScreenItemMarginBottom(), this.target.getMainScreenItemMarginLeft()) ? Byte.valueOf(marginTop) : none;
                }
                case 1115: {
                    return new Byte(this.target.getMainScreenItemMarginTop());
                }
                case 1116: {
                    return new Byte(this.target.getMainScreenItemMarginRight());
                }
                case 1117: {
                    return new Byte(this.target.getMainScreenItemMarginBottom());
                }
                case 1118: {
                    return new Byte(this.target.getMainScreenItemMarginLeft());
                }
                case 1119: {
                    byte paddingTop = this.target.getMainScreenItemPaddingTop();
                    return Border.allEqual(paddingTop, this.target.getMainScreenItemPaddingRight(), this.target.getMainScreenItemPaddingBottom(), this.target.getMainScreenItemPaddingLeft()) ? Byte.valueOf(paddingTop) : none;
                }
                case 1120: {
                    return new Byte(this.target.getMainScreenItemPaddingTop());
                }
                case 1121: {
                    return new Byte(this.target.getMainScreenItemPaddingRight());
                }
                case 1122: {
                    return new Byte(this.target.getMainScreenItemPaddingBottom());
                }
                case 1123: {
                    return new Byte(this.target.getMainScreenItemPaddingLeft());
                }
            }
            switch (id) {
                // Colors in the 1200 block are converted to hex text the same way as the lower
                // ids.
                case 1200: {
                    return this.colorToString(this.settings.getColor1200());
                }
                case 1201: {
                    return this.colorToString(this.settings.getColor1201());
                }
                case 1202: {
                    return this.colorToString(this.settings.getColor1202());
                }
                case 1203: {
                    return this.colorToString(this.settings.getSlot55Alias());
                }
                case 1204: {
                    return this.colorToString(this.settings.getColor1204());
                }
                case 1205: {
                    return this.colorToString(this.settings.getColor1205());
                }
                case 1206: {
                    return this.colorToString(this.settings.getColor1206());
                }
                case 1207: {
                    return this.colorToString(this.settings.getColor1207());
                }
                case 1208: {
                    return this.colorToString(this.settings.getColor1208());
                }
                case 1209: {
                    return this.colorToString(this.settings.getColor1209());
                }
                case 1210: {
                    return this.colorToString(this.settings.getColor1210());
                }
                case 1211: {
                    return this.colorToString(this.settings.getColor1211());
                }
                case 1212: {
                    return this.colorToString(this.settings.getBorderColor());
                }
                case 1213: {
                    return new Byte(this.target.getFontStyle1213());
                }
                case 1214: {
                    return new Byte(this.target.getFontSize1214());
                }
                case 1215: {
                    return new Byte(this.target.getFontStyle1215());
                }
                case 1216: {
                    return new Byte(this.target.getFontSize1216());
                }
                case 1217: {
                    return new Byte(this.target.getFontStyle1217());
                }
                case 1218: {
                    return new Byte(this.target.getFontSize1218());
                }
                case 1219: {
                    return new Byte(this.target.getFontStyle1219());
                }
                case 1220: {
                    return new Byte(this.target.getFontSize1220());
                }
                case 1221: {
                    return new Byte(this.target.getFontStyle1221());
                }
                case 1222: {
                    return new Byte(this.target.getFontSize1222());
                }
                case 1223: {
                    return this.colorToString(this.settings.getColor1223());
                }
                case 1224: {
                    return this.colorToString(this.settings.getStride());
                }
                case 1225: {
                    return this.colorToString(this.settings.getColor1225());
                }
                case 1226: {
                    return this.colorToString(this.settings.getOffsetX());
                }
                case 1227: {
                    return this.colorToString(this.settings.getColor1227());
                }
                case 1228: {
                    return this.colorToString(this.settings.getColor1228());
                }
                case 1229: {
                    return this.colorToString(this.settings.getColor1229());
                }
                case 1230: {
                    return this.colorToString(this.settings.getSpacing());
                }
                case 1231: {
                    return this.colorToString(this.settings.getPadding());
                }
                case 1232: {
                    return this.colorToString(this.settings.getColor1232());
                }
                case 1233: {
                    return this.colorToString(this.settings.getColor1233());
                }
                case 1234: {
                    return this.colorToString(this.settings.getHeight());
                }
                case 1235: {
                    return this.colorToString(this.settings.getColor1235());
                }
                case 1236: {
                    return this.colorToString(this.settings.getColor1236());
                }
                case 1237: {
                    return this.colorToString(this.settings.getColor1237());
                }
                case 1238: {
                    return this.colorToString(this.settings.getColor1238());
                }
                case 1239: {
                    return this.colorToString(this.settings.getMargin());
                }
                case 1240: {
                    return this.colorToString(this.settings.getScrollbarColor());
                }
                case 1241: {
                    return this.colorToString(this.settings.getInvalidColor());
                }
                case 1242: {
                    return this.colorToString(this.settings.getColor1242());
                }
                case 1243: {
                    return this.colorToString(this.settings.getOffsetY());
                }
                // Each flag reads only its own value; 1244 does not report the flags of 1245 or
                // 1037 that it also sets.
                case 1244: {
                    return new Boolean(this.target.isFlag1244());
                }
                case 1245: {
                    return new Boolean(this.target.isFlag1245());
                }
                case 1246: {
                    return this.colorToString(this.settings.getColor1246());
                }
                // Ids 1247 and 1248 read the same flags as 1041 and 1042, so both ids of each pair
                // always report the same value.
                case 1247: {
                    return new Boolean(this.target.isFlag1041());
                }
                case 1248: {
                    return new Boolean(this.target.isFlag1042());
                }
                case 1249: {
                    return new Boolean(this.target.isFlag1249());
                }
                case 1251: {
                    return this.colorToString(this.settings.getColor1019());
                }
                case 1252: {
                    return this.colorToString(this.settings.getWidth());
                }
                case 1253: {
                    return this.colorToString(this.settings.getAnchorColor());
                }
                case 1254: {
                    return this.colorToString(this.settings.getColor1254());
                }
                case 1255: {
                    return this.colorToString(this.settings.getSpanU());
                }
                case 1256: {
                    return this.target.getText1256();
                }
                case 1257: {
                    return this.target.getText1257();
                }
            }
            // Reached by setting-range ids with no case, for example 600 or 1124.
            return null;
        }
        // The images set through 98, 424 and 99 live in the Profile and are not read back here.
        if (id == 98) {
            return null;
        }
        if (id == 424) {
            return null;
        }
        if (id == 99) {
            return null;
        }
        // Every other binary id returns raw bytes: the custom icon if one was stored, otherwise
        // the Profile's own bytes for that id.
        return this.getIconData(id);
    }

    /**
     * Answers from the Profile's validity alone and does not consult the block store.
     */
    public boolean supportsCustomIcons() {
        return this.iconStore.isValid();
    }

    /**
     * Returns a decoded icon from the cache, decoding and caching it on a miss. Missing data or a
     * null decode returns null without caching. Failures never propagate: they are wrapped in a
     * code 416 ProtocolException and passed to errorLog, and the call returns null, unlike
     * getIconData, which throws.
     */
    public Object getIcon(short iconId) {
        try {
            Short key = new Short(iconId);
            Object icon = this.iconCache.get(key);
            if (icon == null) {
                byte[] iconData = this.getIconData(iconId);
                if (iconData == null) {
                    return null;
                }
                // Decoding goes through loadIcon, so built-in bytes from the Profile face the same
                // per-id and overall size limits as custom ones.
                icon = this.loadIcon(iconData, iconId, (short) 416, null, null);
                if (icon == null) {
                    return null;
                }
                // Only a non-null decoded object is cached, so later calls for this id skip both
                // the storage read and the decode.
                this.iconCache.put(key, icon);
            }
            return icon;
        }
        catch (Exception e) {
            this.errorLog.handleException(new ProtocolException((short) 416, "Exception while trying to get a custom icon for icon id: " + iconId, e, (byte) 2));
            return null;
        }
    }

    /**
     * The block store wins: bytes written by storeIcon override the Profile's bytes for the same
     * id. Only a null result from readBlock triggers the fallback; an empty array is returned as
     * it is. Failures are rethrown with code 416.
     */
    public byte[] getIconData(short iconId) {
        try {
            byte[] data = this.preferences.readBlock(iconId);
            return data == null ? this.iconStore.getBytes(iconId) : data;
        }
        catch (Exception e) {
            throw new ProtocolException((short) 416, "Exception while trying to get a custom icon data for icon id: " + iconId, e, (byte) 2);
        }
    }

    /**
     * Returns the instance current at call time; reset replaces it.
     */
    public LookupView getUpdater() {
        return this.updater;
    }

    /**
     * The branches overlap, so their order decides the result. 424 is tested before the 356 to 449
     * range and gets the splash limit (getSalt) instead of getHeader. 425 to 442 are tested before 356 to 449
     * and get getSeal. 443 to 449 still get getHeader. Examples: 430 gives getSeal, 443 gives
     * getHeader, 355 matches no range and keeps the getTrailer default, and 0 gives
     * UNLIMITED_SIZE. Negative ids, 59, 98, 99, 455 to 459, 462 to 469 and 804 to 899 also keep
     * the getTrailer default.
     */
    public ImageInfo getIconSize(short iconId) {
        ImageInfo size = this.iconStore.getTrailer();
        if (iconId == 424) {
            size = this.iconStore.getSalt();
        } else if (iconId >= 1 && iconId < 50 || iconId >= 900 && iconId <= 905) {
            size = this.iconStore.getSecret();
        } else if (iconId >= 80 && iconId < 98 || iconId >= 800 && iconId <= 803) {
            size = this.iconStore.getHeader();
        } else if (iconId == 50) {
            size = this.iconStore.getPublicKey();
        } else if (iconId >= 51 && iconId <= 58) {
            size = this.iconStore.getHeader();
        } else if (iconId >= 60 && iconId < 80 || iconId >= 470 && iconId <= 495) {
            size = this.iconStore.getDigest();
        } else if (iconId >= 425 && iconId <= 442) {
            size = this.iconStore.getSeal();
        } else if (iconId >= 100 && iconId <= 354) {
            size = this.iconStore.getDigest();
        } else if (iconId >= 356 && iconId < 450) {
            size = this.iconStore.getHeader();
        } else if (iconId >= 450 && iconId <= 454) {
            size = this.iconStore.getTag();
        } else if (iconId == 460 || iconId == 461) {
            size = this.iconStore.getMac();
        } else if (iconId == 0) {
            size = UNLIMITED_SIZE;
        }
        return size;
    }

    /**
     * Uses the same branch order and id groups as getIconSize, but with a second set of Profile
     * accessors. loadIcon checks the incoming image against getIconSize and then passes this
     * result to the decoder. For example, id 430 is checked against getSeal and decoded with
     * getCertificate, and id 0 uses UNLIMITED_SIZE for both. A change to one range must be
     * mirrored in the other method.
     */
    public ImageInfo getIconMaxSize(short iconId) {
        ImageInfo size = this.iconStore.getBody();
        if (iconId == 424) {
            size = this.iconStore.getFooter();
        } else if (iconId >= 1 && iconId < 50 || iconId >= 900 && iconId <= 905) {
            size = this.iconStore.getHash();
        } else if (iconId >= 80 && iconId < 98 || iconId >= 800 && iconId <= 803) {
            size = this.iconStore.getIv();
        } else if (iconId == 50) {
            size = this.iconStore.getSource();
        } else if (iconId >= 51 && iconId <= 58) {
            size = this.iconStore.getIv();
        } else if (iconId >= 60 && iconId < 80 || iconId >= 470 && iconId <= 495) {
            size = this.iconStore.getBlob();
        } else if (iconId >= 425 && iconId <= 442) {
            size = this.iconStore.getCertificate();
        } else if (iconId >= 100 && iconId <= 354) {
            size = this.iconStore.getBlob();
        } else if (iconId >= 356 && iconId < 450) {
            size = this.iconStore.getIv();
        } else if (iconId >= 450 && iconId <= 454) {
            size = this.iconStore.getSignature();
        } else if (iconId == 460 || iconId == 461) {
            size = this.iconStore.getChecksum();
        } else if (iconId == 0) {
            size = UNLIMITED_SIZE;
        }
        return size;
    }

    public ImageInfo getOverallMaxSize() {
        return this.iconStore.getCipherKey();
    }

    /**
     * Resets the Profile first, then clears its push payload, then resets this manager. Each
     * Profile step is wrapped with its own code, 410 and then 411. A failure stops the sequence:
     * for example, a failing setPayload leaves the icon cache and the scheme untouched.
     */
    public void clearImages() {
        try {
            this.iconStore.reset();
        }
        catch (Exception e) {
            throw new ProtocolException((short) 410, "Setting splash image failed - " + e.getMessage(), e);
        }
        try {
            this.iconStore.setPayload(null);
        }
        catch (Exception e) {
            throw new ProtocolException((short) 411, "Setting push icon failed - " + e.getMessage(), e);
        }
        this.reset();
    }

    /**
     * Decodes arbitrary image bytes against the Profile's global limits. Empty data returns null
     * instead of failing. The header is parsed first, and an unrecognized header throws code 424.
     * The area and file size are then compared with getPrivateKey.
     */
    public Object loadImage(byte[] data, ImageInfo maxSize) throws Exception {
        if (DataUtils.isEmptyBytes(data)) {
            return null;
        }
        ImageInfo header = ImageInfoParser.getImageInfo(data);
        if (header == null) {
            throw new ProtocolException((short) 424, "The image data provided is not valid. Cannot identify a valid image header which is supported by the client.", (byte) 2);
        }
        ImageInfo maxInfo = this.iconStore.getPrivateKey();
        // The message multiplies width by height on both sides; for a 2000 by 1500 image, the
        // actual count shown is 3000000.
        if (header.hasLargerArea(maxInfo)) {
            throw new RuntimeException("The image exceeds the platform's maximum constraints for image loading (actual numPixels=" + header.getWidth() * header.getHeight() + ", maxNumPixels=" + maxInfo.getWidth() * maxInfo.getHeight() + ")");
        }
        // The file size is checked only after the area check passes, so an image that breaks both
        // limits reports the area.
        if (header.fileSizeExceeds(maxInfo)) {
            throw new RuntimeException("The image exceeds the platform's maximum constraint for image loading (actual fileSize=" + header.getFileSize() + " bytes, maxFileSize=" + maxInfo.getFileSize() + " bytes)");
        }
        // A null maxSize leaves the decoder unbounded apart from the global checks above.
        ImageInfo limit = maxSize == null ? UNLIMITED_SIZE : maxSize;
        return this.imageLoader.decodeImage(data, limit);
    }

    /**
     * Checks icon bytes in a fixed order: a parseable header, a limit for this id, the per-id
     * limit unless it is UNLIMITED_SIZE, and finally the overall Profile limit. Only then does it
     * decode with getIconMaxSize. The caller picks errorCode (410 or 411 when writing, 416 when
     * reading), and every ProtocolException thrown here carries it. question and answer only
     * change the message text and are used only when both are non-null.
     */
    public Object loadIcon(byte[] data, short iconId, short errorCode, Short question, Short answer) throws Exception {
        // Header, per-id limit and overall limit are all fetched before the first check, so the
        // Profile accessors run even for data that is then rejected.
        ImageInfo imageInfo = ImageInfoParser.getImageInfo(data);
        ImageInfo limit = this.getIconSize(iconId);
        ImageInfo overall = this.iconStore.getPrivateKey();
        if (imageInfo == null) {
            throw new ProtocolException(errorCode, "Invalid icon data for ID " + iconId, (byte) 2);
        }
        // A null limit from getIconSize stops every icon for that id with the not-supported
        // message, even when the data is valid.
        if (limit == null) {
            throw new ProtocolException(errorCode, "Custom icons are not supported on this client", (byte) 2);
        }
        // Reference comparison with the shared constant: id 0 skips this check but still faces the
        // overall check below.
        if (limit != UNLIMITED_SIZE && imageInfo.isLargerThan(limit)) {
            if (question != null && answer != null) {
                throw new ProtocolException(errorCode, "icon for question " + question + ", answer " + answer + " exceeds maximum dimension of width: " + limit.getWidth() + ", height: " + limit.getHeight() + ", filesize: " + limit.getFileSize(), (byte) 2);
            }
            throw new ProtocolException(errorCode, iconId + " exceeds maximum dimension of width: " + limit.getWidth() + ", height: " + limit.getHeight() + ", filesize: " + limit.getFileSize(), (byte) 2);
        }
        // Applied to every id, including id 0, whose per-id limit was skipped.
        if (imageInfo.isLargerThan(overall)) {
            if (question != null && answer != null) {
                throw new ProtocolException(errorCode, "icon for question " + question + ", answer " + answer + " exceeds overall maximum dimension of width: " + overall.getWidth() + ", height: " + overall.getHeight() + ", filesize: " + overall.getFileSize(), (byte) 2);
            }
            throw new ProtocolException(errorCode, iconId + " exceeds overall maximum dimension of width: " + overall.getWidth() + ", height: " + overall.getHeight() + ", filesize: " + overall.getFileSize(), (byte) 2);
        }
        // The decoder receives the second limit set, not the one just checked.
        return this.imageLoader.decodeImage(data, this.getIconMaxSize(iconId));
    }

    /**
     * Range 0 to 2. asAlignment narrows to byte before calling it, so out-of-range ints may arrive
     * here already wrapped.
     */
    public static boolean isAlignment(byte value) {
        return value >= 0 && value <= 2;
    }

    /**
     * Range 0 or 1.
     */
    public static boolean isBinaryFlag(byte value) {
        return value >= 0 && value <= 1;
    }

    /**
     * Range 0 or 1, checked for id 1004 through asButtonStyle.
     */
    public static boolean isButtonStyle(byte value) {
        return value >= 0 && value <= 1;
    }

    /**
     * Range 0 to 2, checked for id 1032.
     */
    public static boolean isCalendarStyle(byte value) {
        return value >= 0 && value <= 2;
    }

    /**
     * Range 1 to 4; the only one here that rejects 0.
     */
    public static boolean isColumnSizeType(byte value) {
        return value >= 1 && value <= 4;
    }

    /**
     * Range 0 to 2, checked for id 1061.
     */
    public static boolean isDateFormat(byte value) {
        return value >= 0 && value <= 2;
    }

    /**
     * Range 0 to 6, shared by every font size id.
     */
    public static boolean isFontSize(byte value) {
        return value >= 0 && value <= 6;
    }

    /**
     * Takes a short, since the range 75 to 200 does not fit a byte.
     */
    public static boolean isFontSizeMultiplier(short value) {
        return value >= 75 && value <= 200;
    }

    /**
     * Range 0 to 3, shared by every font style id.
     */
    public static boolean isFontStyle(byte value) {
        return value >= 0 && value <= 3;
    }

    /**
     * Accepts -1 to 127, which for a byte means every value except -128.
     */
    public static boolean isSignedOrNone(byte value) {
        return value >= -1 && value <= 127;
    }

    /**
     * Takes an int, so asMaxButtons can test before narrowing; range 0 to 5.
     */
    public static boolean isMaxButtons(int value) {
        return value >= 0 && value <= 5;
    }

    /**
     * Same range as isSignedOrNone: every byte except -128.
     */
    public static boolean isSignedOrNoneAlt(byte value) {
        return value >= -1 && value <= 127;
    }

    /**
     * Range 0 to 2.
     */
    public static boolean isTwoStep(byte value) {
        return value >= 0 && value <= 2;
    }

    /**
     * Range 0 or 1, checked for id 1014.
     */
    public static boolean isIconButtonStyle(byte value) {
        return value >= 0 && value <= 1;
    }

    /**
     * Range 0 to 7.
     */
    public static boolean isEightStep(byte value) {
        return value >= 0 && value <= 7;
    }

    /**
     * Range 0 to 3, for ids 555 and 558.
     */
    public static boolean isLineStyle(byte value) {
        return value >= 0 && value <= 3;
    }

    /**
     * Range 0 to 2, for ids 554, 557 and 563.
     */
    public static boolean isLineWeight(byte value) {
        return value >= 0 && value <= 2;
    }

    /**
     * Range 0 or 1, for id 635.
     */
    public static boolean isMelLogDestination(byte value) {
        return value >= 0 && value <= 1;
    }

    /**
     * Range 0 to 4, for id 634.
     */
    public static boolean isMelLogLevelMax(byte value) {
        return value >= 0 && value <= 4;
    }

    /**
     * Zero passes, since the test is greater than -1; only negative bytes fail, so 0 to 127 are
     * accepted.
     */
    public static boolean isPositive(byte value) {
        return value > -1;
    }

    /**
     * Range 0 to 5.
     */
    public static boolean isSixStep(byte value) {
        return value >= 0 && value <= 5;
    }

    /**
     * Range 0 to 4, for id 562.
     */
    public static boolean isSelectionIndicatorStyle(byte value) {
        return value >= 0 && value <= 4;
    }

    /**
     * Strictly above zero, unlike isPositive, which also accepts zero; asSignatureStrokeWidth uses
     * it on the full int.
     */
    public static boolean isPositiveInt(int value) {
        return value > 0;
    }

    /**
     * Range 0 or 1, for id 1003.
     */
    public static boolean isSpacerStyle(byte value) {
        return value >= 0 && value <= 1;
    }

    /**
     * Range 0 to 2, for id 1102.
     */
    public static boolean isSplashImageFit(byte value) {
        return value >= 0 && value <= 2;
    }

    /**
     * Range 1 to 500 on a short; asMaxRows narrows to short before calling it.
     */
    public static boolean isTableMaxRows(short value) {
        return value > 0 && value <= 500;
    }

    /**
     * Range 0 to 3, for id 1033.
     */
    public static boolean isRowPadding(byte value) {
        return value >= 0 && value <= 3;
    }

    /**
     * Range 0 to 6, shared by every margin and padding side and group.
     */
    public static boolean isThickness(byte value) {
        return value >= 0 && value <= 6;
    }

    /**
     * Range 0 to 5.
     */
    public static boolean isSixLevel(byte value) {
        return value >= 0 && value <= 5;
    }

    /**
     * Same 0 to 2 range as isAlignment; asAlignmentValue calls this one.
     */
    public static boolean isAlignmentRange(byte value) {
        return value >= 0 && value <= 2;
    }
}
