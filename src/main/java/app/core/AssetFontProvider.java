/*
 * Lists the font files shipped under the assets fonts folder and, on request, installs one as the
 * default typeface, both in FontSizes.iconTypeface and, through a Calligraphy interceptor
 * registered with ViewPump, for inflated views.
 */
package app.core;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.zenlaro.client.android.app.demo.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.ArrayList;
import java.util.List;

import app.events.TextListener;
import app.ui.style.FontSizes;
import io.github.inflationx.viewpump.ViewPump;

public class AssetFontProvider implements TextListener {

    private final String fontDirectory = "fonts";
    private String[] fontPaths;
    private String[] fontNames;
    private final AssetManager assets;

    public AssetFontProvider(AssetManager assetManager) {
        assets = assetManager;
        try {
            // fontPaths and fontNames are parallel: index 0 of each is SystemFont, followed by
            // every asset file whose name has a dot after its first character, for example
            // Roboto.ttf gives path Roboto.ttf and name Roboto; if listing fails, both arrays stay
            // null.
            String[] files = assets.list(fontDirectory);
            List<String> supportedFiles = new ArrayList<>();
            supportedFiles.add("SystemFont");
            List<String> supportedFileNames = new ArrayList<>();
            supportedFileNames.add("SystemFont");
            for (String f : files) {
                int posDot = f.indexOf(".");
                if (posDot > 0) {
                    supportedFiles.add(f);
                    supportedFileNames.add(f.substring(0, posDot));
                }
            }
            fontPaths = supportedFiles.toArray(new String[0]);
            fontNames = supportedFileNames.toArray(new String[0]);
        } catch (Exception ex) {
        }
    }

    @Override
    public void applyFont(String fontName) {
        try {
            boolean targetFontFound = false;
            for (int i = 0; i < fontPaths.length; i++) {
                // Matches case-insensitively by prefix of the file name and takes the first hit,
                // so an empty name matches the SystemFont entry at index 0; a null array or name
                // throws into the catch, leaving iconTypeface null.
                if (fontPaths[i].toLowerCase().startsWith(fontName.toLowerCase())) {
                    targetFontFound = true;
                    String target = fontDirectory + "/" + fontPaths[i];
                    FontSizes.iconTypeface = Typeface.createFromAsset(assets, target);
                    CalligraphyConfig config = new CalligraphyConfig.Builder().setDefaultFontPath(target).setFontAttrId(R.attr.fontPath).build();
                    ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(config)).build());
                    return;
                }
            }
            if (!targetFontFound) {
                FontSizes.iconTypeface = null;
            }
        } catch (Exception ex) {
            FontSizes.iconTypeface = null;
        }
    }

    @Override
    public String[] getFontNames() {
        return fontNames;
    }

}
