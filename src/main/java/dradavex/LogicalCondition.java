/*
 * An and, or, or not node in the condition tree. For and and or, the constructor reads a table
 * keyed "0" to "n-1" and stores each parsed child at that index; not keeps whatever
 * parseConditions returns for its table. toSql joins the children with the operator inside
 * parentheses, and addParameters visits them in the same index order, so placeholders and
 * parameters stay aligned.
 */
package dradavex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LogicalCondition extends Condition {
    /**
     * ConditionParser matches these as exact Hashtable keys, so case matters.
     */
    public static String AND_KEYWORD = "and";
    public static String OR_KEYWORD = "or";
    public static String NOT_KEYWORD = "not";

    // 0 = and, 1 = or, 2 = not
    private final byte kind;
    private final Condition[] children;

    public LogicalCondition(byte kind, Hashtable data) {
        this.kind = kind;
        if(kind == 2) {
            // The not table holds one expression, leaf or logical, so this gives at most one
            // child.
            this.children = ConditionParser.parseConditions(data);
        } else {
            Enumeration keys = data.keys();
            if(data.size() <= 0) {
                throw new IllegalArgumentException("Logical operation should contain at least one column condition.");
            }
            this.children = new Condition[data.size()];
            // Children are placed by numeric key, so SQL order follows the indices, not
            // enumeration order: {"1": A, "0": B} under and gives " ( B and A ) ".
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                int index;
                try {
                    index = Integer.parseInt(key);
                } catch(Throwable e) {
                    throw new IllegalArgumentException("Expected enumerated logical or column conditions, but found key '" + key + "'");
                }
                if(index < 0 || index >= data.size()) {
                    throw new IllegalArgumentException("Illegal index " + index + " out of bounds (0, " + (data.size() - 1) + ")");
                }

                // Each child table must parse to exactly one condition.
                this.children[index] = ConditionParser.parseSingleCondition(key, (Hashtable)data.get(key));
            }
        }
    }

    @Override
    public void addParameters(Vector params) {
        for(int i = 0; i < children.length; i++) {
            children[i].addParameters(params);
        }
    }

    @Override
    public String toSql(boolean inline) {
        StringBuffer out = new StringBuffer();
        for(int i = 0; i < children.length; i++) {
            if(i != 0) {
                // kind 2 gets no separator, as it has at most one child.
                switch(kind) {
                case 0:
                    out.append(" and ");
                    break;

                case 1:
                    out.append(" or ");
                    break;
                }
            }
            out.append(children[i].toSql(inline));
        }

        String res = "";
        switch(kind) {
        case 0:
            res = " ( " + out.toString() + " ) ";
            break;

        case 1:
            res = " ( " + out.toString() + " ) ";
            break;

        case 2:
            res = " not ( " + out.toString() + " ) ";
        }
        return res;
    }
}
