package app.script;

import static org.junit.Assert.assertEquals;

import app.util.TokenUtil;

import java.util.Hashtable;

import org.junit.Test;

/** The script's table built-ins: delimited text to a table (-97) and JSON write/parse (149/150). */
public class TableTextTest {

    @Test
    public void delimitedTextBecomesNestedTables() {
        Hashtable t = ScriptInterpreter.createTable("[(a,b),(c)]", "(", ")", "[", "]", ",");
        assertEquals("{'0':{'0':'a','1':'b'},'1':{'0':'c'}}",
                ScriptInterpreter.flattenToString(t, "{", ":", ",", "}", "'"));
    }

    @Test
    public void tablesRoundTripThroughJson() {
        Hashtable row = new Hashtable();
        row.put("qty", new Long(3));
        row.put("name", "Box \"A\"");
        Hashtable doc = new Hashtable();
        doc.put("pos", row);
        String json = TokenUtil.format(doc);
        assertEquals("{\"pos\":{\"name\":\"Box \\\"A\\\"\",\"qty\":3}}", json);
        assertEquals(doc, TokenUtil.parseValue(json));
    }
}
