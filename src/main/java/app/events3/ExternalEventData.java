package app.events3;

/**
 * StateMachine delivers type 0 with duplicate tracking and type 1 directly. It queues every other
 * type until event 234 drains it.
 */
public class ExternalEventData {

    // Identifier of the event source.
    private final long sourceId;

    // Identifier of the event.
    private final int eventId;

    // Event type; 0 and 1 are handled specially.
    private final byte eventType;

    // JSON payload.
    private final String json;

    /**
     * Constructor.
     *
     * @param evtSrcID The event source id.
     * @param evtID The event id.
     * @param evtType The event type.
     * @param json The JSON payload.
     */
    public ExternalEventData(long evtSrcID, int evtID, byte evtType, String json) {
        this.sourceId = evtSrcID;
        this.eventId = evtID;
        this.eventType = evtType;
        this.json = json;
    }

    /** @return the event ID  */
    public int getEventId() {
        return eventId;
    }

    /** @return the event source ID  */
    public long getSourceId() {
        return sourceId;
    }

    /** @return the JSON payload */
    public String getJson() {
        return json;
    }

    /** @return true if the event type is 1 */
    public boolean isEventTypeOne() {
        return eventType == 1;
    }

    /** @return true if the event type is 0 */
    public boolean isEventTypeZero() {
        return eventType == 0;
    }

    /** @return a description of this event */
    @Override
    public String toString() {
        // A null json prints as the text null.
        StringBuffer sb = new StringBuffer();
        sb.append("ExternalEventData[");
        sb.append("evtSrcID=").append(sourceId).append(", ");
        sb.append("evtID=").append(eventId).append(", ");
        sb.append("evtType=").append(eventType).append(", ");
        sb.append("json=").append(json);
        return sb.toString();
    }
}
