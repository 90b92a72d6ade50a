package app.model4;

public interface Weighted {
    byte getPairing(int index);
}
