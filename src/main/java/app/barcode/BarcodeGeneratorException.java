package app.barcode;

/**
 * No barcode generator exists for the requested type.
 */
public class BarcodeGeneratorException extends Exception {

    public BarcodeGeneratorException(String message) {
        super(message);
    }
}
