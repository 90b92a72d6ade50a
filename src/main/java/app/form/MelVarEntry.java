/*
 * Pairs a name with a byte value, storing both references as passed to the constructor.
 */
package app.form;

import app.util.StringUtil;

/**
 * A named variable value.
 */
public class MelVarEntry {
	protected byte[] value;

	public byte[] getValue() {
		return value;
	}

	public MelVarEntry(String name, byte[] value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	protected String name;

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("melvar=[");
		sb.append(' ').append("VNAM").append('=').append(name);
		sb.append(';');
		// The value goes through StringUtil.lengthToString instead of being appended as raw bytes.
		sb.append(' ').append("VVAL").append('=').append(StringUtil.lengthToString(value));

		sb.append(']');
		return sb.toString();
	}
}
