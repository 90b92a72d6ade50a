package app.model2;

/**
 * Adds resolve methods on top of the fetch methods from Provider, so an implementation must supply
 * both sets.
 */
public interface ValueSource extends Provider {
    /**
     * Every result is an untyped Object that callers must cast. This interface does not define
     * what the boolean argument changes.
     */
    Object resolveA(boolean flag);
    Object resolveC();
    Object resolveD();
    Object resolveE(boolean flag);
    Object resolveF(boolean flag);
    Object resolveG(boolean flag);
    Object resolveH();
    Object resolveI(boolean flag);
    Object resolveK();
    Object resolveL();
    Object resolveM(boolean flag);
    Object resolveO(boolean flag);
    Object resolveP(boolean flag);
    Object resolveS(boolean flag);
    Object resolveT();
    Object resolveU(boolean flag);
    Object resolveV(boolean flag);
    Object resolveW();
    Object resolveX(boolean flag);
    Object resolveZ(boolean flag);
    Object resolveLowerA(boolean flag);
    Object resolveA0(boolean flag);
    Object resolveB0();
    Object resolveLowerC();
    Object resolveC0();
    Object resolveLowerD();
    Object resolveD0();
    Object resolveLowerE(boolean flag);
    Object resolveE0(boolean flag);
    Object resolveF0();
    Object resolveLowerG(boolean flag);
    Object resolveLowerH(boolean flag);
    Object resolveLowerI();
    Object resolveI0(boolean flag);
    Object resolveLowerJ();
    Object resolveJ0(boolean flag);
    Object resolveLowerK(boolean flag);
    Object resolveK0();
    Object resolveLowerL();
    Object resolveL0();
    Object resolveLowerM(boolean flag);
    Object resolveM0(boolean flag);
    Object resolveLowerN();
    Object resolveN0();
    Object resolveLowerO(boolean flag);
    Object resolveO0(boolean flag);
    Object resolveLowerP();
    Object resolveP0(boolean flag);
    Object resolveQ0();
    Object resolveLowerR(boolean flag);
    Object resolveR0(boolean flag);
    Object resolveLowerS(boolean flag);
    Object resolveLowerT(boolean flag);
    Object resolveT0(boolean flag);
    Object resolveLowerU(boolean flag);
    Object resolveLowerV(boolean flag);
    Object resolveLowerW(boolean flag);
    Object resolveLowerX(boolean flag);
    Object resolveY();
    Object resolveZLower(boolean flag);
}
