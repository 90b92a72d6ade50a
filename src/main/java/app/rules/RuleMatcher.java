/*
 * Singleton i_2 whose methods parse the C() value of j_2 nodes into h_2 objects and delegate to
 * them. Any d_2 from parsing is passed to g_2.H and rethrown as i0_2 with y0_2.y, keeping its
 * message and cause.
 */
package app.rules;

import fa.j_2;

import ga.i_2;

import ia.i0_2;
import ia.y0_2;

import app.rules.a_2;

import ra.g_2;

import sa.d_2;
import sa.h_2;

public final class RuleMatcher extends i_2 {
    private static final RuleMatcher INSTANCE = new RuleMatcher();

    public static RuleMatcher getInstance() {
        return INSTANCE;
    }

    @Override
    public int a(j_2 ruleNode, j_2 ruleNode2) throws i0_2 {
        // Always throws i0_2 with y0_2.v, whatever the arguments.
        throw new i0_2(y0_2.v, a_2.ERR_JSON_MATCHING_RULE_ORDERING_NOT_SUPPORTED.a());
    }

    @Override
    public String m() {
        return null;
    }

    @Override
    public boolean F(j_2 ruleNode, j_2 ruleNode2) throws i0_2 {
        try {
            h_2 ruleParser = new h_2(ruleNode.C());
            // The inner catch covers the second node and the outer the first; the i0_2 thrown
            // inside is not a d_2, so the outer catch does not see it.
            try {
                return ruleParser.e(new h_2(ruleNode2.C()), false, true, false);
            } catch (d_2 e) {
                g_2.H(e);
                throw new i0_2(y0_2.y, e.getMessage(), e);
            }
        } catch (d_2 e2) {
            g_2.H(e2);
            throw new i0_2(y0_2.y, e2.getMessage(), e2);
        }
    }

    @Override
    public j_2 x(j_2 ruleNode) throws i0_2 {
        try {
            return new j_2(new h_2(ruleNode.C()).E());
        } catch (d_2 e) {
            g_2.H(e);
            throw new i0_2(y0_2.y, e.getMessage(), e);
        }
    }
}
