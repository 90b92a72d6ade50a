/*
 * Pairs a hot key string with an arbitrary event payload, both fixed at construction in final
 * fields; toString prints both values.
 */
package event;

public class HotkeyEventData {

    private final String hotKey;
    private final Object eventData;

    public HotkeyEventData(String hotKey, Object eventData) {
	this.hotKey = hotKey;
	this.eventData = eventData;
    }

    public Object getEventData() {
	return eventData;
    }

    public String getHotKey() {
	return hotKey;
    }

    @Override
    public String toString() {
	return "HotkeyEventData [hotKey=" + hotKey + ", eventData=" + eventData + "]";
    }

}
