package app.json;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Writes script values as JSON, the reverse of JsonParser2: tables become objects (keys in
 * ascending order), Long/Double/Boolean plain literals, null null, and text and bytes (as UTF-8)
 * quoted strings.
 */
public class ValueWriter {
	public String write(Object value) {
		StringBuilder sb = new StringBuilder();
		append(sb, value);
		return sb.toString();
	}

	private void append(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Hashtable) {
			TreeMap sorted = new TreeMap();
			for (Enumeration e = ((Hashtable) v).keys(); e.hasMoreElements();) {
				Object k = e.nextElement();
				sorted.put(k.toString(), ((Hashtable) v).get(k));
			}
			sb.append('{');
			boolean first = true;
			for (Object k : sorted.keySet()) {
				if (!first) sb.append(',');
				first = false;
				quote(sb, (String) k);
				sb.append(':');
				append(sb, sorted.get(k));
			}
			sb.append('}');
		} else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
			else sb.append(v);
		} else if (v instanceof byte[]) {
			quote(sb, new String((byte[]) v, StandardCharsets.UTF_8));
		} else {
			quote(sb, v.toString());
		}
	}

	private void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}
}
