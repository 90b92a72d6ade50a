/* Stand-in for the camera barcode decoder SDK (not served): only the members this app calls, written from its callers; decoding is handed on to zxing. */
package com.honeywell.barcode;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import scanner.DecodeResult;
import scanner.Quadrilateral;

/** Decodes the luminance (Y) plane of camera frames with zxing. */
public class DecodeManager {
    private static DecodeManager instance;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<Integer, Integer> properties = new HashMap<Integer, Integer>();
    private boolean enabled = true;
    private long resultCount;

    private DecodeManager() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public static synchronized DecodeManager getInstance(Context context) {
        if (instance == null) instance = new DecodeManager();
        return instance;
    }

    public boolean isDecoderActive() {
        return enabled;
    }

    public void enableDecoding(boolean enable) {
        enabled = enable;
    }

    /** Stores a decoder property; 1 means it was taken. */
    public int SetProperty(int id, int value) {
        properties.put(id, value);
        return 1;
    }

    /** Symbology flag of a zxing format, as BarcodeSymbologies.getSymbologyName reads it. */
    private static int symbologyOf(com.google.zxing.BarcodeFormat format) {
        switch (format) {
            case AZTEC: return 0x00080000;
            case CODABAR: return 0x00000040;
            case CODE_128: return 0x00000010;
            case CODE_39: return 0x00000020;
            case CODE_93: return 0x00040000;
            case DATA_MATRIX: return 0x00000100;
            case ITF: return 0x00000200;
            case MAXICODE: return 0x00000800;
            case PDF_417: return 0x00001000;
            case QR_CODE: return 0x00004000;
            case RSS_14: return 0x00008000;
            case RSS_EXPANDED: return 0x00008001;
            case EAN_8:
            case EAN_13:
            case UPC_A:
            case UPC_E:
            case UPC_EAN_EXTENSION: return 0x00000004;
            default: return 0;
        }
    }

    /**
     * Decodes one frame. data holds the Y plane, rowStride bytes per row; the result is empty
     * when nothing is found or decoding is off.
     */
    public DecodeResult[] decodeImage(byte[] data, int width, int height, int rowStride) {
        if (!enabled || data == null) return new DecodeResult[0];
        int stride = rowStride >= width ? rowStride : width;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, stride, height, 0, 0, width, height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            int[] points = new int[8];
            ResultPoint[] rp = result.getResultPoints();
            for (int i = 0; i < 4 && rp != null && rp.length > 0; i++) {
                ResultPoint p = rp[Math.min(i, rp.length - 1)];
                points[i * 2] = (int) p.getX();
                points[i * 2 + 1] = (int) p.getY();
            }
            byte[] raw = result.getText().getBytes("ISO-8859-1");
            long[] info = {++resultCount, 0, 0, 100, 0, 0, 0};
            return new DecodeResult[] {new DecodeResult(raw, symbologyOf(result.getBarcodeFormat()), "",
                    result.getTimestamp(), new Quadrilateral(points, width, height), info)};
        } catch (NotFoundException e) {
            return new DecodeResult[0];
        } catch (Exception e) {
            return new DecodeResult[0];
        } finally {
            reader.reset();
        }
    }
}
