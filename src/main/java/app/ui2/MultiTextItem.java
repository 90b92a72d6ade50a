/*
 * Builds an Android list item that shows a label with a sub-text and a value with a value info,
 * either stacked in one column or side by side with a separator and weighted widths. The
 * constructor takes the four views the caller made and picks the arrangement from the column size
 * type, the constraint type and whether the texts fit one line. It wires them into labelLayout,
 * separatorView and valueLayout inside itemsLayout, then calls arrangeTexts once. arrangeTexts
 * reads the current texts and sets gravity, minimum heights and visibility, so it must run again
 * after any text change, as setValueInfo and setValueInfoStyled do. setLabelVisible detaches or
 * reattaches labelLayout and collapses or restores the separator to match.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.demo.R;

import app.model2.Canvas2;
import app.model2.Color2;

import app.util.StringUtil;

import app.ui.fields.LabelView;

import app.base.label.ValueTextView;

import app.codes.ByteCodeRules;
import app.codes.ByteCodeSets;

import app.ui.helpers.ViewStyleHelper;

import app.ui.style.UiDimens;

/**
 * A MultiTextItem consists of a label, a sub-text, a separator, a value and a value info.
 *
 */
public class MultiTextItem extends LinearLayout {
    /** Layout type that holds the various views, may be vertical or horizontal. */
    private LinearLayout itemsLayout;

    /** Layout that lines up label and sub-label. */
    private final LinearLayout labelLayout;

    /** Layout that lines up value and value-info. */
    private final LinearLayout valueLayout;

    /** Separator view in between {@link #labelLayout} and {@link #valueLayout}, acts as visual
     * separator. */
    private final LinearLayout separatorView;

    /** Label of the item. */
    private final ValueTextView labelView;

    /** Sub-text of the item. */
    private final ValueTextView subTextView;

    /** Value of the item. */
    private final View valueView;

    /** Sub-value of the item. */
    private final ValueTextView valueInfoTextView;

    /** Params associated with the separator. */
    private LinearLayout.LayoutParams separatorParams;

    /**
     * The collapsible, editable and padding-only flags are fixed in the constructor from
     * constraintType, and editable also from itemType; if any of them is true, label and sub-text
     * are kept out of labelLayout.
     */
    private boolean isCollapsible;
    private boolean isExpandable;
    private boolean isEditable;
    /**
     * When true, value and valueInfo are not attached either, valueLayout only carries the value
     * view's vertical padding, and the layouts are stacked.
     */
    private boolean isPaddingOnly;
    /**
     * Chooses between the palette's highlight color and its span color in setValueInfoStyled.
     */
    private boolean highlighted;
    /**
     * Type 2 means a single stacked column; in the side-by-side arrangement, types 3 and 4 set
     * label to value widths of 2.5:7.5 and 7.5:2.5, and any other value gives 1:1.
     */
    private final byte columnSizeType;
    /**
     * Read through ByteCodeRules to decide tile behaviour, whether the label shows, one-line
     * fitting and text arrangement; it is also stored as a view tag.
     */
    private final byte constraintType;

    private Canvas2 palette;

    /**
     * Builds the whole view tree once. label, subText and valueInfo must be non-null because their
     * text is read here and in arrangeTexts. When constraintType is 8 or 13, value must be a
     * TextView, since it is cast for the one-line check. Views that get attached must not already
     * have a parent, or addView throws.
     */
    public MultiTextItem(final Context context,
                         byte itemType,
                         byte columnSizeType,
                         byte constraintType,
                         boolean visible,
                         int blockIndex,
                         boolean useCardItems,
                         int bitColor,
                         byte updateConstraints,
                         ValueTextView label,
                         ValueTextView subText,
                         View value,
                         ValueTextView valueInfo,
                         boolean inCard,
                         byte labelTextAlignment,
                         byte valueTextAlignment,
                         Canvas2 palette,
                         boolean highlighted) {
        super(context);
        setContentDescription("multiTextItem");

        this.columnSizeType = columnSizeType;
        // Both codes are stored as boxed Byte tags, so code holding only this View can read them
        // back with getTag(id).
        this.setTag(R.id.tag_col_size_type, this.columnSizeType);
        setTag(R.id.tag_constraint, constraintType);
        this.constraintType = constraintType;

        this.labelView = label;
        this.subTextView = subText;
        this.valueView = value;
        this.valueInfoTextView = valueInfo;
        this.palette = palette;
        this.highlighted = highlighted;

        // itemsLayout fills this item and is its only direct child; the label, separator and value
        // layouts go inside it, and the card background is drawn on it when inCard.
        this.itemsLayout = new LinearLayout(getContext());
        this.itemsLayout.setContentDescription("itemsLayout");
        this.itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                       LayoutParams.MATCH_PARENT));
        // The separator is a full-height spacer of spacing step 2; the params object is kept so
        // setLabelVisible can restore it after collapsing the separator to zero size.
        this.separatorParams =
                new LinearLayout.LayoutParams(ViewStyleHelper.getSpacingPx((byte) 2), LayoutParams.MATCH_PARENT);
        addView(this.itemsLayout);

        setOrientation(LinearLayout.VERTICAL);

        /* ---------------------------------------------------------
         * Adding MaxLines and Ellipsize END when Code13 is set, ELSE it will take as much space as possible.
         * --------------------------------------------------------- */
        if (constraintType == 13) {
            // With code 13, the label, sub-text and value info are limited to one line ending in
            // an ellipsis instead of wrapping; the value view keeps its own settings.
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            subText.setMaxLines(1);
            subText.setEllipsize(TextUtils.TruncateAt.END);
            valueInfo.setMaxLines(1);
            valueInfo.setEllipsize(TextUtils.TruncateAt.END);
        }

        // The cast on the next line works because these params were just set here; their gravity
        // asks the parent to center the item vertically.
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                      LayoutParams.WRAP_CONTENT));
        ((LayoutParams) this.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;

        // Layout linking label and sub-label.
        this.labelLayout = new LinearLayout(context);
        this.labelLayout.setContentDescription("labelLayout");
        this.labelLayout.setOrientation(LinearLayout.VERTICAL);

        // Separator between label and value.
        this.separatorView = new LinearLayout(context);
        this.separatorView.setContentDescription("separatorLayout");
        this.separatorView.setLayoutParams(this.separatorParams);

        // Layout linking value and value-info.
        this.valueLayout = new LinearLayout(context);
        this.valueLayout.setContentDescription("valueLayout");
        valueLayout.setOrientation(LinearLayout.VERTICAL);

        // Configure background style for cards and tiles.
        if (inCard) {
            // In a card the background shape goes on the inner itemsLayout, otherwise on the item
            // itself; both cases use the small corner radius.
            ViewStyleHelper.setBackgroundShape(this.itemsLayout, useCardItems, bitColor, updateConstraints,
                                                   UiDimens.cornerRadiusSmall);
        }
        else {
            ViewStyleHelper.setBackgroundShape(this, useCardItems, bitColor, updateConstraints,
                                                   UiDimens.cornerRadiusSmall);
        }

        // Determine tile behaviour.
        this.isCollapsible = constraintType == 37;
        // Each flag is an exact match on constraintType except editable, which also needs set 5 in
        // ByteCodeRules to contain the code and the item type not to be display only.
        this.isExpandable = constraintType == 60;
        this.isEditable =
                ByteCodeRules.isInSet((byte) 5, constraintType) && !ByteCodeSets.isDisplayOnly(itemType);
        this.isPaddingOnly = constraintType == 9;

        // Determine if label and value have to be displayed in a single line or in separate
        // areas of one line.
        boolean isByteLineType = constraintType == 8 ||
                constraintType == 13;
        // The short-circuit stops the TextView cast of value from running unless constraintType is
        // 8 or 13; only then does ByteCodeRules judge whether value and value info fit one line
        // for this column size.
        boolean fitsOneLine =
                isByteLineType && ByteCodeRules.fitsSingleLine(constraintType,
                                                           this.columnSizeType,
                                                           ((TextView) value).getText().toString(),
                                                           valueInfo.getText().toString());

        /* ---------------------------------------------------------
         * Stacked layout for a single column, a single line or padding only; otherwise label,
         * separator and value are placed side by side with weighted widths.
         * --------------------------------------------------------- */
        if (this.columnSizeType == 2 || fitsOneLine ||
                this.isPaddingOnly) {
            // Stacked: labelLayout sits above valueLayout, both full width. The separator is never
            // added, so setLabelVisible leaves it alone.
            this.itemsLayout.setOrientation(LinearLayout.VERTICAL);
            this.labelLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                     LayoutParams.WRAP_CONTENT));
            this.valueLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                      LayoutParams.WRAP_CONTENT));
            this.itemsLayout.addView(this.labelLayout);
            this.itemsLayout.addView(this.valueLayout);
        } else {
            // Side by side: labelLayout, separatorView and valueLayout in that order, which
            // setLabelVisible relies on when it reinserts labelLayout at index 0.
            this.itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
            this.itemsLayout.addView(this.labelLayout);
            this.itemsLayout.addView(this.separatorView);
            this.itemsLayout.addView(this.valueLayout);

            // Layout weights are used when multi-item-size.
            float labelLayoutWeight = 1f;
            // With width 0, each layout gets a share of the width left after the separator in
            // proportion to its weight. For example, type 3 on 402 px with a 2 px separator gives
            // 100 px to the label and 300 px to the value.
            float valueLayoutWeight = 1f;
            switch (this.columnSizeType) {
                case 3: {
                    labelLayoutWeight = 2.5f;
                    valueLayoutWeight = 7.5f;
                    break;
                }
                case 4: {
                    labelLayoutWeight = 7.5f;
                    valueLayoutWeight = 2.5f;
                    break;
                }
            }
            this.labelLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                                                                     LayoutParams.WRAP_CONTENT, labelLayoutWeight));
            this.valueLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                                                                     LayoutParams.WRAP_CONTENT, valueLayoutWeight));
        }

        // Add views when no padding is needed.
        boolean rdLabel = ByteCodeRules.showsLabel(constraintType);
        // Label and sub-text are attached only when ByteCodeRules shows a label for this code and
        // the item is neither editable, collapsible nor padding only. The setLabelVisible call
        // then finds labelLayout already attached and changes nothing.
        if (rdLabel && !this.isEditable && !this.isCollapsible && !this.isPaddingOnly) {
            this.labelLayout.addView(label);
            this.labelLayout.addView(subText);
            setLabelVisible(true);
        }
        else {
            // Otherwise two zero-height placeholder views fill labelLayout and label and subText
            // stay detached, though arrangeTexts still reads and styles them.
            View padding = new View(getContext());
            padding.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0));
            this.labelLayout.addView(padding);

            padding = new View(getContext());
            padding.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0));
            this.labelLayout.addView(padding);
        }
        if (this.isPaddingOnly) {
            // Padding only: valueLayout takes the value view's top and bottom padding instead of
            // holding the view, keeping the row's vertical spacing with no value text shown.
            valueLayout.setPadding(
                    0, value.getPaddingTop(),
                    0, value.getPaddingBottom());
        } else {
            // The value goes above valueInfo inside the vertical valueLayout.
            this.valueLayout.addView(value);
            this.valueLayout.addView(valueInfo);
        }

        // Align texts within layouts.
        arrangeTexts(false,
                     labelTextAlignment, valueTextAlignment);
    }

    /**
     * Repeated calls are harmless. Showing reinserts labelLayout at index 0 only when it has no
     * parent and restores the separator's width. Hiding removes it only when itemsLayout is its
     * parent and shrinks the separator to 0 by 0, so no gap remains. The separator steps apply
     * only in the side-by-side arrangement, where separatorView is a child of itemsLayout; a
     * reinserted labelLayout keeps its earlier layout params.
     */
    public void setLabelVisible(boolean visible) {
        if (visible) {
            if (this.labelLayout.getParent() == null) {
                this.itemsLayout.addView(this.labelLayout, 0);
                if (this.separatorView.getParent() == this.itemsLayout) {
                    this.separatorView.setLayoutParams(this.separatorParams);
                }
            }
        }
        else {
            if (this.labelLayout.getParent() == this.itemsLayout) {
                this.itemsLayout.removeView(this.labelLayout);
                if (this.separatorView.getParent() == this.itemsLayout) {
                    this.separatorView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            }
        }
    }

    /**
     * Restyles the value info with the default text style in textColor, sets its text and reruns
     * arrangeTexts with null alignments. That keeps the container gravities and recomputes
     * visibility and heights from the new text.
     */
    public void setValueInfo(String valueInfoText,
                             Color2 textColor,
                             boolean inCard) {
        ViewStyleHelper.applyTextStyleDefault(this.valueInfoTextView, textColor);
        this.valueInfoTextView.setText(valueInfoText);
        arrangeTexts(inCard, null, null);
    }
    /**
     * Builds the color from the OPAQUE_ALT font style and size, using the palette's highlight
     * color when highlighted and its span color otherwise, so palette must be non-null. The value
     * info is forced visible before rearranging, and arrangeTexts may hide it again, for example
     * when the texts fit one line.
     */
    public void setValueInfoStyled(String valueInfoText,
                             Color2 textColor,
                             Color2 backColor,
                             boolean inCard) {
        Color2 color = new Color2(Color2.OPAQUE_ALT.getFontStyle(), Color2.OPAQUE_ALT.getFontSize());
        color.setColor(highlighted ? palette.getHighlightColor() : palette.getSpanU());
        ViewStyleHelper.applyTextStyleDefault(valueInfoTextView, color);
        valueInfoTextView.setText(valueInfoText);
        valueInfoTextView.setVisibility(View.VISIBLE);
        arrangeTexts(inCard, null, null);
    }
    /**
     * Calculates and sets the positions of the texts within the layouts.
     */
    public void arrangeTexts(boolean inCard,
                             Byte labelTextAlignment,
                             Byte valueTextAlignment) {
        // General initializations.
        boolean isSubTextEmpty = StringUtil.isBlank(this.subTextView.getText().toString());
        // All texts are read fresh on each call, and blank text counts as empty, so every branch
        // below depends on the texts set before this call.
        boolean isLabelEmpty = StringUtil.isBlank(this.labelView.getText().toString());
        boolean isValueInfoEmpty = StringUtil.isBlank(this.valueInfoTextView.getText().toString());
        boolean isSingleColumn = this.columnSizeType == 2;
        // Unlike the constructor, this one-line check also needs a single column and a label-type
        // code, and it short-circuits before the TextView cast otherwise.
        boolean fitsOneLine =
                isSingleColumn && ByteCodeRules.isLabelType(this.constraintType) &&
                        ByteCodeRules.fitsSingleLine(this.constraintType,
                                                 this.columnSizeType,
                                                 ((TextView) this.valueView).getText().toString(),
                                                 this.valueInfoTextView.getText().toString());

        // Apply alignment.
        if (labelTextAlignment != null) {
            // A null alignment leaves the container's current gravity as it is, which is how later
            // calls from setValueInfo keep the constructor's alignment.
            ViewStyleHelper.setContainerGravity(this.labelLayout, labelTextAlignment);
        }
        if (valueTextAlignment != null) {
            ViewStyleHelper.setContainerGravity(this.valueLayout, valueTextAlignment);
        }

        // General behaviour.
        if (isSingleColumn) {
            // Hide the label when it is not shown for this constraint or has no text.
            boolean displayLabel = ByteCodeRules.showsLabel(this.constraintType);
            // In a single column, labelLayout is removed when this code shows no label or when
            // label and sub-text are both blank; nothing in this method reattaches it if text
            // appears later.
            if (!displayLabel || (isLabelEmpty && isSubTextEmpty)) {
                // Label not in use, hide.
                this.labelLayout.setMinimumHeight(0);
                setLabelVisible(false);
            }
        }
        else {
            // Hide separator in cards when label and sub-text are empty.
            this.separatorView.setVisibility(inCard && isLabelEmpty && isSubTextEmpty ?
                    View.GONE : View.VISIBLE);
        }
        // Label-type codes get the full rule set below, and valueView must then be a TextView
        // because it is cast without a check. Outside a single column, the separator was hidden
        // above in a card when label and sub-text are both blank.
        if (ByteCodeRules.isLabelType(this.constraintType)) {
            TextView nativeTextView = (TextView) this.valueView;
            boolean isValueEmpty =
                    StringUtil.isBlank(nativeTextView.getText().toString());

            // The first two cases clear only the vertical bits before adding center or top,
            // keeping the horizontal alignment. For example, LEFT|TOP is 3|48 = 51, 51 & ~112 = 3,
            // and 3|16 = 19, LEFT|CENTER_VERTICAL. Cards center vertically; other items align to
            // the top.
            if (!isLabelEmpty && isSubTextEmpty) {
                // SubText is empty, use label area for full height.
                this.labelView.setGravity(inCard ?
                        (this.labelView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL :
                        (this.labelView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP);
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
            }
            else if (isLabelEmpty && !isSubTextEmpty) {
                // Label is empty, use subText area for full height.
                this.labelView.setMinimumHeight(0);
                // The same masking is applied to the sub-text when only it has text.
                this.subTextView.setGravity(inCard ?
                        (this.subTextView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL :
                        (this.subTextView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP);
                this.subTextView.setMinimumHeight(0);
            }
            else if (isSingleColumn && isLabelEmpty && isSubTextEmpty) {
                // Label not in use, hide.
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
                // This case is reached only in a single column with both texts blank; outside a
                // single column that case falls to the next branch.
                this.labelLayout.setMinimumHeight(0);
                setLabelVisible(false);
            }
            else {
                // Otherwise use both areas, aligned at top.
                this.labelView.setGravity(
                        (this.labelView.getGravity() ^ Gravity.CENTER_VERTICAL) | Gravity.TOP);
                // Both label areas are used, so both are aligned to the top: XOR flips the
                // CENTER_VERTICAL bit of the current gravity, then TOP is ORed in.
                this.subTextView.setGravity(
                        (this.subTextView.getGravity() ^ Gravity.CENTER_VERTICAL) | Gravity.TOP);
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
                this.labelLayout.setMinimumHeight(0);
            }
            // When the texts fit one line, value and value info are both hidden, whatever their
            // text.
            if (fitsOneLine) {
                // Hide non-used views to maximize space usage.
                this.valueView.setVisibility(View.GONE);
                this.valueInfoTextView.setVisibility(View.GONE);
            }
            else if (!isValueEmpty && isValueInfoEmpty) {
                // Info is empty, use value area for full height.
                nativeTextView.setVisibility(View.VISIBLE);
                // Only the value has text, so it alone is shown, with the same card or plain
                // masking as the label.
                nativeTextView.setGravity(inCard ?
                        (nativeTextView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL :
                        (nativeTextView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.TOP);
                nativeTextView.setMinimumHeight(0);
                this.valueInfoTextView.setVisibility(View.GONE);
            }
            else if (isValueEmpty && !isValueInfoEmpty) {
                // Value is empty, use info area for full height.
                this.valueInfoTextView.setVisibility(View.VISIBLE);
                nativeTextView.setVisibility(View.GONE);
                // Only the value info has text, so the value is hidden and the info takes its
                // place with the same masking.
                this.valueInfoTextView.setGravity(inCard ?
                        (this.valueInfoTextView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) |
                                Gravity.CENTER_VERTICAL :
                        (this.valueInfoTextView.getGravity() & ~Gravity.VERTICAL_GRAVITY_MASK) |
                                Gravity.TOP);
                this.valueInfoTextView.setMinimumHeight(0);
            }
            else {
                // Otherwise use both areas, aligned at top.
                nativeTextView.setMinimumHeight(0);
                this.valueInfoTextView.setMinimumHeight(0);
                nativeTextView.setVisibility(View.VISIBLE);
                this.valueInfoTextView.setVisibility(View.VISIBLE);
                // Both value texts present, or both blank, land here: both views are shown and
                // aligned to the top, so two blank texts still leave both visible.
                nativeTextView.setGravity((nativeTextView.getGravity() ^
                        Gravity.CENTER_VERTICAL) | Gravity.TOP);
                this.valueInfoTextView.setGravity(
                        (this.valueInfoTextView.getGravity() ^ Gravity.CENTER_VERTICAL) |
                                Gravity.TOP);
                this.valueLayout.setMinimumHeight(0);
            }
        }
        else {
            // For other codes, visibility is never changed here; only gravity and minimum heights
            // are.
            if (!isLabelEmpty && isSubTextEmpty) {
                // SubText is empty, use label area for full height.
                this.labelView.setGravity(
                        this.labelView.getGravity() | Gravity.CENTER_VERTICAL);
                // Outside cards and single columns, the only label text is made at least
                // UiDimens.buttonMinHeight tall; in a card or single column its minimum is 0.
                this.labelView.setMinimumHeight(
                        inCard || isSingleColumn ? 0 : UiDimens.buttonMinHeight);
                this.subTextView.setMinimumHeight(0);
            }
            else if (isLabelEmpty && !isSubTextEmpty) {
                // Label is empty, use subText area for full height.
                this.subTextView.setGravity(
                        this.labelView.getGravity() | Gravity.CENTER_VERTICAL);
                // The sub-text's new gravity is built from the label's current gravity rather than
                // its own, plus CENTER_VERTICAL.
                this.subTextView.setMinimumHeight(
                        inCard || isSingleColumn ? 0 : UiDimens.buttonMinHeight);
                this.labelView.setMinimumHeight(0);
            }
            else {
                // Otherwise use both areas.
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
                // In a card, a LabelView value also drops its minimum height when label and
                // sub-text are both present or both blank.
                if (inCard &&
                        this.valueView instanceof LabelView) {
                    this.valueView.setMinimumHeight(0);
                }
            }
            // The value info's minimum height is cleared in every non-label-type case before the
            // value rules run.
            this.valueInfoTextView.setMinimumHeight(0);
            // Unlike the label-type path, this checks instanceof first, so a value that is not a
            // TextView skips the value rules instead of failing the cast.
            if (ByteCodeRules.isLabelType(this.constraintType) &&
                    this.valueView instanceof TextView) {
                TextView nativeTextView = (TextView) this.valueView;
                boolean isValueEmpty =
                        StringUtil.isBlank(nativeTextView.getText().toString());

                // The value and value info gravities copy the label's current gravity plus
                // CENTER_VERTICAL, so they line up with the label.
                if (!isValueEmpty && isValueInfoEmpty) {
                    // Info is empty, use complete area for text and aligned at the label.
                    nativeTextView.setGravity(
                            this.labelView.getGravity() | Gravity.CENTER_VERTICAL);
                    nativeTextView.setMinimumHeight(
                            inCard || isSingleColumn ? 0 : UiDimens.buttonMinHeight);
                    this.valueInfoTextView.setMinimumHeight(0);
                }
                else if (isValueEmpty && !isValueInfoEmpty) {
                    // Value is empty, use info area for full height.
                    this.valueInfoTextView.setGravity(
                            this.labelView.getGravity() | Gravity.CENTER_VERTICAL);
                    // As with the label, the lone info text gets buttonMinHeight only outside
                    // cards and single columns.
                    this.valueInfoTextView.setMinimumHeight(
                            inCard || isSingleColumn ? 0 : UiDimens.buttonMinHeight);
                    nativeTextView.setMinimumHeight(0);
                }
                else {
                    // Otherwise use both areas.
                    nativeTextView.setMinimumHeight(0);
                    this.valueInfoTextView.setMinimumHeight(0);
                }
            }
        }
    }

    /**
     * This is the same code that is stored under the column size tag.
     */
    public byte getColumnSizeType() {
        return this.columnSizeType;
    }

    /**
     * The inner layouts and views are exposed directly; changing their children or params can
     * upset the index and parent checks in setLabelVisible.
     */
    public LinearLayout getItemsLayout() {
        return this.itemsLayout;
    }

    public LinearLayout getLabelLayout() {
        return this.labelLayout;
    }

    public ValueTextView getLabelView() {
        return this.labelView;
    }

    /**
     * Returned as View, though it is the LinearLayout that setLabelVisible resizes.
     */
    public View getSeparatorView() {
        return separatorView;
    }

    public ValueTextView getSubTextView() {
        return this.subTextView;
    }

    public ValueTextView getValueInfoTextView() {
        return this.valueInfoTextView;
    }

    public LinearLayout getValueLayout() {
        return this.valueLayout;
    }

    /**
     * Returns the same object as getValueLayout, typed as View.
     */
    public View getValueLayoutView() {
        return this.valueLayout;
    }

    /**
     * Returns the value view as passed to the constructor; label-type codes need it to be a
     * TextView.
     */
    public View getValueView() {
        return this.valueView;
    }
}
