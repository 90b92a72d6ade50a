/*
 * Holds a session's id, label, start and end times and an active flag; the copy constructor
 * carries id and label over from an existing record while taking new times and a new flag.
 */
package app.synevel;

import app.logging.Serializer;
import java.io.DataOutput;
import java.io.IOException;

public class SessionRecord
{
    protected long sessionId;

    protected String label;

    protected long startTime;

    protected long endTime;

    protected boolean active;

    public SessionRecord(long sessionId, String label, long startTime, long endTime, boolean active)
    {
        super();
        this.sessionId = sessionId;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public String getLabel()
    {
        return label;
    }

    public long getSessionId()
    {
        return sessionId;
    }

    /**
     * Writes id, label, start and end in that order; the active flag is not part of the output.
     */
    public void writeTo(DataOutput out) throws IOException
    {
        Serializer.writeVarLong(sessionId, out);
        Serializer.writeString(label, out);
        Serializer.writeVarLong(startTime, out);
        Serializer.writeVarLong(endTime, out);
    }

    /**
     * Takes id and label from src and replaces its times and active flag with the given ones.
     */
    public SessionRecord(SessionRecord src, long startTime, long endTime, boolean active)
    {
        super();
        this.sessionId = src.sessionId;
        this.label = src.label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.active = active;
    }
}
