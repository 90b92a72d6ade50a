/*
 * Declares analytics calls for sessions, parameters, events, pages and dispatch.
 */
package callbacks2;

import java.util.Hashtable;

public interface AnalyticsTracker {

    void startSession();

    void recordParams(Hashtable params, long id);

    void trackEvent(String event, long time);

    void endSession();

    void trackPage(String s, Hashtable table);

    void dispatch();
}
