package delegates;

import app.customization.CustomizationManager;
import app.layout.Slice;
import app.manager.AppSettings;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.Theme;

/**
 * Implements Theme by forwarding every getter. Provider and metrics come from the customization
 * manager and all other values from the settings. Nothing is cached, so each call reads the
 * current value.
 */
public class ViewDelegate implements Theme {

    /** Manager for customization fields. */
    protected CustomizationManager source;

    /** Settings backing the delegate. */
    protected AppSettings state;

    /**
     * Creates a delegate for the given settings.
     *
     * @param managerDef customization manager providing fields
     * @param settingsRes settings handle to wrap
     */
    public ViewDelegate(CustomizationManager managerDef, AppSettings settingsRes) {
        // Both references are stored as given without a null check. A null argument only fails,
        // with a NullPointerException, when a getter that uses it is called.
        source = managerDef;
        state = settingsRes;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isFlagged() {
        return state.commandBack();
    }

    /** {@inheritDoc} */
    @Override
    public Color2 getBrushG3() {
        return state.headerTextPaddingStyle();
    }

    /** {@inheritDoc} */
    @Override
    public Provider getProviderJ4() {
        return source.getUpdater();
    }

    /** {@inheritDoc} */
    @Override
    public Color2 getBrushJ7() {
        return state.headerSeparatorLineweight();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabledL5() {
        return state.okTextFontStyle();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabledY4() {
        return state.syncCounterUploadsOptionVisible();
    }

    /** {@inheritDoc} */
    @Override
    public Color2 getBrushF4() {
        return state.captureMarkerTarget();
    }

    /** {@inheritDoc} */
    @Override
    public Color2 getBrushF5() {
        return state.syncCounterInitialized();
    }

    /** {@inheritDoc} */
    @Override
    public Slice getBorderH4() {
        return state.lastSyncStartTime();
    }

    /** {@inheritDoc} */
    @Override
    public Metrics getMetricsK4() {
        return source.getSettings();
    }

    /** {@inheritDoc} */
    @Override
    public Slice getBorderW5() {
        return state.lastSyncTime();
    }

}
