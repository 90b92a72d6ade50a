package app.events3;

/**
 * Holds a level between 0 and 4, or -1 when no valid level is set.
 */
public class StatusLevel
{
    public StatusLevel()
    {
        this.level=-1;
    }

    public StatusLevel(byte level)
    {
        if (isValidLevel(level)==false) this.level=-1;
        else this.level=level;
    }

    public byte getLevel()
    {
        return level;
    }

    /**
     * Unlike the byte constructor, setLevel stores any value unchecked, so getLevel may return
     * values outside -1 to 4.
     */
    public void setLevel(byte level)
    {
        this.level=level;
    }

    public static boolean isValidLevel(byte level)
    {
        if (level>=0 && level<=4) return true;
        else return false;
    }

    private byte level;
}
