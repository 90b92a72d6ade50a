package app.model2;

/**
 * Untyped lookups; ValueSource extends this, so implementers supply both.
 */
public interface Provider {
    Object fetchB();
    Object fetchBool(boolean flag);
    Object fetchF();
    Object fetchG0();
    Object fetchH0();
    Object fetchJ(boolean flag);
    Object fetchN();
    Object fetchQ(boolean flag);
    Object fetchQ0();
    Object fetchR(boolean flag);
    Object fetchS0(boolean flag);
    Object fetchY(boolean flag);
}
