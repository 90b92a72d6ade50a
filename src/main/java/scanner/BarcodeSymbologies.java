/*
 * Holds a fixed table of 50 integer symbology ids and a lookup that turns a numeric symbology type
 * into a display name. The two use different numbering. getSymbologyName compares its argument
 * against its own constants, none of which equal an entry of symbologyIds, so passing an array
 * entry to it yields "Undefined". Four of the array entries, 0x1A027001, 0x1A028001, 0x1A029001
 * and 0x1A02A001, are the ids that ScannerManager.enableSymbologies writes with values other than
 * 1.
 */
package scanner;

public final class BarcodeSymbologies
{
    /**
     * Final fixes only the array reference; any caller can still overwrite individual elements,
     * and the change is seen everywhere the array is read.
     */
    public static final int[] symbologyIds = new int[] {0x1A010011,
        0x1A010004,
        0x1A010005,
        0x1A011001,
        0x1A011002,
        0x1A011003,
        0x1A011006,
        0x1A011007,
        0x1A012001,
        0x1A012003,
        0x1A012004,
        0x1A013001,
        0x1A013003,
        0x1A013004,
        0x1A013007,
        0x1A014001,
        0x1A015001,
        0x1A014005,
        0x1A016001,
        0x1A006001,
        0x1A018001,
        0x1A019001,
        0x1A01A001,
        0x1A01B001,
        0x1A01C001,
        0x1A01D001,
        0x1A01E001,
        0x1A01F001,
        0x1A020001,
        0x1A021001,
        0x1A022001,
        0x1A022002,
        0x1A022003,
        0x1A023001,
        0x1A024001,
        0x1A025001,
        0x1A026001,
        0x1A026004,
        0x1A027001,
        0x1A028001,
        0x1A029001,
        0x40010402,
        0x1A02A001,
        0x1A02F001,
        0x1A02B001,
        0x1A02C001,
        0x1A100001,
        0x1A02D001,
        0x1A160001,
        0x1A161001};

    /** static String getSymbologyName(long symbology)
     *  @param symbology  barcode symbol type
     *  @return a symbology name
     *  @brief This is static function and is used to get symbology name from symbology type.
     */
    public static String getSymbologyName(long symbology)
    {
        // Values are compared exactly, not as bit masks, so a combined value such as 0x00000030
        // falls through to "Undefined". Both 0x00008000 and 0x00008008 give "RSS-14". Each call
        // returns a new String, so compare results with equals.
        return symbology == 0x00000008  ? new String("Australia Post") :
            symbology == 0x00080000  ? new String("Aztec Code") :
            symbology == 0x00000040  ? new String("Codabar") :
            symbology == 0x00000021  ? new String("Codablock A") :
            symbology == 0x00000011  ? new String("Codablock F") :
            symbology == 0x10000000  ? new String("Code 11") :
            symbology == 0x00000010  ? new String("Code 128") :
            symbology == 0x00000020  ? new String("Code 39") :
            symbology == 0x00040000  ? new String("Code 93") :
            symbology == 0x00000100  ? new String("Data Matrix") :
            symbology == 0x00000200  ? new String("Interleaved 2 of 5") :
            symbology == 0x00020000  ? new String("Japan Post") :
            symbology == 0x00200001  ? new String("KIX Code") :
            symbology == 0x00000800  ? new String("MaxiCode") :
            symbology == 0x00800000  ? new String("MSI Plessey") :
            symbology == 0x00001000  ? new String("PDF417") :
            symbology == 0x04000000  ? new String("Pharmacode") :
            symbology == 0x00000080  ? new String("Planet") :
            symbology == 0x00002000  ? new String("Postnet") :
            symbology == 0x00004000  ? new String("QR code") :
            symbology == 0x00200000  ? new String("Royal Mail 4 State Customer Code(British Post)") :
            symbology == 0x00008000  || symbology == 0x00008008 ? new String("RSS-14") :
            symbology == 0x00008010  ? new String("RSS-14 Stacked") :
            symbology == 0x00008001  ? new String("RSS Expanded") :
            symbology == 0x00008002  ? new String("RSS Expanded Stacked") :
            symbology == 0x00008004  ? new String("RSS Limited") :
            symbology == 0x00400000  ? new String("Straight 2 of 5(with two bar start/stop codes)") :
            symbology == 0x00400001  ? new String("Straight 2 of 5(with three bar start/stop codes)") :
            symbology == 0x00000004  ? new String("UPC/EAN/JAN") :
            symbology == 0x80000000  ? new String("UPU") :
            new String("Undefined");
    }

}
