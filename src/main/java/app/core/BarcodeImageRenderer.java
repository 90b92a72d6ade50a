/*
 * Renders barcode data as an image and returns the encoded bytes for a tile request. It builds the
 * generator options from the configuration line, size, content type and data, then gets a
 * generator for them from the shared registry. It draws with that generator's bean into an
 * in-memory PngPageWriter at the screen's density. Every failure is printed and turned into an
 * empty array rather than thrown, so callers must treat a zero-length result as "no image".
 */
package app.core;

import android.content.Context;

import app.barcode.AbstractBarcodeBean;
import app.barcode.ConfigurableBarcodeGenerator;

import app.barcode.BarcodeGeneratorException;
import app.barcode.BarcodeGeneratorRegistry;
import app.bitmap.PngPageWriter;
import app.config.ConfigEntry;
import app.config.ConfigException;
import app.config.PropertyNode;
import app.events3.EventOptions;
import tiles2.TileFetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BarcodeImageRenderer implements TileFetcher {

	private final Context context;

	public BarcodeImageRenderer(EventOptions eventOptions, Context context) {
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see tiles2.TileFetcher#fetchTile(java.lang.String, java.lang.String,
	 * java.lang.String, double, double, java.lang.String)
	 */
	@Override
	public byte[] fetchTile(String contentType, String mimeType, String data,
			double width, double height, String configurationLine) {
		// The requested width and height reach the barcode only through these options; the writer
		// below is given no size of its own.
		String[] barcodeOptions = new ConfigEntry(configurationLine, width,
				height, contentType, data).getOptions();

		PropertyNode snippet = new PropertyNode(contentType, barcodeOptions);
		ConfigurableBarcodeGenerator generator;
		try {
			// The cast assumes the registry returns a ConfigurableBarcodeGenerator for this
			// snippet; any other generator type throws ClassCastException, which neither catch
			// clause handles.
			generator = (ConfigurableBarcodeGenerator) BarcodeGeneratorRegistry
					.getInstance().createGenerator(snippet);
		} catch (ConfigException e) {
			e.printStackTrace();
			return new byte[] {};
		} catch (BarcodeGeneratorException e) {
			e.printStackTrace();
			return new byte[] {};
		}
		AbstractBarcodeBean bean = generator.getBean();

		// The writer's resolution is the device's dots per inch (for example 240 on a 1.5x
		// screen), so the same options give more pixels on denser screens.
		int printDPI = context.getResources().getDisplayMetrics().densityDpi;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			PngPageWriter writer = new PngPageWriter(baos,
					mimeType,
					printDPI, false, 0, context);
			bean.generateBarcode(writer, data);
			// finishPage must run before the buffer is read, because the writer may hold the page
			// until it is finished.
			writer.finishPage();
		} catch (Throwable t) {
			t.printStackTrace();
			return new byte[] {};
		} finally {
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
				return new byte[] {};
			}
		}

		return baos.toByteArray();
	}
}
