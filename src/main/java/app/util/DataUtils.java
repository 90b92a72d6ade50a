/*
 * Static helpers for byte arrays, big-endian integer encoding, Vector and Hashtable handling, and
 * a three-way merge of nested Hashtables. The int and long readers and writers share one layout,
 * most significant byte first, and the long versions are two int operations at pos and pos+4.
 * mergeTables and mergeValue call each other to recurse through nested tables, keeping a local
 * change over the remote value and marking keys the local side removed with
 * Serializer.NULL_MARKER.
 */
package app.util;

import app.logging.Serializer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DataUtils {

	/**
	 * Keeps the order of nodes; contains uses equals, so an element already in into or repeated in
	 * nodes is added once.
	 */
	public static void addAllUnique(Vector nodes,Vector into) {
		if(nodes != null) {
			int count = nodes.size();
			for(int i=0;i<count;i++) {
				Object node = nodes.elementAt(i);
				if(!into.contains(node)) {
					into.addElement(node);
				}
			}
		}
	}

	public static void writeShort(short vv, byte[] bytes, int i) {
		// Big-endian: 0x1234 is stored as 0x12 at i and 0x34 at i+1, so i+1 must be inside bytes.
		bytes[i] = (byte)((vv>>>8) & 0xff);
		bytes[i+1] = (byte)(vv & 0xff);
	}

	public static int readInt(byte[] bytes, int pos) {
		// The top byte keeps its sign while the lower three are masked against sign extension,
		// e.g. FF FF FF FE reads as -2.
		return (bytes[pos] << 24) | ((bytes[pos+1] & 0xff) << 16) | ((bytes[pos+2] & 0xff) << 8) | (bytes[pos+3] & 0xff);
	}

	public static long readLong(byte[] bytes, int pos) {
		int hi = readInt(bytes,pos);
		int lo = readInt(bytes,pos+4);
		// Both halves are masked to unsigned first, so a negative lo cannot fill the high 32 bits
		// with ones.
		return ((hi & 0x00000000ffffffffL) << 32) | (lo & 0x00000000ffffffffL);
	}

	public static Hashtable deepCopy(Hashtable from) {
		Hashtable into = new Hashtable();
		if(from != null) {
			Enumeration e = from.keys();
			while(e.hasMoreElements()) {
				Object key = e.nextElement();
				Object value = from.get(key);
				// Only nested Hashtables are copied; all keys and other values are shared with the
				// source.
				if(value instanceof Hashtable) value = deepCopy((Hashtable)value);
				into.put(key,value);
			}
		}
		return into;
	}

	public static Enumeration copyEnumeration(Enumeration e) {
		Vector v = new Vector();
		while(e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		// The given enumeration is left exhausted; the returned one walks the collected snapshot
		// instead.
		return v.elements();
	}

	public static Object mergeValue(Object ancestor, Object local, Object remote) {
		// With no ancestor value the local value wins, even when it is null.
		if(ancestor == null) return local;
		if(ancestor instanceof Hashtable  && local instanceof Hashtable) {
			// A table whose remote counterpart exists but is not a table cannot be merged key by
			// key, so it is rejected.
			if(remote != null && !(remote instanceof Hashtable)) throw new IllegalStateException();
			Hashtable h = mergeTables((Hashtable)ancestor,(Hashtable)local,(Hashtable)remote);
			if(h != null) return h;
		} else {
			// If local differs from the ancestor the local edit wins; otherwise remote is taken,
			// e.g. ancestor 1, local 1, remote 2 yields 2.
			if(!ancestor.equals(local)) return local;
		}
		return remote;
	}

	public static Hashtable mergeTables(Hashtable ancestor, Hashtable local, Hashtable remote) {
		Hashtable merged = new Hashtable();

		// first task: put all from local-merged-with-remote into a hashtable
		Enumeration keys = local.keys();
		while(keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object localValue = local.get(key);
			// A null remote table is treated as having no entries.
			Object remoteValue = remote == null ? null : remote.get(key);
			Object ancestorValue = ancestor.get(key);
			Object merge = mergeValue(ancestorValue,localValue,remoteValue);
			// Keys whose merge is null are left out, e.g. unchanged locally and absent remotely.
			if(merge != null) merged.put(key,merge);
		}
		// second task: put all entries that are in ancestor, but not in local, with a NULL_MARKER value.
		Enumeration ancestorKeys = ancestor.keys();
		// Only local and ancestor keys are walked, so keys present only in remote never reach the
		// result.
		while(ancestorKeys.hasMoreElements()) {
			Object aKey = ancestorKeys.nextElement();
			Object localValue = local.get(aKey);
			if(localValue == null) {
				merged.put(aKey,Serializer.NULL_MARKER);
			}
		}
		return merged;
	}

	public static void fillBytes(byte[] bytes, byte b) {
		for(int i=0;i<bytes.length;i++) bytes[i] = b;
	}

	public static void incrementBytes(byte[] digest) {
		// Adds one to the array as an unsigned big-endian number, carrying leftward: {0x00,0xFF}
		// becomes {0x01,0x00}, and an all-0xFF array wraps to all zeros.
		int i = digest.length-1;
		int carry = 1;
		while(i >= 0) {
			int current = ((int)digest[i]) & 0x000000ff;
			current+= carry;
			carry = 0;
			if(current > 255) carry = 1;
			digest[i] = (byte)current;
			i--;
		}
	}
	public static void copyInto(Hashtable from,Hashtable into) {
		if(from != null) {
			Enumeration e = from.keys();
			while(e.hasMoreElements()) {
				Object key = e.nextElement();
				// Shallow copy: values are shared, and existing keys in into are overwritten.
				into.put(key,from.get(key));
			}
		}
	}

	public static void writeInt(int length, byte[] bytes, int pos) {
		// Big-endian, filling bytes pos to pos+3.
		bytes[pos] = (byte)(length >>> 24);
		bytes[++pos] = (byte)(length >>> 16);
		bytes[++pos] = (byte)(length >>> 8);
		bytes[++pos] = (byte)(length);
	}

	public static boolean allEqual(Byte[] bytes) {
		// Null, empty and one-element arrays count as all equal.
		if(bytes != null) {
			for(int i=1;i<bytes.length;i++) {
				if(bytes[0]!=bytes[i]) return false;
			}
		}
		return true;
	}

	public static boolean isEmptyBytes(byte[] bytes){
        if(bytes == null || bytes.length <= 0) return true;
        return false;
    }
    public static boolean isEmptyArray(Object[] ar){
        if(ar == null || ar.length <= 0) return true;
        return false;
    }

	public static boolean isNestedEmpty(Hashtable table) {
        // A table counts as empty when it has no entries or every value is itself a nested-empty
        // table; any other value makes it non-empty, e.g. {a:{}} is empty but {a:{b:1}} is not.
        if(table == null || table.isEmpty()) return true;
        boolean empty = true;
        Enumeration row = table.elements();
        while(row.hasMoreElements()) {
            Object rowO = row.nextElement();
            if(rowO instanceof Hashtable) {
                if(empty && DataUtils.isNestedEmpty((Hashtable)rowO)) {
                    empty = true;
                } else {
                    empty = false;
                }
                // Stops at the first nested table that has content.
                if(!empty) break;
            } else {
                return false;
            }
        }
        return empty;
	}

    public static boolean hasBytes(byte[] bytes){
        if(bytes != null && bytes.length > 0) return true;
        return false;
    }
    public static boolean hasElements(Object[] ar){
        if(ar != null && ar.length > 0) return true;
        return false;
    }

    public static void writeLong(long ll, byte[] bytes, int pos) {
        // Writes the high half first, matching the layout readLong expects.
        int hi = (int)(ll >>> 32);
        int lo = (int)(ll);
        writeInt(hi,bytes,pos);
        writeInt(lo,bytes,pos+4);
	}
    public static byte[] appendByte(byte[] bytes, byte b) {
    	int startLength = 0;
		// A null input is treated as empty, giving a one-byte array.
		if(bytes != null) startLength = bytes.length;
		byte[] newBytes = new byte[startLength + 1];
		if(startLength > 0) System.arraycopy(bytes, 0, newBytes, 0, startLength);
		newBytes[startLength] = b;
		return newBytes;
		
	}
	public static byte[] concat(byte[] a, byte[] b) {
		return concatAll(new byte[][]{a,b});
	}
	public static byte[] concat3(byte[] a, byte[] b, byte[] c) {
		return concatAll(new byte[][]{a,b,c});
	}
	public static byte[] concatAll(byte[][] arrays) {
		int len = 0;
		for(int i=0;i<arrays.length;i++) {
			// Null entries are skipped in both passes, so an all-null input gives an empty array.
			if(arrays[i] != null) len+=arrays[i].length;
		}
		byte[] con = new byte[len];
		int pos = 0;
		for(int i=0;i<arrays.length;i++) {
			byte[] bb = arrays[i];
			if(bb != null) {
				int bLen = bb.length;
				System.arraycopy(bb, 0, con, pos, bLen);
				pos+=bLen;
			}
		}
		return con;
	}

	// Keys within [lowerBound, upperBound] sorted by insertion; unused slots at the end stay null.
	public static String[] sortedKeys(Hashtable table, boolean ascending, String lowerBound, String upperBound) {
		int size = table.size();
		String[] keys = new String[size];
		Enumeration e = table.keys();
		while(e.hasMoreElements()) {
			// Every key must be a String or the cast fails.
			String key = (String)e.nextElement();
			// Both bounds are inclusive and compared with compareTo; a null bound leaves that side
			// open.
			if((lowerBound != null && lowerBound.compareTo(key) > 0) || (upperBound != null && upperBound.compareTo(key) < 0)) continue;
			for(int i=0;i<size;i++) {
				String current = keys[i];
				if(current == null) {
					keys[i] = key;
					break;
				}
				// Insertion sort: the key goes before the first element that should follow it,
				// e.g. ascending [b, d] with key c puts c at index 1.
				if((ascending ? current.compareTo(key) : key.compareTo(current)) > 0) {
					// Shifts the tail right by one; the last slot it overwrites is still null
					// because at most size keys are ever placed.
					for(int j=size-2;j>=i;j--) keys[j+1] = keys[j];
					keys[i] = key;
					break;
				}
			}
		}
		return keys;
	}

	public static byte[] subBytes(byte[] bytes, int start, int length) {
		// Length is clamped to what remains: 10 bytes, start 8, length 5 gives 2 bytes; a start
		// outside the array or a negative length gives null.
		if(start < bytes.length && start >= 0 && length >= 0) {
			int len = Math.min(length, bytes.length - start);
			byte[] sub = new byte[len];
			System.arraycopy(bytes, start, sub, 0, len);
			return sub;
		}
		return null;
	}

	public static char[] subChars(char[] chars, int start, int length) {
		// Same clamping and null rules as subBytes.
		if(start < chars.length && start >= 0 && length >= 0) {
			int len = Math.min(length, chars.length - start);
			char[] sub = new char[len];
			System.arraycopy(chars, start, sub, 0, len);
			return sub;
		}
		return null;
	}

	public static Integer[] toIntegerArray(int[] ints) {
		int len = ints.length;
		Integer[] result = new Integer[len];
		for(int i=0;i<len;i++) result[i] = ints[i];
		return result;
	}

	public static Object[] toObjectArray(int[] ints) {
		int len = ints.length;
		Object[] result = new Object[len];
		for(int i=0;i<len;i++) result[i] = ints[i];
		return result;
	}

	public static int[] toIntArray(Integer[] integers) {
		// A null array gives an empty array rather than null.
		if(integers == null) return new int[0];
		int len = integers.length;
		int[] result = new int[len];
		for(int i=0;i<len;i++) result[i] = integers[i];
		return result;
	}

	public static String[] toStringArray(Vector v) {
		int size = v.size();
		String[] result = new String[size];
		// Elements must be Strings or null, or the cast fails.
		for(int i=0;i<size;i++) result[i] = (String)v.elementAt(i);
		return result;
	}

	public static int[] vectorToIntArray(Vector v) {
		if(v == null) return new int[0];
		int size = v.size();
		int[] result = new int[size];
		// Elements must be Integers, or the cast fails.
		for(int i=0;i<size;i++) result[i] = (Integer)v.elementAt(i);
		return result;
	}

	public static byte[] concatByte(byte[] bytes, byte b) {
		return concat(bytes, new byte[]{b});
	}

	public static void addAllUniqueInts(int[] ints, Vector into) {
		if(ints != null) {
			int len = ints.length;
			for(int i=0;i<len;i++) {
				// Boxed so that contains compares by value, keeping each distinct int in into
				// once.
				Integer value = new Integer(ints[i]);
				if(!into.contains(value)) {
					into.addElement(value);
				}
			}
		}
	}

	public static boolean containsInt(int[] ints, int value) {
		if(ints == null) return false;
		for(int i=0;i<ints.length;i++) {
			if(ints[i] == value) return true;
		}
		return false;
	}

	public static boolean bytesEqual(byte[] a, byte[] b) {
		if(a != null && b != null) {
			if(a.length != b.length) return false;
			for(int i=0;i<a.length;i++) {
				if(a[i] != b[i]) return false;
			}
			return true;
		}
		// Reached only when at least one array is null: true just when both are.
		return a == b;
	}

	public static int lengthOf(byte[] bytes) {
		// Null counts as length zero.
		if(bytes == null) return 0;
		return bytes.length;
	}

}
