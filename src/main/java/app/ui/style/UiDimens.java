/*
 * Holds shared pixel dimensions in static fields that the constructor fills from fixed dp values.
 * Apart from flagsDefault, every field is zero until an instance is constructed, and each new
 * instance recomputes them all. MainTableView, for example, reads cellMargin for its row and cell
 * margins, so this must be constructed before such views are built.
 */
package app.ui.style;

import android.content.Context;
import app.ui.helpers.DisplayUtils;

public class UiDimens {
    public static int labelGapTiny;      // 3.toPx()
    public static int iconPaddingSmall;  // 3.toPx()
    public static int itemPaddingMedium; // 6.toPx()

    public static int shadowRadiusSmall;
    public static int shadowRadiusMedium;

    public static int itemMinHeight;
    public static int buttonPaddingVertical;

    public static int textPaddingMedium;
    public static int textPaddingTiniest;
    public static int dashLengthSmall;

    public static int dotSpacingTiny;   // 2.toPx()
    public static int dotSpacingSmall;  // 2.toPx()
    // --- dash lengths ---
    public static int dashLengthMedium;   // 6.toPx()
    public static int dashLengthLarge;     // 9.toPx()
    public static int dashLengthXLarge;    // 12.toPx()
    public static int dashLengthXXL;       // 15.toPx()
    public static int dashLengthMax;   // 18.toPx()

    // --- text padding ---
    public static int textPaddingSmall;    // 6.toPx()
    public static int textPaddingTiny;     // 3.toPx()
    // --- corner radius ---
    public static int cornerRadiusTiny;    // 2.toPx()
    public static int cornerRadiusSmall;   // 4.toPx()

    public static int sortIconSizeTiny;
    // --- tab gaps ---
    public static int tabGapSmall;   // 3.toPx()
    public static int tabGapMedium;  // 6.toPx()
    public static int dialogMaxWidth;
    public static int minLineWidth;
    public static int rowMinHeight;
    /**
     * The only field with an initializer. The constructor never changes it, so it holds its value
     * without construction.
     */
    public static int flagsDefault = 4098; // 0x1002
    public static int buttonPaddingHorizontal;
    public static int innerGapSmall;
    public static int innerGapLarge;
    public static int cellMargin;
    public static int elevationTiny;
    public static int buttonMinHeight;
    public static int iconSizeSmall;
    public static int iconSizeMedium;
    public static int iconSizeLarge;
    public static int tableWidthMax;
    public static int thumbSizeMedium;
    public static int thumbSizeSmall;
    public static int borderWidthSmall;
    public static int borderWidthMedium;
    public static int strokeInsetOuter;
    public static int strokeInsetInner;
    public static int strokeInsetStart;
    public static int strokeInsetEnd;
    public static int lineInset;

    public static int headerMinHeight;


    /**
     * Each value goes through DisplayUtils.dpToPx and an int cast, which truncates. For example, 3
     * dp at density 1.5 is 4.5, giving 4 px, while 6 dp gives 9 px.
     */
    public UiDimens(Context context) {
        // Clamped to at least 1 px: at density 0.75, 1 dp is 0.75, which truncates to 0 and is
        // raised to 1.
        minLineWidth = Math.max((int) DisplayUtils.dpToPx(1.0F), 1);
        dialogMaxWidth = (int) DisplayUtils.dpToPx(500.0F);
        rowMinHeight = (int) DisplayUtils.dpToPx(44.0F);
        labelGapTiny = (int) DisplayUtils.dpToPx(3.0F);
        iconPaddingSmall = (int) DisplayUtils.dpToPx(3.0F);
        itemPaddingMedium = (int) DisplayUtils.dpToPx(6.0F);
        // Several pairs get the same dp value, such as shadowRadiusSmall and shadowRadiusMedium at
        // 9 dp. Each field is assigned separately, so changing one leaves the other as it is.
        shadowRadiusSmall = (int) DisplayUtils.dpToPx(9.0F);
        shadowRadiusMedium = (int) DisplayUtils.dpToPx(9.0F);
        itemMinHeight = (int) DisplayUtils.dpToPx(48.0F);
        buttonPaddingVertical = (int) DisplayUtils.dpToPx(6.0F);
        buttonPaddingHorizontal = (int) DisplayUtils.dpToPx(8.0F);
        innerGapSmall = (int) DisplayUtils.dpToPx(6.0F);
        innerGapLarge = (int) DisplayUtils.dpToPx(8.0F);
        // The same 1 px floor as minLineWidth, so cells in MainTableView always keep a visible gap
        // even on low-density screens.
        cellMargin = Math.max((int) DisplayUtils.dpToPx(1.0F), 1);
        dashLengthSmall = (int) DisplayUtils.dpToPx(6.0F);
        elevationTiny = (int) DisplayUtils.dpToPx(2.0F);
        buttonMinHeight = (int) DisplayUtils.dpToPx(44.0F);
        // Small and medium icons are both 38 dp, and the large icon matches itemMinHeight and
        // headerMinHeight at 48 dp.
        iconSizeSmall = (int) DisplayUtils.dpToPx(38.0F);
        iconSizeMedium = (int) DisplayUtils.dpToPx(38.0F);
        iconSizeLarge = (int) DisplayUtils.dpToPx(48.0F);
        tableWidthMax = (int) DisplayUtils.dpToPx(96.0F);
        thumbSizeMedium = (int) DisplayUtils.dpToPx(6.0F);
        thumbSizeSmall = (int) DisplayUtils.dpToPx(6.0F);
        borderWidthSmall = (int) DisplayUtils.dpToPx(3.0F);
        borderWidthMedium = (int) DisplayUtils.dpToPx(3.0F);
        strokeInsetOuter = (int) DisplayUtils.dpToPx(3.0F);
        strokeInsetInner = (int) DisplayUtils.dpToPx(3.0F);
        strokeInsetStart = (int) DisplayUtils.dpToPx(3.0F);
        strokeInsetEnd = (int) DisplayUtils.dpToPx(3.0F);
        lineInset = (int) DisplayUtils.dpToPx(3.0F);
        dashLengthMedium = (int) DisplayUtils.dpToPx(6.0F);
        dashLengthLarge = (int) DisplayUtils.dpToPx(9.0F);
        dashLengthXLarge = (int) DisplayUtils.dpToPx(12.0F);
        dashLengthXXL = (int) DisplayUtils.dpToPx(15.0F);
        dashLengthMax = (int) DisplayUtils.dpToPx(18.0F);
        textPaddingSmall = (int) DisplayUtils.dpToPx(6.0F);
        textPaddingTiny = (int) DisplayUtils.dpToPx(3.0F);
        textPaddingMedium = (int) DisplayUtils.dpToPx(6.0F);
        textPaddingTiniest = (int) DisplayUtils.dpToPx(3.0F);
        dotSpacingTiny = (int) DisplayUtils.dpToPx(2.0F);
        dotSpacingSmall = (int) DisplayUtils.dpToPx(2.0F);
        headerMinHeight = (int) DisplayUtils.dpToPx(48.0F);
        cornerRadiusTiny = (int) DisplayUtils.dpToPx(2.0F);
        cornerRadiusSmall = (int) DisplayUtils.dpToPx(4.0F);
        // The smallest sort-icon size is 2 dp, the same as cornerRadiusTiny and the dot spacings.
        sortIconSizeTiny = (int) DisplayUtils.dpToPx(2.0F);
        tabGapSmall = (int) DisplayUtils.dpToPx(3.0F);
        tabGapMedium = (int) DisplayUtils.dpToPx(6.0F);

    }
}
