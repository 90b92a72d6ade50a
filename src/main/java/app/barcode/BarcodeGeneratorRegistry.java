package app.barcode;

import com.google.zxing.BarcodeFormat;

import app.config.ConfigException;
import app.config.ConfigRunner;
import app.config.PropertyNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the barcode type by the node's key ("qr", "datamatrix", "code128", "ean-13", ...; case,
 * "-", "_" and blanks are ignored) and configures a generator for it from the node's children.
 */
public class BarcodeGeneratorRegistry {

    private static BarcodeGeneratorRegistry instance;

    private final Map<String, BarcodeFormat> formats = new HashMap<>();

    private BarcodeGeneratorRegistry() {
        formats.put("qr", BarcodeFormat.QR_CODE);
        formats.put("qrcode", BarcodeFormat.QR_CODE);
        formats.put("datamatrix", BarcodeFormat.DATA_MATRIX);
        formats.put("pdf417", BarcodeFormat.PDF_417);
        formats.put("aztec", BarcodeFormat.AZTEC);
        formats.put("code128", BarcodeFormat.CODE_128);
        formats.put("code39", BarcodeFormat.CODE_39);
        formats.put("code93", BarcodeFormat.CODE_93);
        formats.put("codabar", BarcodeFormat.CODABAR);
        formats.put("ean13", BarcodeFormat.EAN_13);
        formats.put("ean8", BarcodeFormat.EAN_8);
        formats.put("upca", BarcodeFormat.UPC_A);
        formats.put("upce", BarcodeFormat.UPC_E);
        formats.put("itf", BarcodeFormat.ITF);
        formats.put("interleaved2of5", BarcodeFormat.ITF);
    }

    public static synchronized BarcodeGeneratorRegistry getInstance() {
        if (instance == null) {
            instance = new BarcodeGeneratorRegistry();
        }
        return instance;
    }

    public ConfigurableBarcodeGenerator createGenerator(PropertyNode node) throws ConfigException, BarcodeGeneratorException {
        String name = node.getKey() == null ? "" : node.getKey().toLowerCase(Locale.US).replaceAll("[-_ ]", "");
        BarcodeFormat format = formats.get(name);
        if (format == null) {
            throw new BarcodeGeneratorException("No barcode generator for type: " + node.getKey());
        }
        ConfigurableBarcodeGenerator generator = new ConfigurableBarcodeGenerator(new FormatBarcodeBean(format));
        ConfigRunner.run(generator, node);
        return generator;
    }
}
