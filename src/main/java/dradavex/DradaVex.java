/*
 * Holds a parsed filter spec and builds the WHERE text for one pool: pool id first, then pool
 * group when given, then the filter. toSql(false, ...) and addParameters must get the same
 * poolgroup so parameters line up with placeholders; e.g. poolid 7, no group and key eq "x" give
 * "poolid = ? and key =  ? " with [7, "x"].
 */
package dradavex;

import java.util.Hashtable;
import java.util.Vector;

public class DradaVex {
    private final Hashtable filterSpec;
    private final Condition[] conditions;

    public DradaVex(Hashtable spec) {
        this.filterSpec = spec;
        this.conditions = ConditionParser.parseConditions(spec);
    }

    public void addParameters(Vector params, long poolid, String poolgroup) {
        params.add(new Long(poolid));
        if ( poolgroup != null ) {
            params.add(poolgroup);
        }
        for(int i = 0; i < conditions.length; i++) {
            conditions[i].addParameters(params);
        }
    }

    public String toSql(boolean inline, long poolid, String poolgroup) {
        StringBuffer out = new StringBuffer();
        out.append("poolid = ").append(inline ? Long.toString(poolid) :"?");
        if ( poolgroup != null ) {
            out.append(" and poolgroup = ").append(inline ? "'" + poolgroup.replace("'", "''") + "'" :"?");
        }

        StringBuffer internal = new StringBuffer();
        for(int i = 0; i < conditions.length; i++) {
            internal.append(conditions[i].toSql(inline));
        }

        // An empty filter adds no trailing " and ".
        if(internal.length() > 0) {
            out.append(" and ").append(internal.toString());
        }
        return out.toString();
    }
}
