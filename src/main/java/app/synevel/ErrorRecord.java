/*
 * Records one error: when it happened, a code, message, class name, severity, module and document
 * ids, and up to 16 information and 16 event trace lines. Trace lines are appended with
 * addInformation and addEvent until each counter reaches 16, after which further lines are dropped
 * without notice. Records sort by time through Sortable, isSameAs tests whether two records
 * describe the same error regardless of time, and writeTo streams every field between two marker
 * bytes.
 */
package app.synevel;

import app.index.Sortable;
import app.logging.Serializer;
import app.util.StringUtil;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class ErrorRecord implements Sortable
{
    protected long time;

    protected short code = 0;

    protected String message = "";

    protected String className = "";

    /**
     * Sixteen slots by default; infoCount tells how many are filled, starting at slot 0.
     */
    protected String[] informationTrace = new String[16];

    protected String[] eventTrace = new String[16];

    /**
     * Next free slot in informationTrace and the number of lines stored; addInformation never
     * raises it past 16.
     */
    protected int infoCount = 0;

    protected int eventCount = 0;

    protected byte severity = 0;

    protected int moduleId = 0;

    protected long moduleDataId = 0;

    protected long documentId = 0;

    public ErrorRecord()
    {
    }

    public void addInformation(String info)
    {

        // At 16 stored lines the call does nothing, so the first 16 lines are kept and, for
        // example, the seventeenth is discarded.
        if (infoCount < 16)
        {
            this.informationTrace[infoCount++] = info;
        }
    }

    public void addEvent(String info)
    {
        if (this.eventCount < 16)
        {
            this.eventTrace[eventCount++] = info;
        }
    }

    /**
     * Copies the trace contents into the arrays this record already holds rather than taking src's
     * array references; System.arraycopy needs every array involved to have at least 16 slots,
     * which the default initializers give.
     */
    public void copyFrom(ErrorRecord src)
    {
        this.time = src.time;
        this.code = src.code;
        this.message = src.message;
        this.className = src.className;
        this.infoCount = src.infoCount;
        this.eventCount = src.eventCount;
        this.severity = src.severity;
        this.moduleId = src.moduleId;
        this.moduleDataId = src.moduleDataId;
        this.documentId = src.documentId;
        System.arraycopy(src.informationTrace, 0, this.informationTrace, 0, 16);
        System.arraycopy(src.eventTrace, 0, this.eventTrace, 0, 16);
    }

    /**
     * Orders by time ascending; equal times and null or non-ErrorRecord arguments give 0.
     * Comparing the longs directly avoids the overflow that casting their difference to int could
     * cause.
     */
    @Override
    public int compareTo(Object target)
    {
        if (target != null && target instanceof ErrorRecord)
        {
            ErrorRecord er = (ErrorRecord) target;
            if (this.getTime() > er.getTime())
            {
                return 1;
            }
            else if (this.getTime() < er.getTime())
            {
                return -1;
            }
        }
        return 0;
    }
    
    public long getDocumentId()
    {
        return documentId;
    }

    public short getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    public long getTime()
    {
        return time;
    }

    public long getModuleDataId()
    {
        return moduleDataId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public byte getSeverity()
    {
        return severity;
    }
    
    
    /**
     * Ignores time, class name and both traces, so the same error recorded at different moments
     * counts as the same.
     */
    public boolean isSameAs(ErrorRecord comp)
    {
        return   
            this.getCode() == comp.getCode() &&
            StringUtil.equalsNullSafe(this.getMessage(), comp.getMessage()) && 
            this.getSeverity() == comp.getSeverity() &&
            this.getModuleId() == comp.getModuleId() &&
            this.getModuleDataId() == comp.getModuleDataId() &&
            this.getDocumentId() == comp.getDocumentId();
    }

    public void setDocumentId(long documentId)
    {
        this.documentId = documentId;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public void setCode(short code)
    {
        this.code = code;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setModuleDataId(long moduleDataId)
    {
        this.moduleDataId = moduleDataId;
    }

    public void setModuleId(int moduleId)
    {
        this.moduleId = moduleId;
    }

    public void setSeverity(byte severity)
    {
        this.severity = severity;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    /**
     * The field order between the leading and trailing marker bytes defines the stream layout. All
     * 16 slots of each trace are written whatever the counters say, and the counters themselves
     * are not written.
     */
    public void writeTo(DataOutput out) throws IOException
    {
        Serializer.writeUnsignedByte(20, out);
        Serializer.writeVarLong(time, out);
        Serializer.writeShort(code, out);
        Serializer.writeString(message, out);
        Serializer.writeString(className, out);
        Serializer.writeTypeTag(severity, out);
        Serializer.writeVarInt(moduleId, out);
        Serializer.writeVarLong(moduleDataId, out);
        Serializer.writeVarLong(documentId, out);
        for (int i = 0; i < 16; i++)
        {
            Serializer.writeString(informationTrace[i], out);
        }
        for (int i = 0; i < 16; i++)
        {
            Serializer.writeString(eventTrace[i], out);
        }
        Serializer.writeUnsignedByte(21, out);
    }

    /**
     * File separators in the message are turned into '/' so the text reads the same on each
     * platform; unfilled trace slots print as null.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("errorRecord=");
        buf.append('[');

        buf.append(' ');
        buf.append("TIME");
        buf.append('=');
        buf.append(time);
        buf.append(';');


        buf.append(' ');
        buf.append("CODE");
        buf.append('=');
        buf.append(code);
        buf.append(';');

        buf.append(' ');
        buf.append("EMSG");
        buf.append('=');
        buf.append(this.message == null ? null : this.message.replace(File.separatorChar, '/'));
        buf.append(';');

        buf.append(' ');
        buf.append("ECLS");
        buf.append('=');
        buf.append(this.className);
        buf.append(';');

        buf.append(' ');
        buf.append("SEVE");
        buf.append('=');
        buf.append(this.severity);
        buf.append(';');

        buf.append(' ');
        buf.append("MUID");
        buf.append('=');
        buf.append(this.moduleId);
        buf.append(';');

        buf.append(' ');
        buf.append("MDID");
        buf.append('=');
        buf.append(this.moduleDataId);
        buf.append(';');

        buf.append(' ');
        buf.append("DOCID");
        buf.append('=');
        buf.append(this.documentId);
        buf.append(';');

        buf.append(' ');
        buf.append("ETRC");
        buf.append('=');
        buf.append('{');
        buf.append(eventTrace[0]);
        for (int i = 1; i < eventTrace.length; i++)
        {
            buf.append(';');
            buf.append(eventTrace[i]);
        }
        buf.append('}');
        buf.append(';');

        buf.append(' ');
        buf.append("ITRC");
        buf.append('=');
        buf.append('{');
        buf.append(informationTrace[0]);
        for (int i = 1; i < informationTrace.length; i++)
        {
            buf.append(';');
            buf.append(informationTrace[i]);
        }
        buf.append('}');
        buf.append(';');


        buf.append(']');

        return buf.toString();
    }

      /**
       * Keeps both trace arrays by reference, so later changes the caller makes to them show in
       * this record; the counters are taken as given and not checked against the arrays.
       */
      public ErrorRecord(long time, short code, String message, String className, String[] informationTrace, String[] eventTrace, int infoCount, int eventCount, byte severity, int moduleId, long moduleDataId, long documentId)
    {
        super();
        this.time = time;
        this.code = code;
        this.message = message;
        this.className = className;
        this.informationTrace = informationTrace;
        this.eventTrace = eventTrace;
        this.infoCount = infoCount;
        this.eventCount = eventCount;
        this.severity = severity;
        this.moduleId = moduleId;
        this.moduleDataId = moduleDataId;
        this.documentId = documentId;
    }

    public ErrorRecord(app.model.ErrorRecord source)
    {
        // Maps the model's inner trace to the information trace, its error trace to the event
        // trace, depth to infoCount, line number to eventCount, method id to moduleDataId and doc
        // id to documentId.
        this(source.getTime(), source.getCode(), source.getMessage(), source.getErrorClass(), source.getInnerTrace(), source.getErrorTrace(), source.getDepth(), source.getLineNumber(), source.getSeverity(), source.getModuleId(), source.getMethodId(), source.getDocId());
    }
}
