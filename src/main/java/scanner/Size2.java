/*
 * Mutable width and height pair; the constructor takes width first.
 */
package scanner;

public class Size2 {
    public int height;
    public int width;

    public Size2(int w, int h) {
        this.height = h;
        this.width = w;
    }
}
