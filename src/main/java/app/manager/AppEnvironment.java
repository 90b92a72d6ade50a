package app.manager;

import app.customization.CustomizationManager;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.events3.StartupHooks;
import app.menu.model.ListManager;
import app.store4.CachedRecordStore;
import app.text2.TextCodec;
import services.ServiceLocator;

/**
 * The controller states' view of the running application (ManagerFactory).
 */
public interface AppEnvironment {

    EventOptions getConfig();

    ServiceLocator getPlatform();

    AppSettings getOptionStore();

    ListManager getSynevelManager();

    CustomizationManager getCustomizationManager();

    TextCodec getResourceProvider();

    ErrorLog getErrorLog();

    StartupHooks getStartupHooks();

    CachedRecordStore getDataAccess();

    byte[] getKey(int index);

    void setKey(int index, String password);

    boolean hasSession();

    long getSessionTimeRemaining();

    long getLogoutTime();

    boolean isLogoutTimerRunning();

    void triggerLogout();

    void logout();
}
