/*
 * Implements the QuizFull interface over BaseQuestion with fixed answers: no method reads state,
 * and most ignore their index or type argument. The index-dependent results are strings built by
 * appending the index to a prefix, while getLength reports ten items. Methods returning objects
 * split into those that build a new instance on every call, those that hand back a shared
 * constant, and those that return null, which matters to a caller that compares or changes the
 * results.
 */
package app.form2;

import app.form3.ByteToIntMapper;
import app.form4.ChoiceOption;
import app.form4.HorizontalGroupItem;
import app.form4.LabelSpec;
import app.model2.Border;
import app.model2.Color2;
import app.quiz.model.QuizFull;
import app.text.TextWidthMeasurer;

public class ExtendedItemDescriptor extends BaseQuestion implements QuizFull {

    public String getDescription(int index) {
        return null;
    }

    public Border getStartBorder(byte type) {
        // Builds a new Border on every call from the same four byte arguments as getEndBorder, so
        // the two are built alike but are distinct objects.
        return new Border((byte)1, (byte)2, (byte)1, (byte)2);
    }

    public byte getGroupIndex(int index) {
        return 0;
    }

    public HorizontalGroupItem[][] buildGrid(byte type, short width,TextWidthMeasurer measurer, ByteToIntMapper mapper) {
        // Ignores all four arguments and returns an outer array of length zero, so there are no
        // rows to iterate; the result is not null.
        return new HorizontalGroupItem[0][];
    }

    public byte getStyle(int index) {
        return 0;
    }

    public int getColorValue(int index) {
        return 0;
    }

    public int getRank(int index) {
        return 0;
    }

    public int getMinWidth(int index) {
        return 0;
    }

    public byte getMinSpan(int index) {
        return 0;
    }

    public byte getFillMode(byte type) {
        return 2;
    }

    public boolean isStackable(byte type) {
        return false;
    }

    public boolean isVisible(int index) {
        return false;
    }

    public String[] getTags(int index) {
        // Returns null where getChoices, getSpans and getRanges return empty arrays, so a caller
        // looping over the result must test for null first.
        return null;
    }

    public boolean isCollapsed(int index) {
        return false;
    }

    public boolean isDisabled(int index) {
        return false;
    }

    public byte getRowIndex(int index) {
        return 0;
    }

    public boolean isGrouped(int index) {
        return false;
    }

    public boolean isEmptyAt(int index) {
        return false;
    }

    public byte getDefaultStyle() {
        return 0;
    }

    public byte getAlignment(int index) {
        return 0;
    }

    public boolean isHovered(int index) {
        return false;
    }

    public String getHelpText(int index) {
        return null;
    }

    public boolean isExpandable() {
        return false;
    }

    public Border getEndBorder(byte type) {
        return new Border((byte)1, (byte)2, (byte)1, (byte)2);
    }

    public LabelSpec getLabelSpec(int index) {
        // Null for every index, while getLabelSpecs returns an empty array.
        return null;
    }

    public byte getSortOrder(int index) {
        return -1;
    }

    public boolean isSelected(int index) {
        return false;
    }

    public boolean isMarked(int index) {
        return false;
    }

    public int getLength() {
        return 10;
    }

    public int getCount(int index) {
        return 0;
    }

    public String getValueInfo(int index) {
        // Appends the index to "valueInfo", e.g. index 2 gives "valueInfo2".
        return "valueInfo" + index;
    }

    public byte getLevel(int index) {
        return 0;
    }

    public boolean isEditable(int index) {
        return false;
    }

    public Object getPayload(int index) {
        return null;
    }

    public boolean isAllowed(int index) {
        return true;
    }

    public Color2 getBackgroundColor(int index) {
        return Color2.OPAQUE_DEFAULT;
    }

    public Color2 getForegroundColor(int index) {
        return Color2.OPAQUE_DEFAULT;
    }

    public byte getSpan(int index) {
        return 0;
    }

    public int getIndent(int index) {
        return 0;
    }

    public String getSummary() {
        return null;
    }

    public boolean isActive() {
        return false;
    }

    public byte getMaxSpan(int index) {
        return 1;
    }

    public int getLimit(int index) {
        return 0;
    }

    public byte getTier(int index) {
        return 0;
    }

    public String formatValue(int index, String value) {
        // Ignores both arguments, including a null value, and returns the empty string, never
        // null.
        return "";
    }

    public Color2 getHoverColor(int index) {
        // A new two-argument Color2 on each call, unlike getBackgroundColor and
        // getForegroundColor, which return the shared OPAQUE_DEFAULT constant.
        return new Color2((byte)0, (byte)0);
    }

    public byte getBucket(int index) {
        return 1;
    }

    public float getAlpha(int index) {
        return 1.0F;
    }

    public byte getPriority(int index) {
        return -1;
    }

    public Border getBottomBorder(int index) {
        // The bottom border is the shared MEDIUM constant while getTopBorder returns NONE, so the
        // two edges differ for every item.
        return Border.MEDIUM;
    }

    public Color2 getSelectedColor(int index) {
        return Color2.OPAQUE_DEFAULT;
    }

    public int getOffset(int index) {
        return 0;
    }

    public boolean isHighlighted(int index) {
        return false;
    }

    public int[] getSpans(byte type) {
        return new int[0];
    }

    public boolean isWithin(int index, int[] values) {
        // False whatever index and array are passed, including a null array, since neither is
        // read.
        return false;
    }

    public ChoiceOption[] getChoices(int index) {
        return new ChoiceOption[0];
    }

    public boolean isSupported(byte type) {
        return false;
    }

    public String getValueText(int index) {
        // The prefix differs from getLabelText: index 3 gives "val3" here and "text3" there.
        return "val" + index;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isWrapped(int index) {
        return false;
    }

    public Color2 getAccentColor(int index) {
        return new Color2((byte)0, (byte)0);
    }

    public boolean isChecked(int index) {
        return false;
    }

    public String getVoiceCommandText(int index) {
        // Same pattern with "voiceCmd", e.g. 0 gives "voiceCmd0".
        return "voiceCmd" + index;
    }

    public byte getAnchor(int index) {
        return 0;
    }

    public byte getRowSpan(int index) {
        return 0;
    }

    public boolean isRequired() {
        return false;
    }

    public float getScale(int index) {
        return 0.0F;
    }

    public boolean isSpanning(byte type) {
        return false;
    }

    public float getRatio(int index) {
        return 0.0F;
    }

    public byte getGroupKind(byte type) {
        return 0;
    }

    public byte getSlotIndex(int index) {
        return 1;
    }

    public boolean isVisibleAt(int index) {
        return false;
    }

    public byte getAlignmentFor(byte type) {
        return -1;
    }

    public byte getSortKey(int index) {
        return 0;
    }

    public String getHintText(int index) {
        return "hint" + index;
    }

    public String getSubText(int index) {
        // Index 7 gives "subText7"; getHintText follows the same pattern with "hint".
        return "subText" + index;
    }

    public int[] getRanges(int index) {
        return new int[0];
    }

    public int getSelectedIndex() {
        // Returns -1, which lies outside the 0 to 9 range of indexes that getLength's ten items
        // imply.
        return -1;
    }

    public boolean isSelectable(int index) {
        return false;
    }

    public int getMaxCount() {
        return -1;
    }

    public LabelSpec[] getLabelSpecs(int index) {
        return new LabelSpec[0];
    }

    public String getLabelText(int index) {
        return "text" + index;
    }

    public Border getTopBorder(int index) {
        return Border.NONE;
    }

    public int[] getValues(int index) {
        // A fresh three-element array of zeros per call, so a caller may change it without
        // affecting later calls.
        return new int[]{0, 0, 0};
    }

    public boolean isValidValue(String value) {
        return false;
    }

    public short getWeight(int index) {
        return 0;
    }

    public byte getMaxLines() {
        return 5;
    }

    public byte getPadding(int index) {
        return 0;
    }
}
