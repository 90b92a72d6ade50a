/*
 * Parses the result part of a request: what to fetch (all rows, a count, the description or one
 * filterN column), ordering, and limit/offset paging. All state is set in the constructor and read
 * through the getters; getOrderClause renders the ordering as SQL text and toString summarises the
 * flags.
 */
package dradavex;

import java.util.Enumeration;
import java.util.Hashtable;

public class ResultOptions {

	/**
	 * Slot n-1 is set when "filterN" is requested.
	 */
	private final boolean[] fetchFilters = new boolean[6];
	private boolean fetchAll = false;
	private boolean fetchCount = false;
	/**
	 * -1 means no limit was read.
	 */
	private int limit = -1;
	private int offset = 0;
	private boolean fetchDescription = false;
	private boolean hasPaging = false;
	private String[][] orderBy;

	/**
	 * Only boolean[] items are written; for any other array the result holds just brackets and
	 * separators.
	 */
	private String arrayToString(Object arr, int len) {
		StringBuffer res = new StringBuffer();
		res.append("[");
		for (int i = 0; i < len; i++) {
			if (i > 0) {
				res.append(", ");
			}
			if (arr instanceof boolean[]) {
				res.append(((boolean[]) arr)[i]);
			}
		}
		res.append("]");
		return res.toString();
	}

	/**
	 * An entry is a one-key table mapping a column name to a direction; zero or more than one key
	 * is rejected.
	 */
	private String[] parseOrderEntry(Hashtable spec) {
		Enumeration keys = spec.keys();
		String[] res = new String[2];
		if (!keys.hasMoreElements()) {
			throw new IllegalArgumentException("Wrong column specification.");
		}
		String key = (String) keys.nextElement();
		// the column name goes into the SQL text unescaped
		if (!key.matches("[A-Za-z0-9_.]*")) {
			throw new IllegalArgumentException("Wrong column specification: " + key);
		}
		String value = (String) spec.get(key);
		res[0] = key;
		res[1] = value;

		if (keys.hasMoreElements()) {
			throw new IllegalArgumentException("Wrong column specification: " + keys.nextElement());
		}
		return res;
	}

	/**
	 * Without a "result" key every fetch flag stays false; an empty value or "all", in any case,
	 * sets fetchAll.
	 */
	public ResultOptions(Hashtable spec) {
		if (spec.containsKey("result")) {
			String fetch = (String) spec.get("result");
			if (fetch == null || fetch.equals("") || fetch.equalsIgnoreCase("all")) {
				fetchAll = true;
			} else {
				fetch = fetch.toLowerCase();
				if (fetch.equals("count")) {
					fetchCount = true;
				} else if (fetch.equals("description")) {
					fetchDescription = true;
				} else if (fetch.startsWith("filter")) {
					String nStr = fetch.substring(6);
					try {
						int n = Integer.parseInt(nStr);
						// This exception is caught by the catch below and rethrown with the same
						// message, as is a parse failure such as "filterx".
						if (n < 1 || n > 6) {
							throw new IllegalArgumentException("Unkown column '" + fetch
									+ "'. Must be one of 'all', 'count', 'description', 'filter1', ..., 'filter6'");
						} else {
							fetchFilters[n - 1] = true;
						}
					} catch (Throwable e) {
						throw new IllegalArgumentException("Unkown column '" + fetch
								+ "'. Must be one of 'all', 'count', 'description', 'filter1', ..., 'filter6'");
					}
				}
			}
		}
		// Order keys "0" to "n-1" give positions; {"0":{"name":"A"},"1":{"key":"D"}} renders "
		// ORDER BY name ASC, key DESC".
		if (spec.containsKey("order")) {
			Hashtable order = (Hashtable) spec.get("order");
			orderBy = new String[order.size()][2];
			Enumeration keys = order.keys();
			while (keys.hasMoreElements()) {
				String nStr = (String) keys.nextElement();
				Hashtable entry = (Hashtable) order.get(nStr);
				orderBy[Integer.parseInt(nStr)] = parseOrderEntry(entry);
			}
		}

		// A Long is truncated to int, a String must parse as an int; either way paging is switched
		// on.
		if (spec.containsKey("limit")) {
			try {
				Object z = spec.get("limit");
				if (z != null && z instanceof Long) {
					limit = ((Long) z).intValue();
				} else if (z != null && z instanceof String) {
					limit = Integer.parseInt(((String) z));
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException("Illegal limit specified - '" + spec.get("limit")
						+ "'. In must be integer value");
			}
			hasPaging = true;
		}
		// offset is accepted only when limit is present in the same spec.
		if (spec.containsKey("offset")) {
			if (!hasPaging) {
				throw new IllegalArgumentException("Cannot use offset without limit.");
			}
			try {
				Object z = spec.get("offset");
				if (z != null && z instanceof Long) {
					this.offset = ((Long) z).intValue();
				} else if (z != null && z instanceof String) {
					offset = Integer.parseInt(((String) z));
				}
			} catch (Throwable e) {
				throw new IllegalArgumentException("Illegal offset specified - '"
						+ ((String) spec.get("offset")) + "'. In must be integer value");
			}
		}
	}

	public boolean getFetchDescription() {
		return fetchDescription;
	}

	/**
	 * Numbers outside 1–6 return false instead of throwing.
	 */
	public boolean isFilterFetched(int filterNumber) {
		if (filterNumber < 1 || filterNumber > 6) {
			return false;
		}
		return fetchFilters[filterNumber - 1];
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * The leading space lets the text follow a WHERE clause directly; "A", in any case, means ASC,
	 * every other value DESC.
	 */
	public String getOrderClause() {
		if (orderBy == null || orderBy.length < 1) {
			return "";
		}
		StringBuffer clause = new StringBuffer();
		for (int i = 0; i < orderBy.length; i++) {
			if (i > 0) {
				clause.append(", ");
			} else {
				clause.append(" ORDER BY ");
			}
			String dir = "";
			if (orderBy[i][1].equalsIgnoreCase("A")) {
				dir = "ASC";
			} else {
				dir = "DESC";
			}
			clause.append(orderBy[i][0]).append(" ").append(dir);
		}
		return clause.toString();
	}

	public boolean hasPaging() {
		return hasPaging;
	}

	public boolean isFetchAll() {
		return fetchAll;
	}

	public boolean isFetchCount() {
		return fetchCount;
	}

	@Override
	public String toString() {
		return "Result [fetchFilter=" + (fetchFilters != null ? arrayToString(fetchFilters, fetchFilters.length) : null)
				+ ", fetchAll=" + fetchAll + ", fetchCount=" + fetchCount + ", limit=" + limit + ", offset=" + offset
				+ ", fetchDescription=" + fetchDescription + ", hasPaging=" + hasPaging + "]";
	}

}
