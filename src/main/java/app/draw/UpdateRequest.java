package app.draw;

/**
 * How text is placed in its box: DEFAULT and LEFT start at the left edge.
 */
public enum UpdateRequest {
    DEFAULT, LEFT, RIGHT, CENTER, JUSTIFY
}
