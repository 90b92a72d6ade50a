/*
 * A layout contract that combines LayoutSource and LayoutOptions with byte-code mappings for
 * alignment, group kind and fill viewport, plus borders per layout type. buildItemGrid returns
 * rows of HorizontalGroupItem, measured through a text width measurer and a mapper.
 */
package app.form4;

import app.form3.ByteToIntMapper;
import app.model2.Border;
import app.model4.LayoutOptions;
import app.model4.LayoutSource;
import app.text.TextWidthMeasurer;

public interface FormLayout extends LayoutSource, LayoutOptions {

    public boolean isCompact(int ff);

    public byte mapGroupKind(byte szName);

    public Border getStartAlignFor(byte layoutType);

    public Border getEndAlignFor(byte layoutType);

    public byte mapAlignment(byte rangeStart);

    public boolean isSpanning(byte rangeStart);

    public HorizontalGroupItem[][] buildItemGrid(byte rangeStart, short iterator, TextWidthMeasurer accessor, ByteToIntMapper manager);

    public byte mapFillViewport(byte rangeStart);

    public boolean isItemSelected(int rangeStart);

}
