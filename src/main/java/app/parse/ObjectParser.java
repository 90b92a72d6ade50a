package app.parse;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Builds tables from the delimiter tokens TokenUtil.parseToHashtable finds. A tuple or set start
 * opens a table, its end closes it into the enclosing one, and the separator ends a value. Every
 * table is keyed "0", "1", ... in order. For example "[(a,b),(c)]" with "(", ")", "[", "]" and ","
 * gives {0={0=a,1=b},1={0=c}}.
 */
public class ObjectParser {
	private final String tupleStart;
	private final String tupleEnd;
	private final String setStart;
	private final String setEnd;
	private final String separator;
	private final Hashtable root = new Hashtable();
	private final Stack open = new Stack();
	private boolean afterClose;

	public ObjectParser(String tupleStart, String tupleEnd, String setStart, String setEnd, String separator) {
		this.tupleStart = tupleStart;
		this.tupleEnd = tupleEnd;
		this.setStart = setStart;
		this.setEnd = setEnd;
		this.separator = separator;
	}

	private Hashtable current() {
		return open.isEmpty() ? root : (Hashtable) open.peek();
	}

	private static void add(Hashtable t, Object v) {
		t.put(Integer.toString(t.size()), v);
	}

	public void consume(Token token) {
		String text = token.text == null ? "" : token.text;
		if (token.type.equals(tupleStart) || token.type.equals(setStart)) {
			open.push(new Hashtable());
			afterClose = false;
		} else if (token.type.equals(tupleEnd) || token.type.equals(setEnd)) {
			if (!afterClose || text.length() > 0) add(current(), text);
			Hashtable done = open.isEmpty() ? null : (Hashtable) open.pop();
			if (done != null) add(current(), done);
			afterClose = true;
		} else if (token.type.equals(separator)) {
			if (!afterClose || text.length() > 0) add(current(), text);
			afterClose = false;
		}
	}

	/** The single outermost table, or all top-level values when there are several. */
	public Hashtable getResult() {
		if (root.size() == 1 && root.get("0") instanceof Hashtable) return (Hashtable) root.get("0");
		return root;
	}
}
