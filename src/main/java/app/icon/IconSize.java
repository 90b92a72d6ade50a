/*
 * Holds named icon base sizes, each with six scaled sizes computed once when it is built, plus
 * static lookup tables. The tables map names or image file names to two-element short arrays. All
 * static members are filled in textual order during class initialization. So the scale factors
 * must exist before the size constants, and the constants before the map that indexes them by
 * name.
 */
package app.icon;

import java.util.HashMap;
import java.util.Map;

public class IconSize {
    private final String name;
    private final short baseSize;
    /**
     * Static initializers run in textual order, so these factors must stay above the size
     * constants. Moved below them, every factor would still be 0f when the constructors run, and
     * every scaled size would be 0. Changing a factor later does not affect instances already
     * built, because their sizes are stored in final fields.
     */
    private static float scaleHalf = 0.5f;
    public final short halfSize;
    private static float scaleOne = 1f;
    public final short size1x;
    private static float scaleOneHalf = 1.5f;
    public final short size1_5x;
    private static float scaleTwo = 2f;
    public final short size2x;
    private static float scaleThree = 3f;
    public final short size3x;
    private static float scaleFour = 4f;
    public final short size4x;

    //CMP::<<<
    public static IconSize sizeR0 = new IconSize("R0", (short) 48);
    /**
     * Each constant is built once at class initialization. For example, R6 with base 35 gets
     * halfSize 17 (17.5 truncated), size1x 35, size1_5x 52 and size4x 140.
     */
    public static IconSize sizeR1 = new IconSize("R1", (short) 32);
    public static IconSize sizeR2 = new IconSize("R2", (short) 20);
    public static IconSize sizeR3 = new IconSize("R3", (short) 80);
    public static IconSize sizeR4 = new IconSize("R4", (short) 240);
    public static IconSize sizeR5 = new IconSize("R5", (short) 24);
    public static IconSize sizeR6 = new IconSize("R6", (short) 35);
    //CMP::>>>

    //CMP::<<<
    public static final short[][] defaultSizes = {
            {480, 800}
    };
    //CMP::>>>

    //CMP::<<<
    public static final HashMap byName = new HashMap() {
        {
            // These puts read getName() from the constants, so this map must stay below them; a
            // constant that is still null here would throw a NullPointerException. Keys are
            // compared exactly, and a repeated name keeps only the later entry.
            this.put(sizeR0.getName(), sizeR0);
            this.put(sizeR1.getName(), sizeR1);
            this.put(sizeR2.getName(), sizeR2);
            this.put(sizeR3.getName(), sizeR3);
            this.put(sizeR4.getName(), sizeR4);
            this.put(sizeR5.getName(), sizeR5);
            this.put(sizeR6.getName(), sizeR6);
        }
    };
    //CMP::>>>


    //CMP::<<<
    public static final Map splashSizes = new HashMap() {
        {
            // Keys are exact file names mapped to a two-element short array, filled by an instance
            // initializer of an anonymous HashMap subclass.
            this.put("splash.png", new short[]{480, 800});
        }
    };
    //CMP::>>>

    //CMP::<<<
    public static final Map desktopImageSizes = new HashMap() {
        {
            // Lookups use exact, case-sensitive file names; a missing name yields null from the
            // map.
            this.put("app_icon.ico", new short[]{64, 64});
            this.put("app_icon_mac.png", new short[]{1024, 1024});
            this.put("msi_background.bmp", new short[]{493, 312});
            this.put("msi_header.bmp", new short[]{493, 58});
            this.put("splash.bmp", new short[]{800, 600});
            this.put("uninstall_icon.ico", new short[]{64, 64});

            this.put("case_insensitive.png", new short[]{30, 30});
            this.put("case_sensitive.png", new short[]{30, 30});
            this.put("height48.png", new short[]{30, 30});
            this.put("searchmode_contains.png", new short[]{30, 30});
            this.put("searchmode_endswith.png", new short[]{30, 30});
            this.put("searchmode_equals.png", new short[]{30, 30});
            this.put("searchmode_startswith.png", new short[]{30, 30});
            this.put("spacer.png", new short[]{30, 30});
            this.put("spacermode_all.png", new short[]{30, 30});
            this.put("spacermode_categories.png", new short[]{30, 30});
            this.put("spacermode_depending.png", new short[]{30, 30});
            this.put("spacermode_none.png", new short[]{30, 30});
        }
    };
    //CMP::>>>

    //CMP::<<<
    public static final Map appleImageSizes = new HashMap() {
        {
            this.put("appicon-29.png", new short[]{29, 29});
            this.put("appicon-29@2x.png", new short[]{58, 58});
            this.put("appicon-29@3x.png", new short[]{87, 87});
            this.put("appicon-40.png", new short[]{40, 40});
            this.put("appicon-40@2x.png", new short[]{80, 80});
            this.put("appicon-40@3x.png", new short[]{120, 120});
            this.put("appicon-50.png", new short[]{50, 50});
            this.put("appicon-50@2x.png", new short[]{100, 100});
            this.put("appicon-57.png", new short[]{57, 57});
            this.put("appicon-57@2x.png", new short[]{114, 114});
            this.put("appicon-60@2x.png", new short[]{120, 120});
            this.put("appicon-60@3x.png", new short[]{180, 180});
            this.put("appicon-72.png", new short[]{72, 72});
            this.put("appicon-72@2x.png", new short[]{144, 144});
            this.put("appicon-76.png", new short[]{76, 76});
            this.put("appicon-76@2x.png", new short[]{152, 152});
            this.put("appicon-83-5@2x.png", new short[]{167, 167});

            this.put("appStore-icon.png", new short[]{1024, 1024});

            this.put("launch-background.png", new short[]{32, 32});
            this.put("launch-img.png", new short[]{320, 460});
            this.put("launch-img@2x.png", new short[]{640, 960});
            this.put("launch-img-568h@2x.png", new short[]{640, 1136});
            this.put("launch-img-667h-Landscape.png", new short[]{750, 1334});
            this.put("launch-img-667h-Portrait.png", new short[]{750, 1334});
            this.put("launch-img-736h-Landscape.png", new short[]{1242, 2208});
            this.put("launch-img-736h-Portrait.png", new short[]{1242, 2208});
            // The order within each pair is kept as written: these two iOS9 Landscape entries put
            // the larger value first, unlike the 667h and 736h Landscape entries above.
            this.put("launch-img-iOS9-667h-Landscape.png", new short[]{1334, 750});
            this.put("launch-img-iOS9-736h-Landscape.png", new short[]{2208, 1242});
            this.put("launch-img-Landscape~ipad.png", new short[]{1024, 748});
            this.put("launch-img-Landscape~ipad@2x.png", new short[]{2048, 1496});
            this.put("launch-img-Portrait~ipad.png", new short[]{748, 1004});
            this.put("launch-img-Portrait~ipad@2x.png", new short[]{1536, 2008});
            this.put("launch-logo.png", new short[]{163, 163});
            this.put("launch-logo@2x.png", new short[]{326, 326});
            this.put("launch-logo@3x.png", new short[]{489, 489});
        }
    };
    //CMP::>>>

    public IconSize(String name, short baseSize) {
        // Base size is assigned before the scale calls below, because scale reads it.
        this.name = name;
        this.baseSize = baseSize;
        this.halfSize = scale(scaleHalf);
        this.size1x = scale(scaleOne);
        this.size1_5x = scale(scaleOneHalf);
        this.size2x = scale(scaleTwo);
        this.size3x = scale(scaleThree);
        this.size4x = scale(scaleFour);
    }

    public String getName() {
        return this.name;
    }

    public short scale(float factor) {
        // The product is computed in float and then narrowed, which drops the fraction (base 35
        // with factor 1.5 gives 52.5, stored as 52). Products above 32767 wrap when narrowed to
        // short, for example base 10000 times 4 gives -25536.
        return (short) ((float) this.baseSize * factor);
    }
}
