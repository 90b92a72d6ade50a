package app.model4;

public interface Weighted {
    String getPairing(int index);
}
