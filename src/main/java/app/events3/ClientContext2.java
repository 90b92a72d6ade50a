/*
 * Declares the client-side operations that startup code calls on its host: connection control,
 * messages and notifications, request dispatch, item and form handling, task scheduling and event
 * logging. StartupDelegate calls only logEvent itself, for its progress reports, and passes the
 * object on to the migration runner, the StateMachine and the ManagerFactory.
 */
package app.events3;

import app.events2.ChangeTracker;
import app.form4.AnswerSet;
import app.form4.FormElement;
import app.menu.model.ItemDescriptor;
import app.model2.Theme;
import event.EventInfo;

public interface ClientContext2  {


    ControllerEvent getSession();

    void reset();

    boolean isOnline();

    void connect();

    void showMessage(String text, Theme theme);

    void cancelNotification(int notificationId);

    void dispatchRequest(ChangeTracker tracker, ResultCallback2 target);

    byte getStatus();

    void submit(ItemDescriptor item);

    AnswerSet execute(FormElement question);

    void disconnect();

    void notifyUser(Object image, String title, String message, boolean cancelable, String buttonText, Theme theme);

    void flush();

    void pause();

    void resume();

    void scheduleTask(int screenId, int level, EventInfo content, EventSink handler);

    void refresh();
    
    void logEvent(int level, String message);
}
