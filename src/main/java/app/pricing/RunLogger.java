/*
 * Collects log messages for one procedure run and prints them as a single block. log keeps a
 * message only if its severity reaches the configured level and an output is on, and numbers it
 * with a counter. dumpDocument and logException build messages from a document or an exception and
 * pass them through log. finalize writes the collected entries, headed by the run key, to standard
 * output when file logging is on, then empties the store. Platform types "31" and "32" force level
 * 10 and file output over the LOG_LEVEL and LOG_TO_FILE keys.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.util.DataUtils;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class RunLogger {

	private final ScriptInterpreter session;
	private final DecimalFormat formatter;
	private final char type;
	private final String documentId;
	private final String language;
	private final String belnr;
	private final String label;
	private final Hashtable entries;
	private final boolean logToMds;
	private int counter = 0;
	private byte level;
	private boolean logToFile;

	public RunLogger(char type, String documentId, String label, Hashtable haccKeys, ScriptInterpreter session) {
		this.type = type;
		this.documentId = documentId;
		this.label = label;
		this.session = session;
		// Defaults to 30 when LOG_LEVEL is absent; only messages logged at this value or above are
		// kept.
		this.level = (byte) HashtableUtils.getInteger(haccKeys, "LOG_LEVEL", 30).intValue();
		this.logToMds = HashtableUtils.getBoolean(haccKeys, "LOG_TO_MDS", Boolean.FALSE);
		this.logToFile = HashtableUtils.getBoolean(haccKeys, "LOG_TO_FILE", Boolean.FALSE);
		this.belnr = HashtableUtils.getString(haccKeys, "BELNR", "");
		this.entries = new Hashtable();
		// Six-digit zero padding makes the keys sort as text in the same order as the counter, for
		// example "000009" before "000010".
		this.formatter = new DecimalFormat("000000");
		this.language = session.getPlatformType();
		if ("31".equals(this.language) || "32".equals(this.language)) {
			this.level = 10;
			this.logToFile = true;
		}
	}

	/**
	 * Appends spaces up to length; a string already that long or longer comes back unchanged, e.g.
	 * padRight(5, "1/2") gives "1/2  ".
	 */
	public static String padRight(int length, String s) {
		int pos = length - s.length();
		while (pos > 0) {
			s += " ";
			pos--;
		}
		return s;
	}

	public void log(byte value, Object message) {
		// With level 30, log(10, ...) is dropped and log(30, ...) is kept; with both outputs off
		// nothing is stored.
		if (value < this.level || message == null || (!this.logToFile && !this.logToMds)) {
			return;
		}
		this.counter += 1;
		this.entries.put(this.formatter.format(this.counter), message.toString());
	}

	/**
	 * Runs only at level 10 or lower, and then turns file output on even if the document is null.
	 * Type A lists each position with its nested condition lines from subTables; type 3 lists each
	 * position's CMPGN_ID.
	 */
	public void dumpDocument(DocumentContext document) {
		if (this.level > 10) {
			return;
		}
		this.logToFile = true; // enforce output
		if (document == null) {
			return;
		}
		String message = "";
		int i;
		if (this.type == 'A' && document.subTables != null) {
			for (i = 0; i < document.positions.length; i++) {
				String key = document.positions[i];
				Hashtable position = document.getSubTable(key);
				if (position != null) {
					message += "\nPOSNR=" + key;
					message += "\tMATNR=" + HashtableUtils.getString(position, "MATNR", "");
					message += "\t" + HashtableUtils.getString(position, "MGAME", "") + " " + HashtableUtils.getString(position, "VRKME", "");
					message += "\t" + padRight(12, "NETWR=" + HashtableUtils.getString(position, "NETWR", ""));
					message += "\t" + padRight(12, "MWSBP=" + HashtableUtils.getString(position, "MWSBP", ""));
					message += "\t{";
					Object grouped = document.subTables.get(key);
					if (grouped instanceof Hashtable) {
						String[] keys = DataUtils.sortedKeys((Hashtable) grouped, true, null, null);
						for (int j = 0; j < keys.length; j++) {
							String uepos = keys[j];
							Object inner = ((Hashtable) grouped).get(uepos);
							if (inner instanceof Hashtable) {
								String[] innerKeys = DataUtils.sortedKeys((Hashtable) inner, true, null, null);
								for (int k = 0; k < innerKeys.length; k++) {
									String position2 = innerKeys[k];
									Hashtable grlnrTable = HashtableUtils.getTable((Hashtable) inner, position2);
									if (grlnrTable != null) {
										message += "\n\t" + padRight(5, uepos + "/" + position2);
										message += "\t" + HashtableUtils.getString(grlnrTable, "KSCHL", "");
										message += "\t" + padRight(10, "KBETR=" + HashtableUtils.getString(grlnrTable, "KBETR", ""));
										message += "\t" + padRight(10, "KAWRT=" + HashtableUtils.getString(grlnrTable, "KAWRT", ""));
										message += "\t" + padRight(10, "KWERT=" + HashtableUtils.getString(grlnrTable, "KWERT", ""));
										message += "\t" + padRight(10, "KNUMH=" + HashtableUtils.getString(grlnrTable, "KNUMH", ""));
										message += "\t" + padRight(10, "KINAK=" + HashtableUtils.getString(grlnrTable, "KINAK", ""));
									}
								}
							}
						}
						message += "\n}";
					}
				}
			}
		}
		if (this.type == '3') {
			for (i = 0; i < document.positions.length; i++) {
				String key = document.positions[i];
				Hashtable record = document.getSubTable(key);
				if (record != null) {
					message += "\nPOSNR=" + key + "\t" + padRight(10, "CMPGN_ID=" + HashtableUtils.getString(record, "CMPGN_ID", ""));
				}
			}
		}
		log((byte) 10, message);
	}

	public void logException(Exception ex) {
		// Stack traces are printed for platform types "31" and "32" regardless of level.
		if ("31".equals(this.language) || "32".equals(this.language)) {
			ex.printStackTrace();
		}
		if (ex == null || this.level > 30) {
			return;
		}
		log((byte) 30, ex.getMessage());
	}

	@Override
	public void finalize() {
		if (!this.logToFile && !this.logToMds) {
			this.entries.clear();
			return;
		}
		if (this.entries.size() == 0) {
			return;
		}
		StringBuffer stringBuffer = new StringBuffer();
		String[] keys = DataUtils.sortedKeys(this.entries, true, null, null);
		if (keys.length > 0) {
			stringBuffer.append("\nMPE RUN LOG // " + PricingProcedure.buildKey("" + this.type, this.documentId, this.label) + " // Document " + this.belnr + " // Version 3 // TimeStamp " + System.currentTimeMillis());
			for (int i = 0; i < keys.length; i++) {
				stringBuffer.append("\n" + this.entries.get(keys[i]).toString());
			}
			String message = stringBuffer.toString();
			if (this.logToFile) {
				System.out.println(message);
			}
		}
		this.entries.clear();
		this.counter = 0;
	}

}
