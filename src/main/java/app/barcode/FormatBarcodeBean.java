package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * A barcode bean for one zxing format; zxing does the encoding.
 */
public class FormatBarcodeBean extends AbstractBarcodeBean {

    private final BarcodeFormat format;

    public FormatBarcodeBean(BarcodeFormat format) {
        this.format = format;
        if (isMatrix()) {
            moduleWidth = 0.5;
            quietZone = 2;
        }
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    @Override
    protected boolean isMatrix() {
        return format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX
                || format == BarcodeFormat.AZTEC || format == BarcodeFormat.PDF_417;
    }

    @Override
    protected BitMatrix encode(String message) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            return new MultiFormatWriter().encode(message, format, 0, 0, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
