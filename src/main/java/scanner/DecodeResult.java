package scanner;

/**
 * Holds one decoded symbol with its raw bytes, region and the optional extra values from infoProp.
 */
public class DecodeResult
{
    private byte[] data = null;
    private String label = "";
    private Integer symbologyId = 0;
    private Long timestamp = 0L;
    private Quadrilateral region = null;
    private long resultId = 0;
    private long encodingFlag = 0;
    private int codeType = 0;
    private int confidence = 0;
    private char startChar = 0;
    private char stopChar = 0;
    private char checkChar = 0;

    /**
     * Creates new instance of the DecodeResult.
     * @param data     The raw byte array that contains the decoded data.
     * @param symbologyId  The symbology ID of the decoded barcode.
     * @param label    The label of the scanned symbol.
     * @param timestamp  The timestamp of the scan.
     * @param region   The region quadrilateral of the scanned symbol.
     * @param infoProp  The additional information of the scanned symbol.
     */
    public DecodeResult(byte[] data, int symbologyId, String label, double timestamp, Quadrilateral region, long[] infoProp)
    {
        this.data = data;
        this.symbologyId = symbologyId;
        this.label = label;
        // The cast drops the fraction, so 1234.9 is stored as 1234.
        this.timestamp = (long)timestamp;
        this.region = region;
        // infoProp must not be null; any length other than seven leaves the extra fields at zero.
        if (infoProp.length == 7) {
            // Result ID
            this.resultId = infoProp[0];
            // Encoding
            this.encodingFlag = infoProp[1];
            // Stored narrowed to int, so bits above the low 32 are dropped.
            this.codeType = (int) infoProp[2];
            // Confidence
            this.confidence = (int) infoProp[3];
            // Start character
            this.startChar = (char) infoProp[4];
            // Stop character
            this.stopChar = (char) infoProp[5];
            // Check character
            this.checkChar = (char) infoProp[6];
        }
    }

    public char getStopChar()
    {
        return this.stopChar;
    }

    public char getCheckChar()
    {
        return this.checkChar;
    }

    public Quadrilateral getRegion()
    {
       return this.region;
    }

    /**
     * Gets a string which represents the decoded data.
     * @return A string which represents the decoded data.
     */
    public String getText()
    {
        // A failed decode, including null data, returns an empty string instead of throwing.
        try {
            // Encoding flag 16 marks Windows-1252 data
            if (this.encodingFlag == 16L) {
                return new String(this.data, "WINDOWS-1252");
            }
            else {
                // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes.
                return new String(this.data, "ISO-8859-1");
            }
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Gets the raw byte array that contains the decoded data.
     * @return The raw byte array that contains the decoded data.
     */
    public byte[] getData()
    {
        // Returns the stored array itself, so changes by the caller are visible through this
        // result.
        return this.data;
    }

    /**
     * Gets the code type.
     * @return The code type.
     */
    public Integer getCodeType()
    {
        return this.codeType;
    }

    public Long getResultId()
    {
        return this.resultId;
    }

    public void setRegion(Quadrilateral val) {
        this.region = val;
    }
}
