package app.codec;

import app.form.ReplySet;

/**
 * ReplySet built from its raw field values.
 */
public class Header extends ReplySet {
	/**
	 * Passes every argument to ReplySet unchanged and in the same order.
	 */
	public Header(int n, int quest, short questionNumber, short i, short j,
			short cardinality, short header, byte b, byte[] payload) {
		super(n, quest, questionNumber, i, j, cardinality, header, b, payload);
	}
}
