/*
 * Exposes an array of prepared answers as an indexed form element, with the top-level texts, flag
 * and icon passed in at construction. Most per-index getters fetch an entry through getEntry and
 * hand it, together with either the lookup table or the inherited state, to FormAttributes or
 * PositionFactory. Layout specs also draw on the option store, customization manager and platform
 * profile supplied by the manager factory. Choice lists are built and sorted once in the
 * constructor and kept in a cache keyed by each entry's lower key, which getChoices and
 * isNumericAt read later.
 */
package app.item;

import app.codes.ByteCodeRules;
import app.form3.FormAttributes;
import app.form3.PositionFactory;
import app.form4.ChoiceOption;
import app.form4.FormElement;
import app.index.Sorter;
import app.manager.ManagerFactory;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.reply.PreparedAnswer;
import app.util.StringUtil;
import delegates.ViewDelegate;
import formatter.FieldFormatter;

import java.util.Hashtable;

public class ItemInfo extends ViewDelegate implements FormElement {
    /**
     * Maps an entry's lower key to its sorted ChoiceOption array; only buildCache fills it.
     */
    private final Hashtable cache;
    private final PreparedAnswer[] entries;
    private final Object icon;
    private final String title;
    private final String subtitle;
    private final boolean enabled;
    private final String description;
    private final String summary;
    /**
     * Substitution map handed to the text lookups, for example to replaceWithMap for labels and
     * tags.
     */
    private final Hashtable lookup;
    private final ManagerFactory source2;
    private final byte kind;

    public ItemInfo(byte kind, PreparedAnswer[] entries, Object icon, String title, String subtitle, boolean enabled, String description, String summary, Hashtable lookup, ManagerFactory source2) {
        // The superclass receives the customization manager and option store, so source2 must be
        // non-null.
        super(source2.getCustomizationManager(), source2.getOptionStore());
        this.cache = new Hashtable();
        this.kind = kind;
        this.entries = entries;
        this.icon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.description = description;
        this.summary = summary;
        this.lookup = lookup;
        this.source2 = source2;
        // Runs last because it reads entries and lookup, which must already be assigned.
        this.buildCache();
    }

    // Pre-builds and sorts the choice lists of all entries that open a choice.
    private void buildCache() {
        // A null entries array leaves the cache empty; the index getters and getSize still need a
        // non-null array.
        if (this.entries != null) {
            for(int i = 0; i < this.entries.length; ++i) {
                PreparedAnswer entry = this.entries[i];
                if (ByteCodeRules.isOpenerCode(entry.getExtFlags())) {
                    ChoiceOption[] items = FieldFormatter.buildChoiceItems(entry.getExtFlags(), entry, entry.getChildren(), entry.getMode(), this.lookup, true, entry.isOpen());
                    Sorter.sortArray(items);
                    // Hashtable rejects a null key, and when entries share a lower key only the
                    // last one's list is kept.
                    this.cache.put(entry.getLower(), items);
                }
            }

        }
    }

    private PreparedAnswer getEntry(int index) {
        // Only the upper bound is checked: indices 0 to length-1 return an entry, a larger one
        // such as 3 on a three-entry array returns null, and a negative index throws
        // ArrayIndexOutOfBoundsException. The null is passed on to the helpers.
        return index <= this.entries.length - 1 ? this.entries[index] : null;
    }

    @Override
    public Canvas2 getAlignmentSpec() {
        // Alignment comes from the canvas of the inherited source, not from any entry.
        return this.source.getCanvas();
    }

    @Override
    public String getCaption() {
        return this.title;
    }

    @Override
    public Color2 getSizeSpec(int index) {
        // Size, margin and range specs take the option store and customization manager from the
        // manager factory, while padding and spacing specs use the inherited state and source
        // instead.
        return PositionFactory.createSizeFromOverride(this.getEntry(index), this.source2.getOptionStore(), this.source2.getCustomizationManager(), this.source2.getPlatform().getProfile());
    }

    @Override
    public byte getByteD(int index) {
        return FormAttributes.resolveByteD(this.getEntry(index), this.state);
    }

    @Override
    public String getTooltip() {
        return this.description;
    }

    @Override
    public String getText(int index) {
        return FormAttributes.lookupNonNullText(this.getEntry(index), this.lookup);
    }

    @Override
    public boolean isEnabledFlag() {
        // Reads the shared option store, not the enabled field given to the constructor, which
        // isRequired returns instead.
        return this.source2.getOptionStore().isEnabled();
    }

    @Override
    public String getDescription() {
        return this.subtitle;
    }

    @Override
    public boolean isNotNoFlag(int index) {
        return FormAttributes.lookupNotNoFlag(this.getEntry(index), this.lookup);
    }

    @Override
    public String getClientKeyAt(int index) {
        PreparedAnswer entry = this.getEntry(index);
        // A missing entry gives null here, -1 from getAnswerIdAt and 0 from getTypeAt.
        return entry != null ? entry.getClientKey() : null;
    }

    @Override
    public byte getByteS(int index) {
        return FormAttributes.resolveByteS(this.getEntry(index));
    }

    @Override
    public byte getByteB1(int index) {
        return FormAttributes.resolveOptionalB1Byte(this.getEntry(index), this.state);
    }

    @Override
    public Provider getProvider() {
        return this.source2.getCustomizationManager().getProvider();
    }

    @Override
    public byte getByteJ1(int index) {
        return FormAttributes.resolveOptionalJ1Byte(this.getEntry(index), this.state);
    }

    @Override
    public boolean isRequired() {
        return this.enabled;
    }

    @Override
    public short getAnswerIdAt(int index) {
        PreparedAnswer entry = this.getEntry(index);
        return entry != null ? entry.getAnswerId() : -1;
    }

    @Override
    public byte getByteT(int index) {
        return FormAttributes.resolveByteT(this.getEntry(index), this.state);
    }

    @Override
    public String[] getSplitText(int index) {
        // The padding count for the same index is passed as the count argument, as getIntList also
        // does, so both read the same entry twice.
        return FormAttributes.splitTextParts(this.getEntry(index), this.getPaddingCount(index), this.lookup);
    }

    @Override
    public String getTextX(int index) {
        return FormAttributes.lookupTextX0(this.getEntry(index), this.lookup);
    }

    @Override
    public boolean isYesNo(int index) {
        return FormAttributes.lookupYesNoFlag(this.getEntry(index), this.lookup);
    }

    @Override
    public String getTextA(int index) {
        return FormAttributes.lookupText(this.getEntry(index), this.lookup);
    }

    @Override
    public int[] getIntList(int index) {
        return FormAttributes.parseIntList(this.getEntry(index), this.lookup, this.getPaddingCount(index));
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    @Override
    public byte getTypeAt(int index) {
        PreparedAnswer entry = this.getEntry(index);
        return entry != null ? entry.getExtFlags() : 0;
    }

    @Override
    public boolean isFlagSetAt(int index) {
        return FormAttributes.isFlagSetW0(this.getEntry(index));
    }

    @Override
    public String getLabelText(int index) {
        PreparedAnswer entry = this.getEntry(index);
        // Label and tag texts are run through replaceWithMap with the lookup table; a missing
        // entry returns null without calling it.
        return entry != null ? StringUtil.replaceWithMap(this.lookup, entry.getLabel()) : null;
    }

    @Override
    public float getMaxFloat(int index) {
        return FormAttributes.resolveMaxFloat(this.getEntry(index), this.lookup);
    }

    @Override
    public int getRankAt(int index) {
        // The index is ignored, so every position reports the rank of the inherited canvas.
        return this.source.getCanvas().getRank();
    }

    @Override
    public Object getIcon() {
        return this.icon;
    }

    @Override
    public String getTextY(int index) {
        return FormAttributes.lookupTypedText(this.getEntry(index), this.lookup);
    }

    @Override
    public String getTagText(int index) {
        PreparedAnswer entry = this.getEntry(index);
        return entry != null ? StringUtil.replaceWithMap(this.lookup, entry.getTag()) : null;
    }

    @Override
    public int getPaddingCount(int index) {
        return FormAttributes.resolvePositiveInt(this.getEntry(index), this.lookup);
    }

    @Override
    public Metrics getMetrics() {
        return this.source2.getCustomizationManager().getMetrics();
    }

    @Override
    public boolean isFilled(int index) {
        return FormAttributes.isEnabledAndFilled(this.getEntry(index));
    }

    @Override
    public byte getClampedByte(int index) {
        return FormAttributes.resolveClampedByte(this.getEntry(index), this.lookup);
    }

    @Override
    public byte getByteX(int index) {
        return FormAttributes.resolveByteX(this.getEntry(index), this.state);
    }

    @Override
    public byte getByteR(int index) {
        return FormAttributes.resolveByteR(this.getEntry(index));
    }

    @Override
    public boolean isEditableAt(int index) {
        return FormAttributes.isEditableFlag(this.getEntry(index));
    }

    @Override
    public boolean isDisabledAt(int index) {
        // Returns false for every index, just as isHidden does, while getGroupIndex always returns
        // 0.
        return false;
    }

    @Override
    public Color2 getSpacingSpec(int index) {
        return PositionFactory.createSpacingFromOverride(this.getEntry(index), this.state, this.source, this.source2.getPlatform().getProfile());
    }

    @Override
    public byte getByteG(int index) {
        return FormAttributes.resolveByteG(this.getEntry(index), this.state);
    }

    @Override
    public float getMinFloat(int index) {
        return FormAttributes.resolveMinFloat(this.getEntry(index), this.lookup);
    }

    @Override
    public Color2 getMarginSpec(int index) {
        return PositionFactory.createMarginFromOverride(this.getEntry(index), this.source2.getOptionStore(), this.source2.getCustomizationManager(), this.source2.getPlatform().getProfile());
    }

    @Override
    public ChoiceOption[] getChoices(int index) {
        // Reads the lists prepared by buildCache rather than building new ones, so choices reflect
        // the lookup table as it was at construction.
        return FormAttributes.lookupOptions(this.getEntry(index), this.cache);
    }

    @Override
    public byte getByteQ(int index) {
        return FormAttributes.resolveOptionalTopByte(this.getEntry(index), this.state);
    }

    @Override
    public ValueSource getBorderSpec() {
        return this.source.getValueSource();
    }

    @Override
    public float getStep(int index) {
        PreparedAnswer entry = getEntry(index);
        // Max and min are resolved first because the step calculation takes both as inputs.
        float max = FormAttributes.resolveMaxFloat(entry, lookup);
        float min = FormAttributes.resolveMinFloat(entry, lookup);
        return FormAttributes.resolveStepFloat(entry, lookup, max, min);
    }

    @Override
    public Color2 getPaddingSpec(int index) {
        return PositionFactory.createPaddingFromOverride(this.getEntry(index), this.state, this.source, this.source2.getPlatform().getProfile());
    }

    @Override
    public boolean isNumericAt(int index) {
        // Goes through getChoices, so the check sees the cached, sorted list for that entry.
        return FormAttributes.allOptionsNumeric(this.getEntry(index), this.getChoices(index));
    }

    @Override
    public int getGroupIndex(int index) {
        return 0;
    }

    @Override
    public boolean isHidden(int index) {
        return false;
    }

    @Override
    public Color2 getRangeSpec(int index) {
        return PositionFactory.createRangeFromOverride(this.getEntry(index), this.source2.getOptionStore(), this.source2.getCustomizationManager(), this.source2.getPlatform().getProfile());
    }

    @Override
    public Border getZeroInsets(int index) {
        return FormAttributes.buildZeroInsets(this.getEntry(index), this.state);
    }

    @Override
    public byte getByteW(int index) {
        return FormAttributes.resolveOptionalG1Byte(this.getEntry(index), this.state);
    }

    @Override
    public Border getUnitInsets(int index) {
        return FormAttributes.buildUnitInsets(this.getEntry(index), this.state);
    }

    @Override
    public String getDisplayText(int index) {
        return FormAttributes.resolveDisplayText(this.getEntry(index), this.lookup);
    }

    @Override
    public String getName() {
        return this.summary;
    }
}
