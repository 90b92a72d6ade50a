/*
 * Maps a numeric symbology value to a display name by exact comparison, returning "Undefined" for
 * anything unlisted. Several values also appear in BarcodeSymbologies.getSymbologyName with
 * different names; for example, 0x00000008 is "Trioptic" here but "Australia Post" there. The
 * caller must therefore pick the table that matches the source of the value.
 */
package scanner;

public final class LegacySymbologyNames
{
    public static String getSymbologyName(long symbology) {
        return symbology == 0x00000001L ? new String("Matrix 2 of 5") :
            symbology == 0x00000002L ? new String("Telepen") :
            symbology == 0x00000004L ? new String("NEC 2 of 5") :
            symbology == 0x00000008L ? new String("Trioptic") :
            symbology == 0x00000010L ? new String("OCR") :
            symbology == 0x00000040L ? new String("Hong Kong 2 of 5") :
            symbology == 0x00001000L ? new String("Infomail") :
            symbology == 0x00004000L ? new String("Korea Post") :
            symbology == 0x00008000L ? new String("Han Xin Code") :
            symbology == 0x00010000L ? new String("Canadian Post") :
            symbology == 0x00400000L ? new String("Grid Matrix") :
            symbology == 0x00800000L ? new String("DotCode") :
            new String("Undefined");
    }
}
