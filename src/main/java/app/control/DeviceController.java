package app.control;

import app.bluetooth.callback.ConnectionListener;
import app.bluetooth.callback.ReadCallback;
import app.bluetooth.callback.ShutdownCallback;

/**
 * One implementation receives connection, shutdown and read callbacks and also takes every control
 * setter below.
 */
public interface DeviceController extends ConnectionListener, ShutdownCallback, ReadCallback {
    void setLevel(int level);

    void setRange(int start, int end);

    void start();

    void stop();

    void reset();

    void setMode(int mode);

    void setState(int state);

    void refresh();

    void setPosition(int x, int y);

    void select(int index);

    void setStatus(int status);

    void setValue(int value);

    void setValues(int first, int second);

    void clear();

    void setType(int type);

    void setItems(String[] items);
}
