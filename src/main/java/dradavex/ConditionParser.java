/*
 * Turns a nested Hashtable filter spec into Condition objects. A table with a "col" key becomes a
 * ColumnCondition; otherwise its single key must be "and", "or" or "not". The LogicalCondition
 * built from that key calls back into parseConditions and parseSingleCondition for its children,
 * so parsing recurses through the whole tree.
 */
package dradavex;

import java.util.Hashtable;

public class ConditionParser {
    /**
     * All three keys are required; since a Hashtable holds no null values, val is a String, Long,
     * Hashtable or another type such as Integer, which is rejected. Example:
     * {"col":"filter4","op":"gt","val":5L} gives ColumnCondition("filter4", 2, "5").
     */
    public static Condition parseCondition(Hashtable filter) {

        if(!filter.containsKey("col")) {
            throw new IllegalArgumentException("Wrong column condition specification. Missing 'col' node.");
        }

        if(!filter.containsKey("op")) {
            throw new IllegalArgumentException("No operation specified for column condition.");
        }

        if(!filter.containsKey("val")) {
            throw new IllegalArgumentException("No value specified for column condition.");
        }

        String col   =    (String)filter.get("col");
        byte op = ColumnCondition.parseOperation((String)filter.get("op"));
        Object val = filter.get("val");
        if(val != null && val instanceof String) {
            return new ColumnCondition(col, op, (String) val);
        } else if(val != null && val instanceof Long) {
            return new ColumnCondition(col, op, (Long) val);
        } else if(val != null && val instanceof Hashtable) {
        	return new ColumnCondition(col, op, (Hashtable) val);
        } else {
            throw new IllegalArgumentException("Passed value " + val + " is of unkown type.");
        }
    }


    /**
     * parseConditions returns zero or one entry, so the error branch is reached only for an empty
     * table and lists nothing; name appears only in the message.
     */
    public static Condition parseSingleCondition(String name, Hashtable filter) {
        Condition[] conds = parseConditions(filter);
        if(conds.length == 1) {
            return conds[0];
        } else {

            StringBuffer buff = new StringBuffer();
            for(int i = 0; i < conds.length; i++) {
                buff.append(conds[i].toString());
                buff.append( "; ");
            }
            throw new IllegalArgumentException("Expected single entry for condition " + name + " but found " + conds.length + " : " + buff.toString());
        }
    }

    public static Condition[] parseConditions(Hashtable filter) {

        // A "col" key makes the table a leaf whatever other keys it has.
        if(filter.containsKey("col")) {
            return new Condition[] {parseCondition(filter)};
        } else {
            // An empty spec means no conditions, so nothing is added to the WHERE text.
            if(filter.size() <= 0) {
                return new Condition[0];
            }

            if(filter.size() > 1) {
                throw new IllegalArgumentException("There could be only one logical expression on this level of filter. Found " + filter.size());
            }

            // kinds: 0 = and, 1 = or, 2 = not
            LogicalCondition cond;
            // Exactly one key remains here, so the order of these checks does not matter; its
            // value must be a Hashtable.
            if(filter.containsKey(LogicalCondition.NOT_KEYWORD)) {
                cond = new LogicalCondition((byte) 2, (Hashtable) filter.get(LogicalCondition.NOT_KEYWORD));
            } else if(filter.containsKey(LogicalCondition.AND_KEYWORD)) {
                cond = new LogicalCondition((byte) 0, (Hashtable) filter.get(LogicalCondition.AND_KEYWORD));
            } else if(filter.containsKey(LogicalCondition.OR_KEYWORD)) {
                cond = new LogicalCondition((byte) 1, (Hashtable)filter.get(LogicalCondition.OR_KEYWORD));
            } else {
                throw new IllegalArgumentException("Unkown logical operation.");
            }

            return new Condition[] {cond};
        }
    }
}
