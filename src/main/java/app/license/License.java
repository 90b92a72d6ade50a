/*
 * Describes a software license by name, full name, URL and a byte id. The id is resolved to a
 * short name through a shared static table. describe() assembles a display string from these
 * parts, and compareTo orders licenses by name, ignoring case.
 */
package app.license;

import app.index.Sortable;

import app.util.StringUtil;

import java.util.Hashtable;

public class License implements Sortable {
    private final byte id;
    private final String name;
    private final String fullName;
    private final String url;
    /**
     * Maps Byte ids to String arrays of three entries, where the first entry is the short name.
     * Keys are autoboxed from byte, so lookups must also pass a byte; an int key would box to
     * Integer and match nothing.
     */
    public static Hashtable LICENSES = new Hashtable();

    //CMP::<<<
    static {
        LICENSES.put((byte) 1, new String[]{"ALv2", "Apache License Version 2.0", "http://www.apache.org/licenses/LICENSE-2.0"});
        LICENSES.put((byte) 2, new String[]{"MIT", "The MIT License", "https://opensource.org/licenses/MIT"});
        LICENSES.put((byte) 3, new String[]{"BSD", "Berkeley Software Distribution License", "Berkeley Software Distribution License"});
    }
    //CMP::>>>

    public License(String name, String fullName, String url, byte id) {
        this.name = name;
        this.fullName = fullName;
        this.url = url;
        this.id = id;
    }

    /**
     * Builds the text from the parts that are present. For example, name "X" with a blank full
     * name and id 2 gives "X (MIT)"; an unknown id adds no parenthesized part.
     */
    public String describe() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.name);
        if (!StringUtil.isBlank(this.fullName)) {
            buffer.append(" ");
            buffer.append(this.fullName);
        }

        String shortName = this.getNameById(this.id);
        if (!StringUtil.isBlank(shortName)) {
            buffer.append(" (");
            buffer.append(shortName);
            buffer.append(")");
        }

        return buffer.toString();
    }

    public String getUrl() {
        return this.url;
    }

    public String getNameById(byte licenseId) {
        String[] entry = (String[]) LICENSES.get(licenseId);
        // Returns an empty string, not null, for an unknown id or an entry without exactly three
        // elements, so describe() can test it with isBlank.
        if (entry != null && entry.length == 3) {
            return entry[0];
        }

        return "";
    }

    /**
     * Compares names after lowercasing them, so "mit" and "MIT" are equal. A null or non-License
     * argument yields 0, not an exception.
     */
    public int compareTo(Object other) {
        short result = 0;
        if (other != null && other instanceof License) {
            License license = (License) other;
            return StringUtil.compareStrings(this.name.toLowerCase(), license.name.toLowerCase());
        } else {
            return result;
        }
    }

    public byte getId() {
        return this.id;
    }
}
