/*
 * Common contract for condition nodes: render SQL text and append bound parameters.
 */
package dradavex;

import java.util.Vector;

public abstract class Condition {
    public abstract String toSql(boolean inline);
    public abstract void addParameters(Vector params);
}
