/*
 * Event info and frame, plus column count, error, effect and text-input flags, and two item
 * partitions.
 */
package app.form4;

import event.EventInfo;
import app.layout.Frame;

public interface FormView extends EventInfo, Frame {

    public int getColumnCount();

    public boolean getFlag();

    public boolean hasErrors();

    public ItemPartition getPrimaryPartition();

    public ItemPartition getSecondaryPartition();

    public boolean hasEffect();

    public boolean acceptsTextInput();

}
