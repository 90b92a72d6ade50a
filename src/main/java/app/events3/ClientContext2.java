package app.events3;

import app.events2.ChangeTracker;
import app.form4.AnswerSet;
import app.form4.FormElement;
import app.menu.model.ItemDescriptor;
import app.model2.Theme;
import event.EventInfo;

/**
 * StartupDelegate's client. It receives startup progress through logEvent.
 */
public interface ClientContext2  {


    ControllerEvent getSession();

    void reset();

    boolean isOnline();

    void connect();

    void showMessage(String detail, Theme query);

    void cancelNotification(int notificationId);

    void dispatchRequest(ChangeTracker tracker, ResultCallback2 target);

    byte getStatus();

    void submit(ItemDescriptor document);

    AnswerSet execute(FormElement category);

    void disconnect();

    void notifyUser(Object file, String action, String detail, boolean context, String title, Theme request);

    void flush();

    void pause();

    void resume();

    void scheduleTask(int domainid, int version, EventInfo query, EventSink handler);

    void refresh();
    
    /**
     * During startup, level is a percentage from 10 to 100, or 99 on failure, and message names
     * the step.
     */
    void logEvent(int level, String message);
}
