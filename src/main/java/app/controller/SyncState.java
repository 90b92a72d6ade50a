/*
 * Startup step that checks the device token, sync start index and sync URL kept in the platform
 * record store, then picks the next step. advance compares each stored value with the current one
 * and writes back what changed. It then decides whether to wrap fallback in a ControllerStateSync
 * and then in a MenuOptionsController. Any failure inside advance is rethrown as ProtocolException
 * 500. Events are ignored.
 */
package app.controller;

import app.events2.ChangeTracker;
import app.events3.ControllerEvent;
import app.events3.EventOptions;
import app.events3.Step2;
import app.manager.ManagerFactory;
import app.manager.AppSettings;
import app.error.ProtocolException;
import transfer.TransferRequest;
import app.util.StringUtil;
import event.EventInfo;
import services.ServiceLocator;
import app.store4.CachedRecordStore;

public class SyncState implements Step2 {

    private final ManagerFactory context;
    private final AppSettings settings;
    private final Step2 fallback;
    private final EventOptions preferences;
    private final ServiceLocator session;

    public SyncState(ManagerFactory context, Step2 fallback) {
        this.context = context;
        this.settings = context.getOptionStore();
        this.fallback = fallback;
        this.preferences = context.getConfig();
        preferences.getClient();
        this.session = context.getPlatform();
    }

    @Override
    public Boolean getAcknowledged() {
        return Boolean.TRUE;
    }

    @Override
    public Step2 advance() {
        try {
            CachedRecordStore preferenceStore = session.getRecordStore();

            boolean preferencesChanged = false;
            // Masking with Integer.MAX_VALUE clears the sign bit, so the token is never negative:
            // a hash of -1 becomes 2147483647.
            int currentToken = session.getDeviceInfo().getDeviceHash() & Integer.MAX_VALUE;
            // Long.MAX_VALUE is the default for a missing record 1, so a store without it always
            // counts as changed; a stored value is compared after narrowing to int.
            long tokenFromStore = preferenceStore.getLong(1, Long.MAX_VALUE);
            if (tokenFromStore == Long.MAX_VALUE || currentToken != (int) tokenFromStore) {
                preferenceStore.setLong(1, currentToken);
                preferencesChanged = true;
            }

            // A missing record 2 resets the start index and also marks the preferences as changed.
            long startIndex = preferenceStore.getLong(2, Long.MAX_VALUE);
            if (startIndex == Long.MAX_VALUE) {
                this.settings.resetStartIndex();
                preferencesChanged = true;
            }

            String previousUrl = preferenceStore.getString(278, null);
            String currentUrl = context.getStartupHooks().lookupValue("SyncURL", "").trim();
            // When no URL was stored before, the new one is saved silently; only a change from an
            // earlier URL is logged, and in both cases the current URL is stored.
            if (!StringUtil.equalsNullSafe(previousUrl, currentUrl)) {
                if (previousUrl != null) {
                    context.getErrorLog().handleException(new ProtocolException((short) 706,
                            "Sync URL has changed from '" + previousUrl + "' to '" + currentUrl + "'",
                            (byte) 2));
                }
                preferenceStore.setString(278, currentUrl);
            }

            Step2 destination = this.fallback;
            // Batched configuration asks for a sync even when nothing changed.
            boolean sync = preferences.isBatched();

            if (preferencesChanged) {
                TransferRequest ticket = this.session.getRingerState().getStorage();
                if (ticket != null) {
                    this.settings.setOptionSet(ticket);
                }
                // After a change, a sync counter of zero or less also asks for a sync.
                if (this.settings.getSyncCounter() <= 0L) {
                    sync = true;
                }
            }

            if (sync) {
                // The current destination fills all three step arguments.
                destination = new ControllerStateSync(this.context, destination, destination, destination, (byte) 17, null, -1, -1, false);
            }

            if (StringUtil.isBlank(this.settings.getLanguage())) {
                // Setting en before wrapping means a later run finds a language and skips the
                // options step. When both apply, the options controller wraps the sync step and
                // becomes the outermost destination.
                this.settings.setLanguage("en");
                destination = new MenuOptionsController(this.context, destination, new byte[]{(byte) 18});
            }

            return destination;

        } catch (Exception e) {
            // Checked and unchecked failures alike become ProtocolException 500, which carries the
            // platform session.
            throw new ProtocolException((short) 500, this.session, e);
        }
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.TRUE;
    }

    @Override
    public Integer[] getLevels() {
        return null;
    }

    @Override
    public ChangeTracker getPendingAction() {
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public Step2 transition(int eventCode, ControllerEvent event) {
        return this;
    }

    @Override
    public final boolean isRetryable() {
        return false;
    }

    @Override
    public final boolean needsReset() {
        return false;
    }

    @Override
    public final int getResultCode() {
        return 0;
    }

    @Override
    public final void release() {
    }

    @Override
    public final EventInfo getPayload() {
        return null;
    }

    public final String toString() {
        return "ControllerStateCS";
    }
}
