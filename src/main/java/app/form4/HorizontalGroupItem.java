/*
 * One entry of a horizontal group layout: item index, group position, answer and value texts,
 * layout and value widths, alignment, borders and wrap flags. compareTo orders entries by group
 * position, then by value and answer text in an order chosen by sortByValue. The static
 * computeCellValues resolves a content type through resolveType. It then measures the label and
 * value texts and writes a column width into a caller-owned Hashtable. Finally it returns the
 * total and value-column widths from computeLayout, plus two flags telling whether only the label
 * or only the value has width.
 */
package app.form4;

import app.codes.ByteCodeRules;
import app.form3.ByteToIntMapper;
import app.index.Sortable;
import app.model2.Border;
import app.model2.Color2;
import app.store3.Profile;
import app.text.TextLayout;
import app.text.TextWidthMeasurer;
import app.util.StringUtil;

import java.util.Hashtable;

public class HorizontalGroupItem implements Sortable {

    private final int itemIdx;

    /**
     * Stays -1 when the short constructor is used, which also leaves widths, alignment and
     * layoutType at 0 and borders null.
     */
    private byte groupKind = -1;

    private int layoutWidth;

    private int valueItemWidth;

    private final byte groupPos;

    private byte alignment;

    private byte fillViewport;

    private final String answerText;

    private final String valueText;

    private Border startAlign;

    private Border endAlign;

    private boolean expanded;

    private boolean forceWrap;

    /**
     * Chooses whether compareTo checks valueText before answerText.
     */
    private final boolean sortByValue;

    private byte layoutType;

    /**
     * Arguments map by name shift: groupType becomes groupKind, showValue sortByValue and listType
     * layoutType.
     */
    public HorizontalGroupItem(int itemIdx, byte groupType, int layoutWidth, int valueItemWidth, byte groupPos, byte alignment, byte fillViewport,
                               String answerText, String valueText, boolean showValue,
                               Border startLayout, Border endLayout,
                               boolean expanded, boolean forceWrap,
                               byte listType
    ) {

        this.itemIdx = itemIdx;
        this.layoutWidth = layoutWidth;
        this.valueItemWidth = valueItemWidth;

        this.groupPos = groupPos;
        this.alignment = alignment;
        this.fillViewport = fillViewport;
        this.answerText = answerText;
        this.valueText = valueText;
        this.sortByValue = showValue;

        this.groupKind = groupType;
        this.startAlign = startLayout;
        this.endAlign = endLayout;

        this.expanded = expanded;
        this.forceWrap = forceWrap;
        this.layoutType = listType;
    }

    public byte getAlignment() {

        return this.alignment;
    }

    public byte getGroupPos() {

        return this.groupPos;
    }

    public byte getLayoutType() {

        return this.layoutType;
    }

    public byte getGroupKind() {

        return groupKind;
    }

    @Override
    public int compareTo(Object obj) {

        HorizontalGroupItem other;

        if (obj != null && obj instanceof HorizontalGroupItem) {

            other = (HorizontalGroupItem) obj;

            // Positions widen to short before subtracting, e.g. 3 and 7 give -4; byte values
            // cannot overflow this.
            short otherPos = (short) other.groupPos;

            short ownPos = (short) this.groupPos;

            if (otherPos != ownPos) {

                return ownPos - otherPos;
            }
            // Pass 0 compares valueText when sortByValue is set and answerText otherwise; pass 1
            // compares the other. The first non-zero result is returned.
            for (int i = 0; i < 2; i++) {

                String otherText;
                String ownText;

                if (this.sortByValue == (i == 0)) {

                    otherText = other.valueText;

                    ownText = this.valueText;
                }
                else {

                    otherText = other.answerText;

                    ownText = this.answerText;
                }

                int result = StringUtil.compareStrings(ownText, otherText);

                if (result != 0) {

                    return result;
                }
            }
        }
        // Null or other types, and entries equal on all keys, give 0.
        return 0;
    }

    public byte getFillViewport() {

        return this.fillViewport;
    }

    public int getItemIdx() {

        return this.itemIdx;
    }

    public int getLayoutWidth() {

        return this.layoutWidth;
    }

    public Border getStartAlign() {

        return this.startAlign;
    }

    public Border getEndAlign() {

        return this.endAlign;
    }

    public int getValueItemWidth() {

        return this.valueItemWidth;
    }

    public boolean isExpanded() {

        return this.expanded;
    }

    public boolean needsWrap() {

        // True when expanded or when wrapping is forced.
        return isExpanded() || forceWrap;
    }

    public boolean isForceWrap() {

        return forceWrap;
    }

    public void setLayoutWidth(int i) {

        layoutWidth = i;
    }

    public void setValueItemWidth(int i) {

        valueItemWidth = i;
    }

    @Override
    public String toString() {

        return new StringBuffer().append("HorizontalGroupItem[").append("itemIdx:" + itemIdx).append(", answerText: " + answerText).append(", layoutWidth:" + layoutWidth).append(", valueItemWidth:" + valueItemWidth).append(", alignment:" + alignment).append(", fillViewport:" + fillViewport).append(", groupPos: " + groupPos).toString();
    }

    /**
     * Sort-only form: groupKind stays -1, widths, alignment and layoutType are 0, borders null,
     * and both expanded and forceWrap are false.
     */
    public HorizontalGroupItem(int i, byte  j, String answerText, String valueText, boolean sortByValue) {

        this.itemIdx = i;
        this.groupPos = j;
        this.answerText = answerText;
        this.valueText = valueText;
        this.sortByValue = sortByValue;
    }

    // keeps i between j and two (or three, for a non-zero size mode) times j
    private static int clampWidth(int i, int j, byte sizeMode) {
        // Example with j = 40: sizeMode 0 gives an upper bound of 80, so i = 100 gives 80, i = 30
        // gives 40 and i = 60 stays 60.
        int k;

        switch (sizeMode) {
            case 0: {

                k = j * 2;
            }
            break;

            default: {

                k = j * 3;
            }
        }

        // The upper check runs first, so if k falls below j (negative j) a value above k returns
        // k.
        if (i > k) return k;

        if (i < j) return j;

        return i;
    }

    public static byte resolveType( byte j, byte type) {

        byte i;

        i = type;

        // Group kinds 6, 18 and 19 map to types 14, 30 and 39; other group kinds pass the content
        // type through. E.g. (18, 5) gives 30, (18, 9) gives 9 and (4, 5) gives 5.
        if (j == 6 || j == 18 || j == 19){

            // types 9 and 72 keep their own value
            if (type != 9 && type != 72) {

                switch (j) {

                    case 6: {

                        i = 14;
                    }
                    break;
                    case 18: {

                        i = 30;
                    }
                    break;
                    case 19: {

                        i = 39;
                    }
                    break;
                }
            }
        }

        return i;
    }

    public static Object[] computeCellValues(
            Profile profile, byte groupKind, byte contentKind, Object value,
            byte sizeMode, String labelText, Color2 labelColor,
            String labelSubText, Color2 labelSubColor,
            String valueText, Color2 valueColor,
            String valueSubText, Color2 valueSubColor,
            byte layoutMode, ChoiceOption[] options, byte formatCode,
            TextWidthMeasurer measurer, Hashtable widths, int column, int paddingStart, int paddingEnd, ByteToIntMapper spacing) {

        String valueLine = valueText;

        byte type = resolveType(groupKind, contentKind);

        int count;

        int minWidth;

        // Per resolved type this sets how many minimum-width slots are reserved and the slot
        // width. Type 37 needs a non-null value for two slots, because contentKind 38 always
        // resolves to type 38 or a mapped type. Types 12, 14 and 39 reserve a slot only when there
        // is a value. Type 30 uses the profile's blob width for a non-zero sizeMode and its hash
        // width otherwise.
        switch (type) {

            case 11:
            case 60: {

                minWidth = profile.getBlob().getWidth();
                count = 1;
            }
            break;

            case 12:
            case 14:
            case 39: {

                count = value == null ? 0 : 1;
                minWidth = profile.getBlob().getWidth();
            }
            break;

            case 30: {

                minWidth = sizeMode != 0 ? profile.getBlob().getWidth() : profile.getHash().getWidth();
                count = 1;
            }
            break;

            case 37:
            case 38: {

                count = value != null && contentKind != 38 ? 2 : 1;
                minWidth = profile.getBlob().getWidth();
            }
            break;

            default: {

                count = 0;
                minWidth = 0;
            }
        }

        // Stays "" when a format code is given, so no value sub-text is measured then.
        String valueSubLine = "";

        String labelLine = null;

        String labelSubLine;

        // For these types labelLine stays null and labelSubLine is nulled, so the label side is
        // measured from no text.
        if (type == 14 || type == 30 || type == 37 || type == 39 || type == 60) {

            // these types show only the value column
            valueLine = formatCode < 0 ? labelText : TextLayout.repeatPlaceholder(formatCode);
            labelSubLine = null;
            valueSubLine = null;
        }
        else {

            // A non-negative formatCode measures a placeholder built from the code instead of the
            // data, so width follows the format.
            if (formatCode >= 0) {

                valueLine = TextLayout.repeatPlaceholder(formatCode);
            }
            else {

                if (type == 38) {

                    // Type 38 measures the longest option label; null or empty options give "".
                    valueLine = ChoiceOption.longestLabel(options);
                }
                else if (type == 19 && valueText != null && valueText.contains("¤")) {

                    // Type 19 measures only the text before the first "¤", e.g. "Yes¤more"
                    // measures "Yes".
                    valueLine = valueText.substring(0, valueText.indexOf("¤"));
                }

                valueSubLine = valueSubText;
            }

            labelLine = labelText;
            labelSubLine = labelSubText;
        }

        int labelWidth = measureText(labelLine, labelColor, labelSubLine, labelSubColor, measurer);

        int valueWidth = measureText(valueLine, valueColor, valueSubLine, valueSubColor, measurer);

        // Types 11 and 12 never report a value width below the profile's blob width.
        if (type == 11 || type == 12) {

            int blobSize = profile.getBlob().getWidth();

            if (valueWidth < blobSize) {

                valueWidth = blobSize;
            }
        }

        boolean sharedWidth;

        // Only layout mode 2 shares width: the stored column width and, for group kind 5, the
        // total take the larger of label and value instead of their sum.
        if (layoutMode == 2) {

            sharedWidth = true;
        }
        else {

            sharedWidth = false;
        }

        // The Hashtable is written only when no format code is set, and each put replaces any
        // earlier width for the same column.
        if (sharedWidth) {

            if (formatCode < 0) {

                if (type != 30) {

                    widths.put(column, labelWidth > valueWidth ? labelWidth : valueWidth);
                }
                else {

                    // Type 30 stores at least minWidth, and the label width plays no part.
                    widths.put(column, valueWidth > minWidth ? valueWidth : minWidth);
                }
            }
        }
        else if (formatCode < 0) {

            switch (type) {

                case 14:
                case 39: {

                    // Types 14 and 39 fall back to minWidth only when the value width is exactly
                    // 0.
                    widths.put(column, valueWidth == 0 ? minWidth : valueWidth);
                }
                break;

                case 30: {

                    widths.put(column, valueWidth > minWidth ? valueWidth : minWidth);
                }
                break;

                default: {

                    widths.put(column, valueWidth);
                }
            }
        }

        int[] lineWidths = computeLayout(groupKind, type, sharedWidth, sizeMode, labelWidth, valueWidth, count, minWidth, paddingStart, paddingEnd, spacing);

        // Negative widths clamp to 0. Example: labelWidth 50, valueWidth 0 and minWidth 0 give
        // flags true, false; the label alone has width.
        return new Object[]{lineWidths[0] < 0 ? new Integer(0) : new Integer(lineWidths[0]),
                lineWidths[1] < 0 ? new Integer(0) : new Integer(lineWidths[1]),
                labelWidth > 0 && valueWidth <= 0,
                (valueWidth > 0 || minWidth != 0) && labelWidth <= 0};
    }

    /**
     * valueColumn starts at minWidth, which paired codes keep. Otherwise a return code adds
     * spacing 3 and a compound start clamps the value width. Type 19 adds spacing 2 twice, and the
     * remaining types reserve count slots plus the value width. Example: count 1, minWidth 20,
     * spacing 4, valueWidth 50 gives 1 * 24 + 50 + 4 = 78.
     */
    private static int[] computeLayout(byte groupKind, byte type, boolean sharedWidth, byte sizeMode, int labelWidth, int valueWidth, int count, int minWidth, int paddingStart, int paddingEnd, ByteToIntMapper spacing) {

        int padding = paddingStart + paddingEnd;

        int valueColumn = minWidth;

        int totalWidth;

        if (!ByteCodeRules.isPairedCode(type)) {

            if (ByteCodeRules.isReturnCode(type)) {

                valueColumn = valueWidth + spacing.valueFor((byte) 3);
            }
            else if (ByteCodeRules.isCompoundStart(groupKind, type)) {

                valueColumn = clampWidth(valueWidth, minWidth, sizeMode);
            }
            else if (type != 19) {

                valueColumn = count * (minWidth + spacing.valueFor((byte) 2)) + valueWidth + (valueWidth != 0 ? spacing.valueFor((byte) 2) : 0);
            }
            else {

                valueColumn = valueWidth + spacing.valueFor((byte) 2) * 2;
            }
        }

        // Kind 5 sets label beside value. Example: label 30, column 78, paddings 5 + 5 and gap 4
        // give 122. Other kinds ignore the label and fold the end padding into the returned value
        // column.
        if (groupKind == 5) {

            totalWidth = (sharedWidth ? (labelWidth > valueColumn ? labelWidth : valueColumn) : labelWidth + valueColumn) + padding;

            if (labelWidth != 0 && valueWidth != 0) {

                totalWidth += spacing.valueFor((byte) 2);
            }
        }
        else {

            valueColumn += paddingEnd;

            totalWidth = valueColumn + paddingStart;
        }

        return new int[]{totalWidth, valueColumn};
    }

    /**
     * Returns 0 when both texts are blank; otherwise each text's widest line is measured in its
     * own colour and the larger width wins.
     */
    private static int measureText(String text, Color2 color, String altText, Color2 altColor, TextWidthMeasurer measurer) {
        int width;
        String label;
        String altLabel;

        if (StringUtil.isBlank(text) && StringUtil.isBlank(altText)) {
            width = 0;
        }
        else {

            label = TextLayout.longestLine(text);
            altLabel = TextLayout.longestLine(altText);
            int labelWidth = measurer.measure(label, color);
            int altLabelWidth = measurer.measure(altLabel, altColor);
            width = labelWidth > altLabelWidth ? labelWidth : altLabelWidth;
        }
        return width;
    }

}
