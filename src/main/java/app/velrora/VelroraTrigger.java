/*
 * Holds the type, trigger value, target, scale and id that VelroraScreen parses for one answer,
 * all fixed in the constructor.
 */
package app.velrora;

/**
 * Immutable description of one trigger accepted by VelroraScreen. The type byte decides which of
 * isImage, isText and isVideo holds, and at most one of them can.
 */
public class VelroraTrigger
{
    private final byte type;

    private final int id;

    private final double scale;

    private final String triggerValue;

    private final String target;

    /**
     * Takes trigger before target, matching the order VelroraScreen passes them.
     */
    public VelroraTrigger(byte type, String trigger, String target, double scale, int id)
    {
        this.triggerValue = trigger;
        this.type = type;
        this.target = target;
        this.scale = scale;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getTarget()
    {
        return target;
    }

    public double getScale()
    {
        return scale;
    }

    public String getTriggerValue()
    {
        return triggerValue;
    }

    public boolean isImage()
    {
        return type == 55;
    }

    public boolean isText()
    {
        return type == 56;
    }

    public boolean isVideo()
    {
        return type == 57;
    }

    /**
     * Image and text share one if/else chain and video is tested on its own, but since type is a
     * single value only one branch can match; e.g. type 57, trigger t, target m.mp4, scale 1.0 and
     * id 3 give "Trigger: t | Video: m.mp4, scale=1.0, id=3". Other types print only the trigger
     * part.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Trigger: " + getTriggerValue());
        if (isImage())
        {
            buf.append(" | Image: " + getTarget() + ", scale=" + getScale() + ", id=" + getId());
        }
        else if (isText())
        {
            buf.append(" | Text: " + getTarget() + ", scale=" + getScale() + ", id=" + getId());
        }
        if (isVideo())
        {
            buf.append(" | Video: " + getTarget() + ", scale=" + getScale() + ", id=" + getId());
        }
        return buf.toString();
    }
}
