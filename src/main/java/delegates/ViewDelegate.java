/*
 * Adapts a settings object and a customization manager to the Theme interface by passing every
 * Theme getter straight through to one of the two held references. Provider and metrics come from
 * the customization manager, and every flag, brush and slice comes from the settings. Nothing is
 * cached, so each call returns what the held object gives at that moment.
 */
package delegates;

import app.customization.CustomizationManager;
import app.layout.Slice;
import app.manager.AppSettings;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.Theme;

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
        // There is no null check here, so a null argument only shows up later as a
        // NullPointerException from a getter that uses it.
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
    public Color2 getTextBrush() {
        return state.headerTextPaddingStyle();
    }

    /** {@inheritDoc} */
    @Override
    public Provider getProvider() {
        // Only this getter and getMetrics read the customization manager instead of the settings.
        return source.getUpdater();
    }

    /** {@inheritDoc} */
    @Override
    public Color2 getListBrush() {
        return state.headerSeparatorLineweight();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isButtonTextUppercase() {
        return state.isOkTextUppercase();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isScrollBarEnabled() {
        return state.isScrollbarPersistent();
    }

    /** {@inheritDoc} */
    @Override
    public Color2 getTitleBrush() {
        return state.captureMarkerTarget();
    }

    /** {@inheritDoc} */
    @Override
    public Color2 getBrush() {
        return state.syncCounterInitialized();
    }

    /** {@inheritDoc} */
    @Override
    public Slice getOkButtonSlice() {
        // The OK and Cancel button slices come from separate settings accessors.
        return state.lastSyncStartTime();
    }

    /** {@inheritDoc} */
    @Override
    public Metrics getMetrics() {
        return source.getSettings();
    }

    /** {@inheritDoc} */
    @Override
    public Slice getCancelButtonSlice() {
        return state.lastSyncTime();
    }

}
