package app.model4;

public interface Aligned {
    byte getAlignment(int index);
    byte getGroupAlignment(byte code);
    byte getLabelAlignment(int index);
    Object getTitleAlignment(int index);
}
