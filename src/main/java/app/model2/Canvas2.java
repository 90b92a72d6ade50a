package app.model2;

/**
 * Adds integer positions and colour pairs to Metrics.
 */
public interface Canvas2 extends Metrics {
    int getAnchorA();
    int getAnchorD();
    int getAnchorG();
    int getAnchorH();
    int getAnchorJ();
    int getAnchorK();
    int getAnchorL();
    int getAnchorM();
    int getAnchorN();
    int getAnchorO();
    int getAnchorP();
    int getAnchorQ();
    int getAnchorT();
    int getAxisA();
    int getAxisB();
    int getAxisC();
    int getAxisE();
    int getAxisF();
    int getAxisG();
    int getAxisH();
    int getAxisI();
    int getSpanO();
    int getSpanP();
    int getSpanQ();
    int getSpanR();
    int getSpanS();
    int getSpanT();
    int getSpanU();
    int getSpanV();
    int getSpanW();
    int getSpanX();
    int getSpanY();
    ColorPair getColorPairR();
    ColorPair getColorPairJ();
    ColorPair getColorPairK();
    ColorPair getColorPairN();
}
