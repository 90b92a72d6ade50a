package screen;

import app.events2.ClickData;
import app.events2.FocusChangeData;
import app.events2.ScreenValueChangeData;
import app.events2.StateChangeData;
import app.events2.TextValueData;

/**
 * Screen functionality extension providing callbacks for user triggered events.
 *
 */
public interface ScreenHandler extends Refreshable {

    /**
     * Receives text value data for a request; implementers also supply refresh() through
     * Refreshable.
     */
    public abstract void onRequest(TextValueData data);

    /**
     * @param data       result data
     * @param resultCode result code
     */
    public abstract void onResult(Object data, int resultCode);

    /**
     * One callback per kind of user-triggered event data.
     */
    public abstract void onAction(ScreenValueChangeData data);

    public abstract void onStateChanged(StateChangeData data);

    public abstract void onUpdate(ClickData data);

    public abstract void onSubmit(FocusChangeData data);
}
