package app.script;

import app.codec.Base64Codec;
import app.codec.DataCodec;
import app.crypto.Cipher;
import app.digest.Digest;
import app.digest.Digest38;
import app.digest.Digest39;
import app.digest.Digest40;
import app.util.ImageInfo;
import app.util.NumberUtil;
import app.util.TokenUtil;
import app.util.SeekableDataInput;
import app.util.SeekableByteArrayInput;
import app.util.StringUtil;
import app.util.BitArray;
import app.util.DataUtils;
import app.util.DateFormatUtils;
import app.util.NoOps;
import app.logging.Serializer;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Runs the byte-coded script format. Expressions go through evalNode and statements through
 * runStatement, and every other effect is handed to the abstract handlers a subclass supplies.
 * Values are Long, Double, Boolean, String, byte[], nested Hashtable or null.
 */
public abstract class ScriptInterpreter {
	/**
	 * Non-null only while collectDeclaredNames runs. Name-reading opcodes add their names here,
	 * and opcodes without a name add a fresh Object key that can never equal a recorded string.
	 */
	protected Hashtable declaredNames=null;
	/**
	 * When true, mergeTables rejects an unknown merge mode instead of letting the second table's
	 * value win.
	 */
	private final boolean strictMerge;
	/**
	 * When true, the time opcode returns 0 and currentTimeBytes returns four zero bytes, so runs
	 * do not depend on the clock.
	 */
	private final boolean fixedClock;
	private static final SecureRandom IV_RANDOM=new SecureRandom();


	public ScriptInterpreter(boolean strictMerge, boolean fixedClock){
		this.strictMerge=strictMerge;
		this.fixedClock=fixedClock;
	}

	/**
	 * Serialises a table with keys in ascending order. Example: {a=1,b=2} with tag "{", name ":",
	 * type ",", role "}" and fileType "'" gives {'a':'1','b':'2'}. Nested tables are flattened in
	 * place, and their values are not quoted.
	 */
	public static String flattenToString(Hashtable d,String tag,String name,String type,String role,String fileType) {
		StringBuffer sb=new StringBuffer();
		if(tag!=null)sb.append(tag);
		String[] keys=DataUtils.getSortedKeys(d,true,null,null);
		int leng= keys.length;
		for(int i=0;i<leng;i++) {
			String a=keys[i];
			Object o=d.get(a);
			// fileType goes through string concatenation. Pass "" for no quoting, because null
			// would appear as the text "null" around every key and value.
			sb.append(wrapWith(a,fileType));
			if(name!=null)sb.append(name);
			if(o instanceof Hashtable) {
				sb.append(flattenToString(((Hashtable)o),tag,name,type,role,fileType));
			}else{
				sb.append(wrapWith(NumberFormatter.toText(o),fileType));
			}
			// The separator goes only between entries, never after the last one.
			if(type!=null && i<leng-1)sb.append(type);
		}
		if(role!=null)sb.append(role);
		return sb.toString();
	}
	/**
	 * Splits into a table keyed "0","1",... in order. For example, "a,b,,c" on "," gives
	 * {0=a,1=b,2=,3=c}. A trailing separator adds a final empty entry, and text with no separator
	 * yields a single entry.
	 */
	public static Hashtable splitToTable(String s,String s2){
		Hashtable ht=new Hashtable();
		splitInto(s,s2,ht);
		return ht;
	}
	/**
	 * Keys continue from the table's current size, so splitting into a non-empty table appends
	 * after the existing entries.
	 */
	private static void splitInto(String s,String s2,Hashtable t){
		int po=s.indexOf(s2);
		if(po==-1)t.put(Long.toString(t.size()),s);
		else for(;po>=0;po=s.indexOf(s2)) {
			t.put(Long.toString(t.size()),s.substring(0,po));
			s=s.substring(po+s2.length());
			po=s.indexOf(s2);
			if(po==-1)t.put(Long.toString(t.size()),s);
		}
	}
	/**
	 * Returns the l-th part, counting from 0, or null when there are fewer parts. For example,
	 * "a;b;c" on ";" gives "b" for 1, "c" for 2 and null for 3. A negative l always gives null.
	 */
	public static String nthPart(String s,String s2,long l){
		int po=s.indexOf(s2);
		if(po>=0) {
			if(l==0)return s.substring(0,po);
			return nthPart(s.substring(po+s2.length()),s2,l-1);
		}else if(l==0)return s;
		return null;
	}

	/**
	 * The path table maps level "0","1",... to a key. A level with a key selects that child. A
	 * level without one keeps every child and resolves each with the rest of the path. For
	 * example, {x={v=1},y={v=2}} with path {1=v} gives {x=1,y=2}.
	 */
	public static Object resolveTable(Object val, Hashtable path,int i){
		// A non-table value ends the walk even if path levels remain.
		if(!(val instanceof Hashtable))return val;
		Hashtable depp= NumberFormatter.toHashtable(val);
		String a=NumberFormatter.toTextOrNull(path.get(Integer.toString(i)));
		if (a!=null)return resolveTable(depp.get(a),path,i+1);
		Hashtable res=new Hashtable();
		for(Enumeration e=depp.keys();e.hasMoreElements();){
			Object k=e.nextElement();
			Object o=resolveTable(depp.get(k),path,i+1);
			// Children that resolve to null are left out, so a missing key at any depth drops that
			// branch.
			if(o!=null)res.put(k,o);
		}
		return res;
	}

	// Call declarations (105) and table references (106) may precede an opcode; they are consumed here.
	private short readOpcode(SeekableDataInput p)throws Exception {
		int po=p.available();
		// An exhausted stream reads as opcode 0. runStatement takes 0 as the end of a block, so a
		// script need not end with an explicit 0. evalNode has no case 0 and rejects it.
		if(po<=0)return 0;
		short msgId = Serializer.readShort(p);
		if(msgId==106){
			runTable(Serializer.readVarInt(p));
		}else if(msgId==105){
			int delta=Serializer.readVarInt(p);
			byte typ=Serializer.readByte(p);
			String v=Serializer.readString(p);
			int poo=Serializer.readVarInt(p);
			String[] vars=new String[poo];
			for(int i=0;i<poo;i++) {
				vars[i]=Serializer.readString(p);
			}
			int len=Serializer.readVarInt(p);
			Hashtable excTypes=null;
			// A negative count means there is no exception table, which is passed on as null; a
			// count of 0 gives an empty table.
			if(len>=0) {
				excTypes=new Hashtable();
				for(int i=0;i<len;i++) {
					short msgLenshort=Serializer.readShort(p);
					String excType=Serializer.readString(p);
					excTypes.put(new Short(msgLenshort), excType);
				}
			}
			registerCall(delta,typ,v,vars, excTypes);
		}else return msgId;
		// Keeps reading until a real opcode appears, so any number of declarations and table
		// references may come before it.
		return readOpcode(p);
	}
	/**
	 * Expects "<base64 iv>#<base64 ciphertext>", as written by encryptField, and returns "" when
	 * either part is missing.
	 */
	public static String decryptField(String set,Cipher valueCipher){
		String iv=StringUtil.substringBefore(set, "#");
		String value=StringUtil.substringAfter(set, "#");
		if(iv != null && value != null){
			byte[] encryptionIV = Base64Codec.decode(iv);
			byte[] encryptionValue = Base64Codec.decode(value);
			String prop=StringUtil.bytesToString(valueCipher.process(encryptionValue, encryptionIV));
			return prop;
		}else return "";
	}
	/**
	 * Wraps n in fileType on both sides; for example, "'" turns a into 'a'.
	 */
	private static String wrapWith(String n, String fileType) {
		return fileType+n+fileType;
	}
	/**
	 * Produces "<base64 iv>#<base64 ciphertext>" from the UTF-8 bytes of value, the format
	 * decryptField reads back.
	 */
	public static String encryptField(String value,byte[] encryptionIV,Cipher valueCipher){
		byte[] encryptionValue = valueCipher.process(StringUtil.getUtf8Bytes(value),encryptionIV);
		String magicString = StringUtil.bytesToString(Base64Codec.encode(encryptionValue));
		String encIV = StringUtil.bytesToString(Base64Codec.encode(encryptionIV));
		String field = encIV + "#" + magicString;
		return field;
	}

	/**
	 * Compares across types. Two nulls are equal, and null equals nothing else. Tables never
	 * compare equal, not even to themselves.
	 */
	private static boolean looseEquals(Object a,Object b){
		if(a==null || b==null)return a == b;
		if(a instanceof Hashtable || b instanceof Hashtable)return false;
		// Checks run in a fixed order: if either side is a Double both sides compare as doubles,
		// so 1L equals 1.0. Otherwise a Long on either side gives long comparison, so "1" equals
		// 1L.
		if(a instanceof Double || b instanceof Double)
			return NumberFormatter.toDouble(a)==NumberFormatter.toDouble(b);
		else if(a instanceof Long || b instanceof Long)
			return NumberFormatter.toLong(a)==NumberFormatter.toLong(b);
		else if(a instanceof Boolean || b instanceof Boolean)
			return NumberFormatter.toBoolean(a)==NumberFormatter.toBoolean(b);
		else if(a instanceof byte[] || b instanceof byte[])
			return DataUtils.arraysEqual(NumberFormatter.toBytes(a),NumberFormatter.toBytes(b));
		else if(a instanceof String || b instanceof String)
			return NumberFormatter.toText(a).equals(NumberFormatter.toText(b));
		return a.equals(b);
	}

	/**
	 * For every key of b, each key of a is rewritten with d replaced by that key. The new key is
	 * stored as its own value. For example, a={r_K}, d="K" and b keys {1,2} give {r_1=r_1,
	 * r_2=r_2}.
	 */
	private Hashtable expandKeys(Hashtable a,Hashtable b,String d){
		Hashtable res=new Hashtable();
		for(Enumeration e=b.keys();e.hasMoreElements();){
			String name=e.nextElement().toString();
			for(Enumeration e2=a.keys();e2.hasMoreElements();){
				String key=e2.nextElement().toString();
				key=StringUtil.replaceAllOccurrences(key, d, name);
				res.put(key, key);
			}
		}
		return res;
	}
	/**
	 * Parses date-time, date or time text into epoch millis; blank text gives null. The text
	 * counts as UTC when it holds a 'Z' after index 0 or no '+' after index 0.
	 */
	private Long parseDate(String what,boolean asMillis){
		if(StringUtil.isBlank(what))return null;
		int po=what.indexOf("Z");
		boolean ms=po>0 || what.indexOf("+")<=0;
		if(what.indexOf("T")>0){
			// In a full date-time, a '-' beyond index 10 can only belong to a negative zone
			// offset, so UTC is then off.
			boolean utc=what.lastIndexOf("-".charAt(0))<=10?ms:false;
			return new Long(DateFormatUtils.parseDateTime(what, utc).getTime());
		}
		int po2=what.indexOf("-");
		// Two dashes make a date. A last dash at index 10 or later is a zone offset after a
		// ten-character date, so UTC is off.
		if(po2>0 && what.indexOf("-",po2+1)>0){
			if(what.lastIndexOf("-".charAt(0))>=10)ms=false;
			// With asMillis set and a zone offset present, midnight is inserted before the offset
			// and the result is parsed as a date-time. The offset is then kept rather than
			// dropped.
			if(!asMillis || ms)
				return new Long(DateFormatUtils.parseDate(what, ms).getTime());
			else {
				if(what.lastIndexOf("+".charAt(0))>0){
					int len=what.lastIndexOf("+".charAt(0));
					what=what.substring(0,len)+"T00:00:00.000"+what.substring(len);
				}else{
					int len=what.lastIndexOf("-".charAt(0));
					what=what.substring(0,len)+"T00:00:00.000"+what.substring(len);
				}
				return new Long(DateFormatUtils.parseDateTime(what, ms).getTime());
			}
		} else{
			// A time with a '-' beyond index 1 carries a negative offset, so UTC is off; a leading
			// sign alone does not count.
			boolean utc=what.lastIndexOf("-".charAt(0))<=1?ms:false;
			return new Long(DateFormatUtils.parseTime(what, utc).getTime());
		}
	}

	/**
	 * The second flag decides whether variable opcodes 12-14 unwrap. Callers that need a variable
	 * node rather than its value pass false (see evalValueNode); all others unwrap the result. The
	 * third flag enables execution: without it cipher and local-variable opcodes throw. The last
	 * flag is false only for operands that are parsed but must not loop, such as a short-circuited
	 * operand.
	 */
	private Object evalNode(SeekableDataInput p, boolean thro, boolean runBlock, boolean storePos)throws Exception {
		short msgId = readOpcode(p);
		switch(msgId){
		// merge modes of two tables
		case -1:
		case -2:
		case -3:
		case -6:
			// Operands are read in argument order, because Java evaluates arguments left to right.
			// Reordering the eval calls in any case here or in runStatement changes the byte
			// layout the script must follow.
			return mergeTables(evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),msgId);
		case -4:
			return flattenToString(evalTable(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -5:
			// The first operand is unwrapped first, then the path table is read; the walk starts
			// at level 0.
			return resolveTable(ValueNode.unwrap(evalNode(p,true,runBlock,storePos)),evalTable(p,runBlock,storePos),0);
		case -7:
			return allocateBytes((short) evalLong(p,runBlock,storePos),(int) evalLong(p,runBlock,storePos));
		case -8:
			return TimeZone.getDefault().getID();
		case 17:
			return evalBinary(p,runBlock,storePos);
		case 18:
			return Serializer.readByteArray(p);
		case -128:
			// Converts 1, 2, 4 or 8 bytes to a Long; an array of any other length gives null. A
			// single byte has no byte order, so the order flag is fixed to true.
			return bytesToLong(evalBytes(p,runBlock,storePos),1,evalBool(p,runBlock,storePos),true);
		case -127:
			return bytesToLong(evalBytes(p,runBlock,storePos),2,evalBool(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case -126:
			return bytesToLong(evalBytes(p,runBlock,storePos),4,evalBool(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case -125:
			// Eight bytes fill the whole long, so no sign extension is needed and the signed flag
			// is fixed to false.
			return bytesToLong(evalBytes(p,runBlock,storePos),8,false,evalBool(p,runBlock,storePos));
		case -124:{
			byte[] name=evalBytes(p,runBlock,storePos);
			String enc=evalString(p,runBlock,storePos);
			// A blank encoding falls back to defaultCharset(). If that is blank too, or the name
			// is unsupported, the platform default is used.
			if(StringUtil.isBlank(enc)) enc=defaultCharset();
			try {
				if(!StringUtil.isBlank(enc)) return new String(name,enc);
			} catch (UnsupportedEncodingException e) {
				logError("The specified encoding: " + enc + " is not supported on your device. castDataToString was executed using the device's default encoding instead", e);
			}
			return new String(name);
		}
		case -123:
			return longToBytes(evalLong(p,runBlock,storePos),1,true);
		case -122:
			return longToBytes(evalLong(p,runBlock,storePos),2,evalBool(p,runBlock,storePos));
		case -121:
			return hasDefault()?Boolean.TRUE:Boolean.FALSE;
		case -120:{
			long name=evalLong(p,runBlock,storePos);
			// Masking the sign bit keeps the result in [0, name) for a positive bound.
			long rInt = (new Random().nextLong() & Long.MAX_VALUE) % name;
			return new Long(rInt);
		}
		case -119:
			return longToBytes(evalLong(p,runBlock,storePos),4,evalBool(p,runBlock,storePos));
		case -118:
			return longToBytes(evalLong(p,runBlock,storePos),8,evalBool(p,runBlock,storePos));
		case -117:{
			String val=evalString(p,runBlock,storePos);
			String enc=evalString(p,runBlock,storePos);
			if(StringUtil.isBlank(enc)) enc=defaultCharset();
			try {
				if(!StringUtil.isBlank(enc)) return val.getBytes(enc);
			} catch (UnsupportedEncodingException e) {
				logError("The specified encoding: " + enc + " is not supported on your device. castStringToData was executed using the device's default encoding instead", e);
			}
			return val.getBytes();
		}
		case -116:{
			long height=currentImage().getHeight();
			return new Long(height);
		}
		case -115:{
			long width=currentImage().getWidth();
			return new Long(width);
		}
		case -114:
			return nestUnderKey(evalTable(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -113:
			return makeBytes((byte) evalLong(p,runBlock,storePos));
		case -112:{
			long idx=nameToIndex(evalString(p,runBlock,storePos));
			return new Long(idx);
		}
		case -111:{
			String s=evalString(p,runBlock,storePos);
			String to=evalString(p,runBlock,storePos);
			if (declaredNames!=null) {
				declaredNames.put(s,s);
			}
			return declareVar(s,to);
		}
		case -110:{
			String s=evalString(p,runBlock,storePos);
			if (declaredNames!=null) {
				declaredNames.put(s,s);
			}
			return varNode(s);
		}
		case -109:{
			long millis=elapsedMillis();
			return new Long(millis);
		}
		case -108:
		case -107:{
			// A missing image gives null rather than 0.
			ImageInfo img= imageAt((short) evalLong(p,runBlock,storePos));
			if(img==null)return null;
			int i= msgId==-107?img.getWidth():img.getHeight();
			return new Long(i);
		}
		case -106:
			return computeFunction(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
		case -105:
			return new Long(computeLong(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos)));
		case -104:
			return tableFor(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -103:
			return computeTable(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos));
		case -102:
			return listNames(evalString(p,runBlock,storePos));
		case -101:
			return lookupValue(evalString(p,runBlock,storePos));
		case -100:
			return lookupGlobal(evalString(p,runBlock,storePos));
		case -99:
			return handleExpression99(evalBytes(p,runBlock,storePos),evalBytes(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -98:
			return setIndexed(evalBytes(p,runBlock,storePos));
		case -97:
			return createTable(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -96:{
			long size=lengthOfShort((short) evalLong(p,runBlock,storePos));
			return new Long(size);
		}
		case -95:
			return checkPattern(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalDouble(p,runBlock,storePos),evalDouble(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -94:{
			long len=evalBytes(p,runBlock,storePos).length;
			return new Long(len);
		}
		case -93:{
			byte[] a=evalBytes(p,runBlock,storePos);
			int from=(int)evalLong(p,runBlock,storePos);
			byte b=(byte) evalLong(p,runBlock,storePos);
			int po=-1;
			// Searches forward from from and returns -1 when the byte is not found or from is at
			// or past the end.
			for(int i=from;i<a.length;i++){
				if(a[i]==b){
					po=i;
					break;
				}
			}
			return new Long(po);
		}
		case -92:
			return allocateBytes((short) evalLong(p,runBlock,storePos),-1);
		case -91:
			return currentRecord();
		case -90:
			return lastRecord();
		case -89:
			return getStringAt((short) evalLong(p,runBlock,storePos));
		case -88:
			return stringAt((short) evalLong(p,runBlock,storePos));
		case -87:
			return firstIndex();
		case -86:
			return lastIndex();
		case -85:
			return nameOf((byte) evalLong(p,runBlock,storePos));
		case -84:{
			long po=evalLong(p,runBlock,storePos);
			Object to=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			String isName=nameOf((byte) po);
			if(isName!=null && to!=null) return new Boolean(isName.equals(NumberFormatter.toText(to)));
			return new Boolean(false);
		}
		case -83:
			return new Boolean(!StringUtil.isBlank(getStringAt((short) evalLong(p,runBlock,storePos))));
		case -82:
			return new Boolean(!StringUtil.isBlank(stringAt((short) evalLong(p,runBlock,storePos))));
		case -81:
			return pendingValue();
		case -80:
			return emptyValue();
		case -79:
			return DataUtils.subBytes(evalBytes(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos));
		case -78:
			return DataUtils.concat(evalBytes(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
		case -77:
			return bytesForShort((short) evalLong(p,runBlock,storePos));
		case -76:
			return byteStringAt((short) evalLong(p,runBlock,storePos));
		case -75:
			return setStringPair((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -74:
			return setBytePair((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -73:
			return new Boolean(!StringUtil.isBlank(stringFor((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos))));
		case -72:
			return new Boolean(!StringUtil.isBlank(stringOrNull((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos))));
		case -71:
			return stringFor((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -70:
			return stringOrNull((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -69:{
			String value=evalString(p,runBlock,storePos);
			String what=evalString(p,runBlock,storePos);
			double len=evalDouble(p,runBlock,storePos);
			boolean left=evalBool(p,runBlock,storePos);
			// Pads with whole repetitions of what up to the length len. For example, value "7",
			// what "0" and len 3 give "007", or "700" when left is false. Empty padding or text
			// already long enough is returned unchanged.
			if(what.length()==0)return value;
			int missing=(int)(len-value.length());
			if(missing<=0) return value;
			StringBuffer res=new StringBuffer();
			for(int i=0;i<missing/what.length();i++)res.append(what);
			if(left)return res.toString()+value;
			return value+res.toString();
		}
		case -68:
			return NumberFormatter.format(evalString(p,runBlock,storePos),evalDouble(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -67:{
			long rInt = nextRandomInt();
			return new Long(rInt);
		}
		case -66:{
			long rInt = nextRandomSeed();
			return new Long(rInt);
		}
		case -65:
			return getCurrentFileName();
		case -64:
			return replaceText(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -63:
			return listRemoveResult(evalString(p,runBlock,storePos));
		case -62:
			return new Boolean(matchesPattern(evalString(p,runBlock,storePos)));
		case -61:{
			long res=currentSeconds();
			return new Long(res);
		}
		case -60:{
			long res=currentTimeValue();
			return new Long(res);
		}
		case -59:
			return new Boolean(isDeviceReady());
		case -58:
			return new Boolean(isFlagSet((short) evalLong(p,runBlock,storePos)));
		case -57:
			return listMatches(evalString(p,runBlock,storePos));
		case -56:
			return textOf((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -55:
			return labelOf((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -54:
			return textOf((short) evalLong(p,runBlock,storePos),null);
		case -53:
			return labelOf((short) evalLong(p,runBlock,storePos),null);
		case -52:
			return new Short(resolveShort(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalTable(p,runBlock,storePos)));
		case -51:
			return new Short(resolveShort(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),new Hashtable()));
		case -50:{
			long value=evalLong(p,runBlock,storePos);
			int radix=(int)evalLong(p,runBlock,storePos);
			try {
				return Long.toString(value,radix);
			} catch (Exception e) {
				return null;
			}
		}
		case -49:
		case -48:{
			long a=evalLong(p,runBlock,storePos);
			String timeZone=evalString(p,runBlock,storePos);
			boolean extended=evalBool(p,runBlock,storePos);
			TimeZone tz;
			if(StringUtil.isBlank(timeZone)) tz=TimeZone.getDefault();
			else tz=TimeZone.getTimeZone(timeZone);
			String val= DateFormatUtils.formatDateTime(DateFormatUtils.shiftToZone(new Date(a),tz,false),tz,extended);
			// -49 keeps only the part after "T", the time. Without a "T", indexOf gives -1 and the
			// whole string is kept.
			return msgId==-49?val.substring(val.indexOf("T")+1):val;
		}
		case -47:
			return parseDate(evalString(p,runBlock,storePos),false);
		case -46:{
			long a=evalLong(p,runBlock,storePos);
			String timeZone=evalString(p,runBlock,storePos);
			boolean extended=evalBool(p,runBlock,storePos);
			TimeZone tz;
			if(StringUtil.isBlank(timeZone)) tz=TimeZone.getDefault();
			else tz=TimeZone.getTimeZone(timeZone);
			// TimeZone.getTimeZone returns GMT for an unknown ID, so this fallback applies only to
			// a null result.
			if(tz==null) tz=DateFormatUtils.DEFAULT_ZONE;
			return DateFormatUtils.formatDate(DateFormatUtils.shiftToZone(new Date(a),tz,false),tz,extended);
		}
		case -45:
			// Cipher access requires execution to be enabled, so a function called from another
			// script cannot encrypt or decrypt.
			if (!runBlock) throw new IllegalStateException("Cipher call from wrong Synevel");
			return decryptField(evalString(p,runBlock,storePos), cipherFor());
		case -44:
			if (!runBlock) throw new IllegalStateException("Cipher call from wrong Synevel");
			return encryptField(evalString(p,runBlock,storePos),randomIV(), cipherFor());
		case -43:
			return NumberFormatter.format(evalString(p,runBlock,storePos),evalDouble(p,runBlock,storePos),null);
		case -42:{
			String v=evalString(p,runBlock,storePos);
			while(v.startsWith("0")) v=v.substring(1);
			return v;
		}
		case -41:{
			boolean empty=evalString(p,runBlock,storePos).trim().length()<=0;
			return new Boolean(empty);
		}
		case -40:
		case -39:
		case -38:{
			byte[] a=evalBytes(p,runBlock,storePos);
			Digest digest;
			switch(msgId) {
			case -40:
				digest=new Digest40();
				break;
			case -39:
				digest=new Digest39();
				break;
			case -38:
				digest=new Digest38();
				break;
			default:
				return null;
			}
			digest.reset();
			digest.update(a);
			return StringUtil.bytesToString(Base64Codec.encode(digest.digest()));
		}
		case -37:
			return splitToTable(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -36:
			return nthPart(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalLong(p,runBlock,storePos));
		case -35:{
			boolean valid=evalString(p,runBlock,storePos).toLowerCase().equals(evalString(p,runBlock,storePos).toLowerCase());
			return new Boolean(valid);
		}
		case -34:{
			boolean valid=looseEquals(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			return new Boolean(valid);
		}
		case -33:{
			// Null-coalesce: both operands are always evaluated so the stream stays aligned, and
			// the second is returned only when the first is null.
			Object pl=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			boolean bo=pl==null;
			Object plV=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			if(bo)return plV;
			return pl;
		}
		case -32:{
			boolean valid=evalString(p,runBlock,storePos).endsWith(evalString(p,runBlock,storePos));
			return new Boolean(valid);
		}
		case -31:{
			boolean valid=evalString(p,runBlock,storePos).startsWith(evalString(p,runBlock,storePos));
			return new Boolean(valid);
		}
		case -30:{
			if(declaredNames!=null){
				Object o=new Object();
				declaredNames.put(o,o);
			}
			if(fixedClock)return new Long(0);
			long value=System.currentTimeMillis();
			return new Long(value);
		}
		case -29:{
			// Both branches are evaluated before choosing, so the side effects of both happen
			// whatever the condition.
			boolean value=evalBool(p,runBlock,storePos);
			Object to=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			Object ex=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			if(value)return to;
			return ex;
		}
		case -28:{
			Object ha=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			// A table counts as present only if it holds a non-empty value somewhere inside; any
			// other non-null value counts as present.
			if(ha!=null && ha instanceof Hashtable)return !DataUtils.isNestedEmpty((Hashtable) ha);
			return new Boolean(ha!=null);
		}
		case -27:
			// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
			return new Long(roundToLong(evalDouble(p,runBlock,storePos)));
		case -26:{
			String pl=evalString(p,runBlock,storePos);
			long radix=evalLong(p,runBlock,storePos);
			try {
				return new Long(Long.parseLong(pl, (int) radix));
			} catch (Exception e) {
				return null;
			}
		}
		case -25:
			return evalString(p,runBlock,storePos).trim();
		case -24:{
			long po=evalString(p,runBlock,storePos).indexOf(evalString(p,runBlock,storePos));
			return new Long(po);
		}
		case -23:
			return StringUtil.replaceAllOccurrences(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -22:
			// The end index is exclusive: substring of "abcd" from 1 to 3 is "bc".
			return evalString(p,runBlock,storePos).substring((int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos));
		case -21:
			return new StringBuffer().append(evalString(p,runBlock,storePos)).append(evalString(p,runBlock,storePos)).toString();
		case -20:{
			long size=evalTable(p,runBlock,storePos).size();
			return new Long(size);
		}
		case -19:{
			// Values above 7 are capped at 7, smaller values pass unchanged, and text that does
			// not parse gives null.
			Long day=NumberUtil.parseLong(NumberFormatter.toTextOrNull(evalRaw(p,runBlock,storePos)));
			return day != null && day.longValue()>7?new Long(7):day;
		}
		case -18:{
			long pl=evalLength(p,runBlock,storePos);
			return new Long(pl);
		}
		case -17:
			return new Double(Math.sqrt(evalDouble(p,runBlock,storePos)));
		case -16:{
			double what=evalDouble(p,runBlock,storePos);
			return new Double(what<0?-what:what);
		}
		case -15:{
			Enumeration e=evalTable(p,runBlock,storePos).elements();
			// An empty table gives Double.MAX_VALUE.
			double min=Double.MAX_VALUE;
			while(e.hasMoreElements()) {
				double val=NumberFormatter.toDouble(e.nextElement());
				if(val<min)min=val;
			}
			return new Double(min);
		}
		case -14:{
			Enumeration e=evalTable(p,runBlock,storePos).elements();
			// An empty table gives -Double.MAX_VALUE.
			double max=-Double.MAX_VALUE;
			while(e.hasMoreElements()) {
				double val=NumberFormatter.toDouble(e.nextElement());
				if(val>max)max=val;
			}
			return new Double(max);
		}
		case -13:{
			Enumeration e=evalTable(p,runBlock,storePos).elements();
			double sum=0;
			int count=0;
			while(e.hasMoreElements()) {
				sum+=NumberFormatter.toDouble(e.nextElement());
				count++;
			}
			return new Double(sum/count);
		}
		case -12:{
			boolean ok=evalTable(p,runBlock,storePos).containsKey(evalString(p,runBlock,storePos));
			return new Boolean(ok);
		}
		case -11:{
			Hashtable what=evalTable(p,runBlock,storePos);
			Object key=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			// Hashtable.contains searches values, not keys; -12 is the key test.
			if(key!=null)return new Boolean(what.contains(key));
			return new Boolean(false);
		}
		case -10:{
			Enumeration e=evalTable(p,runBlock,storePos).elements();
			double sum=0;
			while(e.hasMoreElements()) {
				sum+=NumberFormatter.toDouble(e.nextElement());
			}
			return new Double(sum);
		}
		case -9:{
			Object e=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			// Long input is epoch millis and String input goes through parseDate; any other input
			// uses the current time. The result runs from Calendar.SUNDAY (1) to Calendar.SATURDAY
			// (7).
			Calendar time=Calendar.getInstance(DateFormatUtils.DEFAULT_ZONE);
			if(e instanceof Long){
				long value=(Long)e;
				time.setTime(new Date(value));
			}else if(e instanceof String){
				long value=parseDate((String)e,false);
				time.setTime(new Date(value));
			}
			long ret=time.get(Calendar.DAY_OF_WEEK);
			return new Long(ret);
		}
		case 107:{
			// The value is stored at the path index and also returned, so the assignment can be
			// used as an expression.
			int idx=Serializer.readVarInt(p);
			Object o=evalNode(p,true,runBlock,storePos);
			setPathValue(idx, o);
			return o;
		}
		case 109:{
			String param=evalString(p,runBlock,storePos);
			String action=evalString(p,runBlock,storePos);
			String format=evalString(p,runBlock,storePos);
			try {
				return createDouble(param,action,format);
			} catch (Exception e) {
				return null;
			}
		}
		case 112:
			return handleExpression112();
		case 122:{
			String v=evalStringOrNull(p,runBlock,storePos);
			String v2=evalStringOrNull(p,runBlock,storePos);
			String s=evalStringOrNull(p,runBlock,storePos);
			String s2=evalStringOrNull(p,runBlock,storePos);
			// These operands must be variable references. The handler receives their tables and
			// may change them.
			ValueNode g=evalValueNode(p,runBlock,storePos);
			ValueNode m=evalValueNode(p,runBlock,storePos);
			ValueNode y=evalValueNode(p,runBlock,storePos);
			Hashtable vd=evalTable(p,runBlock,storePos);
			boolean ok=callMessage(v,v2,s,s2,(Hashtable) g.getValue(),(Hashtable) m.getValue(),(Hashtable) y.getValue(),vd);
			// resolveCurrent runs only after the handler, so it sees the tables as the handler
			// left them.
			g.resolveCurrent(this,runBlock);
			m.resolveCurrent(this,runBlock);
			y.resolveCurrent(this,runBlock);
			return ok;
		}
		case 152:
			return new Boolean(checkDate(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos)));
		case 178:
			return handleExpression178((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos));
		case 179:{
			short operation=(short) evalLong(p,runBlock,storePos);
			Hashtable table=evalTable(p,runBlock,storePos);
			switch(operation){
			case 0:
				return dexOperationZero(table);
			case 1:
				return dexOperationOne(table);
			case 2:
				return dexOperationTwo(table);
			case 3:
				return dexOperationThree();
			case 4:
				return dexOperationFour(table);
			default:
				// Only operations 0 to 4 exist; any other value throws.
				throw new IllegalArgumentException("Invalid dex operation - " + operation);
			}
		}
		case 184:
			return handleExpression184();
		case 185:
			return handleExpression185();
		case 216:
			return DataCodec.encode(evalBytes(p,runBlock,storePos));
		case 217:
			return DataCodec.decode(evalBytes(p,runBlock,storePos));
		case 218:
		case 219:
			return handleExpression218((short) evalLong(p,runBlock,storePos),msgId==219?evalStringOrNull(p,runBlock,storePos):null);
		case 221:
			return handleExpression221();
		case 223:
			return handleExpression223();
		case 243:
			return handleExpression243((byte) evalLong(p,runBlock,storePos));
		case 259:
			return handleExpression259((byte) evalLong(p,runBlock,storePos));
		case 263:
			return handleExpression263(evalBytes(p,runBlock,storePos));
		case 291:
			return new Short(handleExpression291((short) evalLong(p,runBlock,storePos)));
		case 292:
			return handleExpression292((short) evalLong(p,runBlock,storePos));
		case 293:
			return handleExpression293((short) evalLong(p,runBlock,storePos));
		case 6:
			return new Long(Serializer.readVarLong(p));
		case 7:
			return new Boolean(Serializer.readFlag(p));
		case 8:
			return Serializer.readString(p);
		case 9:{
			Hashtable table=new Hashtable();
			while(hasMoreParams(p)){
				Object key=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
				if(!hasMoreParams(p))throw new IllegalArgumentException("PARA !=" + msgId);
				Object value=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
				// Table literal: each pair is preceded by a 1 byte and the list ends with 0. A key
				// without a value throws. A pair with a null key or null value is parsed but left
				// out, and keys are stored as text.
				if(key!=null && value!=null)table.put(NumberFormatter.toText(key),value);
			}
			return table;
		}
		case 10:
			return null;
		case 11:
			return new Double(Serializer.readDouble(p));
		case 12:
			return indexNode(Serializer.readShort(p)).evaluate(this,p,runBlock,!thro);
		case 13:{
			String name=Serializer.readString(p);
			if (declaredNames!=null) {
				declaredNames.put(name,name);
			}
			return varNode(name).evaluate(this,p,runBlock,!thro);
		}
		case 14:{
			short idx=Serializer.readShort(p);
			// Local variables exist only while execution is enabled, which a call from another
			// script does not have.
			if(!runBlock)throw new IllegalStateException("Illegal local var access: " + idx);
			return localNode(idx).evaluate(this,p,runBlock,!thro);
		}
		case 20:
		case 21:
		case 22:{
			Object pl=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			Object ty=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			// Two Longs use long arithmetic and wrap on overflow.
			if(pl!=null && ty!=null && pl instanceof Long && ty instanceof Long){
				long plv=NumberFormatter.toLong(pl);
				long len=NumberFormatter.toLong(ty);
				long ret=0;
				switch (msgId){
					case 20:
						ret=plv+len;
						break;
					case 21:
						ret=plv-len;
						break;
					case 22:
						ret=plv*len;
						break;
				}
				return new Long(ret);
			}
			// Any other mix goes through doubles and is rounded to seven places, so 0.1+0.2 gives
			// 0.3 instead of 0.30000000000000004.
			double plv=NumberFormatter.toDouble(pl);
			double len=NumberFormatter.toDouble(ty);
			double ret=0;
			switch (msgId){
				case 20:
					ret=plv+len;
					break;
				case 21:
					ret=plv-len;
					break;
				case 22:
					ret=plv*len;
					break;
			}
			// rounded to seven decimal places
			double rounded=roundToLong(ret*1E07);
			return new Double(rounded/1E07);
		}
		case 23:{
			double dv=evalDouble(p,runBlock,storePos);
			double ln=evalDouble(p,runBlock,storePos);
			if(ln==0)throw new Exception("Division by zero ("+dv+" / "+ln+")");
			try {
				// Division always yields a Double rounded to seven places, so 1/3 gives 0.3333333
				// and 4/2 gives 2.0.
				long val=roundToLong(dv/ln*1E07);
				return new Double(val/1E07);
			} catch (Exception ex) {
				return null;
			}
		}
		case 24:
		case 25:{
			long dv=evalLong(p,runBlock,storePos);
			long len=evalLong(p,runBlock,storePos);
			// Integer division and remainder truncate toward zero, so -7 \ 2 gives -3 and -7 % 2
			// gives -1.
			if(len==0)throw new Exception("Division by zero ("+dv+(msgId==24?" \\ ":" % ")+len+")");
			long result=0;
			switch (msgId){
				case 24:
					result=dv/len;
					break;
				case 25:
					result=dv%len;
					break;
			}
			return new Long(result);
		}
		case 26:{
			// The second operand is parsed even when the first is false, with the last flag
			// cleared. This keeps the stream aligned without running loops inside it. The AND
			// therefore still short-circuits in effect.
			if(evalBool(p,runBlock,storePos)){
				return new Boolean(evalBool(p,runBlock,storePos));
			}
			evalBool(p,runBlock,false);
			return new Boolean(false);
		}
		case 27:{
			boolean pl=evalBool(p,runBlock,storePos);
			if(pl) {
				// The OR short-circuits the same way: a true first operand still consumes the
				// second operand's bytes, with the last flag cleared.
				evalBool(p,runBlock,false);
				return new Boolean(true);
			}
			boolean pl2=evalBool(p,runBlock,storePos);
			return new Boolean(pl || pl2);
		}
		case 28:
		case 29:{
			boolean equal=looseEquals(ValueNode.unwrap(evalNode(p,true,runBlock,storePos)),ValueNode.unwrap(evalNode(p,true,runBlock,storePos)));
			// 28 tests loose equality and 29 its negation.
			return new Boolean(equal==(msgId==28));
		}
		case 30:
			return new Double(-evalDouble(p,runBlock,storePos));
		case 31:
			return new Boolean(!evalBool(p,runBlock,storePos));
		case 32:
		case 33:
		case 34:
		case 35:{
			double dv=evalDouble(p,runBlock,storePos);
			double len=evalDouble(p,runBlock,storePos);
			boolean ret=false;
			switch (msgId){
				case 32:
					ret=dv>len;
					break;
				case 33:
					ret=dv<len;
					break;
				case 34:
					ret=dv>=len;
					break;
				case 35:
					ret=dv<=len;
					break;
			}
			return new Boolean(ret);
		}
		case 36:{
			double l1=evalDouble(p,runBlock,storePos);
			double l2=evalDouble(p,runBlock,storePos);
			if(l2==0)throw new Exception("Division by zero ("+l1+"%"+l2+")");
			// Going through the decimal text avoids binary rounding. 0.3 % 0.1 gives exactly 0.0
			// instead of about 0.09999999999999998. The result is a BigDecimal, not a Double.
			String val1 = new Double(l1).toString();
			BigDecimal ld1 = new BigDecimal(val1);
			String val2 = new Double(l2).toString();
			return ld1.remainder(new BigDecimal(val2));
		}
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:{
			long x=evalLong(p,runBlock,storePos);
			long y=evalLong(p,runBlock,storePos);
			long result=0;
			switch(msgId) {
			case 53:
				// Java uses only the low six bits of a long shift count, so shifting by 64 leaves
				// x unchanged and shifting by 65 shifts by 1.
				result= x<<(int)y;
				break;
			case 54:
				result= x>>(int)y;
				break;
			case 55:
				result= x>>>(int)y;
				break;
			case 56:
				result= x^y;
				break;
			case 57:
				result= x|y;
				break;
			case 58:
				result= x&y;
				break;
			}
			try {
				return new Long(result);
			} catch (Exception ex) {
				return null;
			}
		}
		case 124:
			return logValueOf(evalLong(p,runBlock,storePos),false);
		case 125:
			return tableAt(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case 126:
			return bytesRange(evalBytes(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case 127:
			return bytesFlag(evalBytes(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case 129:
			return computeTableWide(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos));
		case 130:
			return new Long(computeLongWide(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos)));
		case 131:
			return shiftedLong(evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),evalLong(p,runBlock,storePos));
		case 132:
			return snapshotState();
		case 133:
			return emptyTableValue();
		case 144:
			return evalString(p,runBlock,storePos).toUpperCase();
		case 145:
			return evalString(p,runBlock,storePos).toLowerCase();
		case 146:
			return evalString(p,runBlock,storePos).matches(evalString(p,runBlock,storePos));
		case 147:{
			Object val=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			String type=evalString(p,runBlock,storePos).toLowerCase();
			// A null value gives false before the type name is checked, so an unknown type with a
			// null value does not throw.
			if(val==null)return Boolean.FALSE;
			if(type.equals("binary")) return val instanceof byte[];
			if(type.equals("string")) return val instanceof String;
			if(type.equals("array"))return val instanceof Hashtable;
			if(type.equals("boolean"))return val instanceof Boolean;
			// "number" matches only Long, "decimal" only Double, and "numeric" matches either.
			if(type.equals("number"))return val instanceof Long;
			if(type.equals("decimal"))return val instanceof Double;
			if(!type.equals("numeric"))throw new IllegalArgumentException("Illegal data type '"+type+"'");
			return val instanceof Long || val instanceof Double;
		}
		case 148:
			return lastStackValue();
		case 149:
			return TokenUtil.convertValue(ValueNode.unwrap(evalNode(p,true,runBlock,storePos)));
		case 150:
			return TokenUtil.convertString(evalString(p,runBlock,storePos));
		case 164:
			return new Byte(byteOne());
		case 165:
			return new Byte(byteTwo());
		case 166:
			return new Byte(byteThree());
		case 167:
			return currentFileName();
		case 169:
			return nameFor((byte) evalLong(p,runBlock,storePos));
		case 170:
			return currentName();
		case 171:
			return currentDeviceId();
		case 172:
			return currentValueName();
		case 173:
			return parseDate(evalString(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case 174:
			return logValueOf(evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		default:
			throw new IllegalArgumentException("Invalid Opcode: " + msgId + " " + p.getPosition());
		}
	}

	/**
	 * The evalX helpers pass their two flags on as evalNode's last two flags and always unwrap.
	 */
	private Hashtable evalTable(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		return NumberFormatter.toHashtable(ValueNode.unwrap(evalNode(p, true, thro,runBlock)));
	}

	/**
	 * Needs a variable reference; any other operand throws. The node's value is normalised to a
	 * Hashtable so handlers can fill it in place.
	 */
	private ValueNode evalValueNode(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		Object o=evalNode(p, false, thro,runBlock);
		if(!(o instanceof ValueNode))throw new IllegalStateException();
		ValueNode node=(ValueNode) o;
		node.setValue(NumberFormatter.toHashtable(node.getValue()));
		return node;
	}

	/**
	 * The value is read before the target, so in the byte layout the value expression comes first
	 * and the target opcode second.
	 */
	private void assignVar(SeekableDataInput op,boolean runBlock,boolean reachable)throws Exception{
		Object valueNode= evalNode(op,true, runBlock,reachable);
		ValueNode targetNode;
		short msgId=readOpcode(op);
		switch(msgId){
		case 12:
			targetNode= indexNode(Serializer.readShort(op));
			targetNode.saveTo(this,op,targetNode, valueNode,runBlock,false,reachable);
			break;
		case 13:
			String table2=Serializer.readString(op);
			targetNode= varNode(table2);
			targetNode.saveTo(this,op,targetNode, valueNode,runBlock,false,reachable);
			// Only assignments to named variables are reported through setVarName; indexed and
			// local targets are not.
			setVarName(table2);
			break;
		case 14:
			short idx=Serializer.readShort(op);
			if(!runBlock)throw new IllegalStateException("Illegal local var access: "+idx+"="+valueNode);
			targetNode= localNode(idx);
			targetNode.saveTo(this,op,targetNode, valueNode,runBlock,false,reachable);
			break;
		default:
			throw new IllegalArgumentException("var assignment  "+msgId);
		}
	}
	private byte[] evalBytes(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		return NumberFormatter.toBytes(ValueNode.unwrap(evalNode(p, true, thro,runBlock)));
	}
	private boolean evalBool(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		return NumberFormatter.toBoolean(ValueNode.unwrap(evalNode(p, true, thro,runBlock)));
	}
	/**
	 * Keeps null as null, so the handler can tell an absent value. Otherwise only the low byte is
	 * kept, so 300 becomes 44.
	 */
	private Byte evalByte(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		Long l=NumberFormatter.toLongObject(ValueNode.unwrap(evalNode(p, true, thro,runBlock)));
		return l!=null?new Byte(l.byteValue()):null;
	}

	/**
	 * Calls a compiled function. A count byte comes first. Byte 0 of the function's bytes is its
	 * parameter count (see callFunction) and the per-parameter flag bytes follow it. Each set bit
	 * means that argument is passed as its value; a clear bit means it is passed as the variable
	 * node itself, which callFunction then binds by reference.
	 */
	private Object evalBinary(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		byte num=Serializer.readByte(p);
		Object firstObj=ValueNode.unwrap(evalNode(p, true, thro,runBlock));
		// When the target is not a byte array, every argument is still parsed so the stream stays
		// aligned for the next opcode. The call is then skipped and null is returned.
		if(!(firstObj instanceof byte[])){
			for(int i=0;i<num;i++) {
				evalNode(p, false, thro,runBlock);
			}
			return null;
		}
		byte[] firstObjByte=(byte[]) firstObj;
		int arrLen= BitArray.bytesForBits(num);
		byte[] firstByte=new byte[arrLen];
		// Copies only the flag bytes and skips the leading count byte. This relies on the function
		// bytes being at least 1 + bytesForBits(num) long.
		System.arraycopy(firstObjByte,1,firstByte,0,arrLen);
		BitArray set=new BitArray(firstByte,num);
		Object[] param=new Object[num];
		for(int i=0;i<num;i++)
			param[i]=evalNode(p,set.getBit(i), true,runBlock);
		// The function runs only when execution is enabled. Otherwise the call is parsed but
		// skipped, and only a nameless marker is recorded while names are being collected.
		if(runBlock){
			return callFunction(firstObjByte, param);
		}
		if(declaredNames!=null){
			Object o=new Object();
			declaredNames.put(o,o);
		}
		return null;
	}

	/**
	 * Separator byte: 0 ends a list and 1 means another item follows. Any other byte means the
	 * stream is out of step and throws.
	 */
	private static boolean hasMoreParams(DataInput input)throws Exception {
		byte b=Serializer.readByte(input);
		if(b==0)return false;
		if(b!=1)throw new IllegalArgumentException("END or PARA: " + b);
		return true;
	}

	private double evalDouble(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		Object d=ValueNode.unwrap(evalNode(p, true, thro,runBlock));
		return NumberFormatter.toDouble(d);
	}

	/**
	 * With littleEnd, byte i fills bits 8*i and up. For example, {0x01,0x02} gives 513
	 * little-endian and 258 big-endian.
	 */
	private Long bytesToLong(byte[] val, int len, boolean signed, boolean littleEnd){
		if(val.length!=len)return null;
		long ret=0;
		for(int i=0;i<len;i++){
			int bit=(littleEnd ?i:len-1-i)<< 3;
			long tmp=val[i]& 0xFF;
			if(i==0 && signed && len<8 && (0xA0L & tmp)!= 0){
				tmp|=0xFFFFFFFFFFFFFF00L;
			}
			ret|=tmp<<bit;
		}
		return new Long(ret);
	}

	private long evalLong(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		Object d=ValueNode.unwrap(evalNode(p, true, thro,runBlock));
		return NumberFormatter.toLong(d);
	}

	/**
	 * Writes the low len bytes and drops higher bits: 0x1234 in two bytes is {0x12,0x34}
	 * big-endian or {0x34,0x12} little-endian.
	 */
	private byte[] longToBytes(long nValue,int len, boolean littleEnd){
		byte[] result=new byte[len];
		for(int i=0;i<len;i++){
			int bit=(littleEnd ?i:len-1-i)<< 3;
			result[i]=(byte)(nValue>> bit & 0xFF);
		}
		return result;
	}

	private Object evalRaw(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		return ValueNode.unwrap(evalNode(p, true, thro,runBlock));
	}

	// Block results carry a tag: 0 end of block, 1 return, 2 break, 3 continue.
	private TaggedValue runStatement(int idx,SeekableDataInput p, boolean runBlock, boolean storePos)throws Exception {
		int op=readOpcode(p);
		// Statement operands follow the same left-to-right rule as in evalNode. The (short),
		// (byte) and (int) casts keep only the low bits, so 70000 as a short becomes 4464.
		switch(op) {
		case 0:
			return new TaggedValue(null, (byte) 0);
		case 2:
			assignVar(p, runBlock,storePos);
			break;
		case 4:
			listRemove(evalString(p, runBlock,storePos));
			break;
		case 5:
			listAdd(evalString(p, runBlock,storePos));
			break;
		case 15:{
			short vn=Serializer.readShort(p);
			Hashtable hashtable=evalTable(p,runBlock,storePos);
			// Counts the bounds that follow: 0 none, 1 lower only, 2 lower and upper.
			short b=((short) Serializer.readByte(p));
			String sortKeyMin=null;
			String sortKeyMax=null;
			if(b>0) sortKeyMin=evalStringOrNull(p,runBlock,storePos);
			if(b>1) sortKeyMax=evalStringOrNull(p,runBlock,storePos);
			int enTr=Serializer.readVarInt(p);
			SeekableDataInput sub=p.subStream(enTr);
			int pos=sub.getPosition();
			p.skipBytes(enTr);
			// Iterates over a copy of the keys, so the body may add or remove entries without
			// upsetting the loop.
			for(Enumeration e= DataUtils.copyEnumeration(hashtable.keys()); e.hasMoreElements(); ){
				NoOps.begin();
				String name= e.nextElement().toString();
				// Both bounds are inclusive string comparisons; bounds "b" and "d" keep b, c and d
				// but not "ba5"-style keys above "d".
				if( (sortKeyMin==null|| sortKeyMin.compareTo(name)<=0) && (sortKeyMax==null|| sortKeyMax.compareTo(name)>=0)){
					setLocal(vn,name);
					// The body substream is shared between passes, so it is rewound before each
					// one.
					sub.setPosition(pos);
					TaggedValue str=runBlock(sub, runBlock);
					if(str.getTag()==1)return str;
					// Tag 3 (continue) needs no check: the next key simply follows.
					if(str.getTag()==2) break;
				}
				NoOps.end();
			}
			break;
		}
		case 16:{
			boolean b= evalBool(p, runBlock,storePos);
			// The first length is the true branch and the second the false branch. Both are always
			// read, and p is skipped past both.
			for(int i=0;i<2;i++){
				int len2=Serializer.readVarInt(p);
				if((i==0)==b){
					TaggedValue str2=runBlock(p.subStream(len2), runBlock);
					// Return, break and continue from a branch are passed up to the enclosing loop
					// or block.
					if(str2.getTag()==1 || str2.getTag()==2 || str2.getTag()==3)return str2;
				}
				p.skipBytes(len2);
			}
			break;
		}
		case 17:
			evalBinary(p, runBlock,storePos);
			break;
		case 19:
			return new TaggedValue(ValueNode.unwrap(evalNode(p, true,runBlock, storePos)),(byte) 1);
		case 36:{
			int condLen=Serializer.readVarInt(p);
			SeekableDataInput cond=p.subStream(condLen);
			int condPos=cond.getPosition();
			p.skipBytes(condLen);
			int bodyLen=Serializer.readVarInt(p);
			SeekableDataInput body=p.subStream(bodyLen);
			int bodyPos=body.getPosition();
			p.skipBytes(bodyLen);
			// The loop runs only when the last flag is set; otherwise the condition and body bytes
			// are only skipped.
			if(storePos){
				while(true){
					NoOps.begin();
					cond.setPosition(condPos);
					if(!evalBool(cond, runBlock, true))break;
					body.setPosition(bodyPos);
					TaggedValue str=runBlock(body, runBlock);
					if(str.getTag()==1)return str;
					if(str.getTag()==2)break;
					NoOps.end();
				}
			}
			break;
		}
		case 37:{
			boolean ascending=Serializer.readFlag(p);
			short vn=Serializer.readShort(p);
			Hashtable hashtable=evalTable(p,runBlock,storePos);
			short b=((short) Serializer.readByte(p));
			String sortKeyMin=null;
			String sortKeyMax=null;
			// The first bound given is where iteration starts: the lower bound when ascending, the
			// upper bound when descending.
			for(int i=0;i<b;i++){
				String path=evalStringOrNull(p,runBlock,storePos);
				if(ascending==(i==0))sortKeyMin=path;
				else sortKeyMax=path;
			}
			String[] sortedKeys=DataUtils.getSortedKeys(hashtable, ascending, sortKeyMin, sortKeyMax);
			int enTr=Serializer.readVarInt(p);
			SeekableDataInput sub=p.subStream(enTr);
			int pos=sub.getPosition();
			p.skipBytes(enTr);
			int to=sortedKeys.length;
			for(int i=0;i<to;i++) {
				NoOps.begin();
				String key=sortedKeys[i];
				// A null key ends the loop early.
				if(key==null) break;
				setLocal(vn,key);
				sub.setPosition(pos);
				TaggedValue str=runBlock(sub, runBlock);
				if(str.getTag()==1)return str;
				if(str.getTag()==2) break;
				NoOps.end();
			}
			break;
		}
		case 38:
			setBytes((short) evalLong(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 39:
			setBytesField((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 40:
			handleStatement40(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 41:
			handleStatement41();
			break;
		case 42:
			handleStatement42();
			break;
		case 43:
			handleStatement43();
			break;
		case 44:
			handleStatement44((short) evalLong(p,runBlock,storePos),NumberFormatter.toText(evalStringOrNull(p,runBlock,storePos)));
			break;
		case 45:
			handleStatement45((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),NumberFormatter.toText(evalString(p,runBlock,storePos)));
			break;
		case 46:
			handleStatement46((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),null,null,null,null,null);
			break;
		case 47:
			createRecord((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),null,null,null,null,false);
			break;
		case 48:
			handleStatement48((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),null,null);
			break;
		case 49:
			createRecord3((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),null,false);
			break;
		case 50:
			logError(evalString(p,runBlock,storePos),null);
			break;
		case 51:
			handleStatement51(evalStringOrNull(p,runBlock,storePos));
			break;
		case 52:
			writeBytesValue(evalLong(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 59:{
			long delay=evalLong(p,runBlock,storePos);
			// Sleeps on the interpreting thread; zero or negative delays are ignored.
			if(delay>0)Thread.sleep(delay);
			break;
		}
		case 60:
			handleStatement60(evalString(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 61:
			handleStatement61(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 62:
			handleStatement62((short) evalLong(p,runBlock,storePos),null,ValueNode.unwrap(evalNode(p, true,runBlock, storePos)));
			break;
		case 63:
			handleStatement63((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 64:
			handleStatement64((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 65:
			handleStatement65();
			break;
		case 66:
			handleStatement66((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 67:
			handleStatement67((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 68:
			handleStatement68((short) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 69:
			handleStatement69((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 70:
			handleStatement70((short) evalLong(p,runBlock,storePos));
			break;
		case 71:
			handleStatement71((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),null);
			break;
		case 72:
			handleStatement71((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 73:
			// 73 and 74 behave like 71 and 72 with a newline added to the text.
			handleStatement71((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos)+"\n",null);
			break;
		case 74:
			handleStatement71((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos)+"\n",evalString(p,runBlock,storePos));
			break;
		case 75:
			handleStatement75((short) evalLong(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 76:
			handleStatement76();
			break;
		case 77:
			handleStatement62((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),ValueNode.unwrap(evalNode(p, true,runBlock, storePos)));
			break;
		case 78:
			return new TaggedValue(null,(byte) 2);
		case 79:
			return new TaggedValue(null,(byte) 3);
		case 80:
			handleStatement80(evalString(p,runBlock,storePos),ValueNode.unwrap(evalNode(p, true,runBlock, storePos)),(short) evalLong(p,runBlock,storePos));
			break;
		case 84:
			handleStatement84(evalString(p,runBlock,storePos),ValueNode.unwrap(evalNode(p, true,runBlock, storePos)));
			break;
		case 86:
			handleStatement86();
			break;
		case 87:{
			long num=evalLong(p,runBlock,storePos);
			int switchIdx=Serializer.readVarInt(p);
			int off1=-1;
			int off2=-1;
			// Every table entry is a value with an offset and a length, and all of them must be
			// read to reach the end of the table. When values repeat, the last match wins.
			for(int i=0;i<switchIdx;i++){
				long val=Serializer.readVarLong(p);
				int pos2=Serializer.readVarInt(p);
				int pos3=Serializer.readVarInt(p);
				if(num==val) {
					off1=pos2;
					off2=pos3;
				}
			}
			int deflSize=Serializer.readVarInt(p);
			TaggedValue str2;
			// The body runs from a substream, so p stays at the matched offset. Skipping
			// deflSize-off1 then lands just after the case region, and the default block length
			// that follows is skipped too.
			if(off1>=0){
				p.skipBytes(off1);
				str2=runBlock(p.subStream(off2), runBlock);
				p.skipBytes(deflSize-off1);
				p.skipBytes(Serializer.readVarInt(p));
			}else{
				p.skipBytes(deflSize);
				// The default block runs directly on p, not on a substream. It must therefore end
				// with its own end-of-block opcode so the enclosing block resumes right after it.
				// A default length of 0 means there is no default.
				if(Serializer.readVarInt(p)>0) str2=runBlock(p, runBlock);
				else str2=null;
			}
			// Return, break and continue from the chosen case are passed to the enclosing block or
			// loop.
			if (str2!=null&&(str2.getTag()==1 || str2.getTag()==2 || str2.getTag()==3))return str2;
			break;
		}
		case 88:
			handleStatement88((short) evalLong(p,runBlock,storePos));
			break;
		case 89:
			handleStatement89((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 90:
		case 91:
		case 92:
		case 93:
			// 90 to 93 are passed to the same handler as 0 to 3; 94 to 97 below work the same way.
			handleStatement90((byte) (op-90));
			break;
		case 94:
		case 95:
		case 96:
		case 97:
			handleStatement94((byte) (op-94));
			break;
		case 98:
			triggerEvent(evalString(p,runBlock,storePos));
			break;
		case 99:
			triggerEventWithId(evalString(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 100:{
			String name=evalString(p,runBlock,storePos);
			Object value=ValueNode.unwrap(evalNode(p, true,runBlock, storePos));
			String path=evalStringOrNull(p,runBlock,storePos);
			// Without a path the whole variable is replaced; with one, only the value at that path
			// is set.
			if(path!=null)setPathVar(name,value,path);
			else setVar(name,value);
			setVarName(name);
			break;
		}
		case 101:
			handleStatement101((short) evalLong(p,runBlock,storePos));
			break;
		case 102:
			handleStatement102((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 103:
			handleStatement103(evalStringOrNull(p,runBlock,storePos),evalRaw(p,runBlock,storePos));
			break;
		case 104:{
			TaggedValue result=null;
			boolean caught=false;
			// Layout: try length, try bytes, catch length, catch bytes, then a local index
			// (present only when the catch length is positive), then finally length and finally
			// bytes. p is moved past the try bytes before they run, so an exception thrown inside
			// the body leaves p at the catch length.
			try {
				int len=Serializer.readVarInt(p);
				if(len>0){
					SeekableDataInput sub=p.subStream(len);
					p.skipBytes(len);
					result=runBlock(sub, runBlock);
					// Only a return (tag 1) escapes the try; break and continue inside it are
					// dropped.
					if(result.getTag()!=1)result=null;
				}
			}catch(Exception ex){
				caught=true;
				int len=Serializer.readVarInt(p);
				if(len>0){
					SeekableDataInput sub=p.subStream(len);
					p.skipBytes(len);
					// The exception message goes into the named local before the catch body runs.
					// A message-less exception stores null.
					setLocal(Serializer.readShort(p),ex.getMessage());
					result=runBlock(sub, runBlock);
					if(result.getTag()!=1)result=null;
				}else result=null;
			}finally{
				// the catch block is skipped when no exception was caught
				if(!caught){
					int len=Serializer.readVarInt(p);
					if(len>0){
						p.skipBytes(len);
						Serializer.readShort(p);
					}
				}
				// The finally body always runs. A return inside it replaces any return from the
				// try or catch. An exception thrown in the catch or finally body propagates.
				int len2=Serializer.readVarInt(p);
				if(len2>0) {
					SeekableDataInput sub=p.subStream(len2);
					p.skipBytes(len2);
					TaggedValue tv=runBlock(sub, runBlock);
					if(tv.getTag()==1)result=tv;
				}
			}
			if(result!=null)return result;
			break;
		}
		case 108:
			handleStatement108(evalStringOrNull(p,runBlock,storePos));
			break;
		case 110:
			linOut(evalBool(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 111:
			handleStatement111(evalString(p,runBlock,storePos));
			break;
		case 113:
			handleStatement113(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 114:
			handleStatement114(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 115:
			handleStatement115();
			break;
		case 116:
			handleStatement116();
			break;
		case 117:
			handleStatement117();
			break;
		case 119:
			handleStatement119(evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 120:{
			String name=evalStringOrNull(p,runBlock,storePos);
			ValueNode n1=evalValueNode(p,runBlock,storePos);
			ValueNode n2=evalValueNode(p,runBlock,storePos);
			ValueNode n3=evalValueNode(p,runBlock,storePos);
			ValueNode n4=evalValueNode(p,runBlock,storePos);
			ValueNode n5=evalValueNode(p,runBlock,storePos);
			ValueNode n6=evalValueNode(p,runBlock,storePos);
			Hashtable t1=evalTable(p,runBlock,storePos);
			Hashtable t2=evalTable(p,runBlock,storePos);
			handleStatement120(name,(Hashtable) n1.getValue(),(Hashtable) n2.getValue(),(Hashtable) n3.getValue(),(Hashtable) n4.getValue(),(Hashtable) n5.getValue(),(Hashtable) n6.getValue(),t1,t2);
			n1.resolveCurrent(this,runBlock);
			n2.resolveCurrent(this,runBlock);
			n3.resolveCurrent(this,runBlock);
			n4.resolveCurrent(this,runBlock);
			n5.resolveCurrent(this,runBlock);
			n6.resolveCurrent(this,runBlock);
			break;
		}
		case 121:{
			String name=evalStringOrNull(p,runBlock,storePos);
			ValueNode n1=evalValueNode(p,runBlock,storePos);
			ValueNode n2=evalValueNode(p,runBlock,storePos);
			ValueNode n3=evalValueNode(p,runBlock,storePos);
			Hashtable t=evalTable(p,runBlock,storePos);
			handleStatement121(name,(Hashtable) n1.getValue(),(Hashtable) n2.getValue(),(Hashtable) n3.getValue(),t);
			n1.resolveCurrent(this,runBlock);
			n2.resolveCurrent(this,runBlock);
			n3.resolveCurrent(this,runBlock);
			break;
		}
		case 123:
			callDeclared(evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 128:
			setCount((int) evalLong(p,runBlock,storePos));
			break;
		case 134:
			handleStatement134((int) evalLong(p,runBlock,storePos),(int) evalLong(p,runBlock,storePos));
			break;
		case 135:
			handleStatement135((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 136:
			handleStatement136();
			break;
		case 137:
			handleStatement137((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 139:
			handleStatement139(evalString(p,runBlock,storePos));
			break;
		case 140:
			handleStatement140(evalBool(p,runBlock,storePos));
			break;
		case 141:
			handleStatement141(evalBool(p,runBlock,storePos));
			break;
		case 142:
			handleStatement142(evalString(p,runBlock,storePos));
			break;
		case 143:
			handleStatement143(evalString(p,runBlock,storePos));
			break;
		case 151:
			handleStatement151(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 153:
			handleStatement153(evalLong(p,runBlock,storePos));
			break;
		case 154:
			handleStatement154(evalLong(p,runBlock,storePos));
			break;
		case 155:
			handleStatement155((byte) evalLong(p,runBlock,storePos));
			break;
		case 156:
			handleStatement156((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 157:
			handleStatement157((byte) evalLong(p,runBlock,storePos));
			break;
		case 158:
			handleStatement158((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 159:
			handleStatement159((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 160:
			handleStatement160((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 161:
			handleStatement161(evalString(p,runBlock,storePos));
			break;
		case 162:
			handleStatement162(evalString(p,runBlock,storePos));
			break;
		case 163:
			handleStatement163((byte) evalLong(p,runBlock,storePos));
			break;
		case 168:
			handleStatement168();
			break;
		case 175:
			handleStatement175((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 176:
			handleStatement176((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 177:
			handleStatement177((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 180:
			handleStatement180((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 181:
			handleStatement181();
			break;
		case 182:
			handleStatement182();
			break;
		case 183:
			handleStatement183();
			break;
		case 186:
			handleStatement186(evalStringOrNull(p,runBlock,storePos));
			break;
		case 187:
			handleStatement187(evalStringOrNull(p,runBlock,storePos));
			break;
		case 188:
			handleStatement188(evalStringOrNull(p,runBlock,storePos));
			break;
		case 189:
			handleStatement189((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 190:
			handleStatement190((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 191:
			handleStatement191((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 192:
			handleStatement192((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 193:
			handleStatement193();
			break;
		case 194:
			handleStatement194();
			break;
		case 195:
		case 196:
			// 196 reads one more byte operand; 195 passes 0 instead.
			handleStatement195(evalStringOrNull(p,runBlock,storePos),op==196?(byte) evalLong(p,runBlock,storePos):(byte) 0);
			break;
		case 197:
		case 253:{
			// The plain form repeats its single byte into all four arguments, and the separate
			// form reads all four. 235/236, 237/238, 242/254, 255/256 and 257/258 follow the same
			// pattern.
			boolean separate=op==253;
			byte b=(byte) evalLong(p,runBlock,storePos);
			handleStatement197(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 198:
			handleStatement198((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 199:
			handleStatement199((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 200:
		case 212:
			// 212 reads an extra string in third position; 200 passes null there.
			handleStatement200((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),op==212?evalStringOrNull(p,runBlock,storePos):null,evalStringOrNull(p,runBlock,storePos));
			break;
		case 201:
		case 202:
			handleStatement201((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),op==202?(byte) evalLong(p,runBlock,storePos):(byte) 0);
			break;
		case 203:
			handleStatement203(evalStringOrNull(p,runBlock,storePos));
			break;
		case 204:
			handleStatement204(evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalBool(p,runBlock,storePos),evalBool(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 205:
			handleStatement205((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 206:
			handleStatement206(evalString(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 207:
			handleStatement207(evalString(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 208:
			handleStatement208();
			break;
		case 209:
			handleStatement209();
			break;
		case 210:
			handleStatement210();
			break;
		case 211:
			handleStatement211(evalTable(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 213:
			handleStatement213((byte) evalLong(p,runBlock,storePos));
			break;
		case 214:
			handleStatement214((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 215:
			handleStatement215((short) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 220:
			handleStatement220(evalBool(p,runBlock,storePos));
			break;
		case 221:
			handleStatement221(evalBool(p,runBlock,storePos));
			break;
		case 222:
			handleStatement222(evalString(p,runBlock,storePos));
			break;
		case 224:
			handleStatement224(evalTable(p,runBlock,storePos));
			break;
		case 225:
			handleStatement46((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),null,null);
			break;
		case 226:
			createRecord((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),null,false);
			break;
		case 227:
			handleStatement227((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 228:
			handleStatement228(evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 229:
			handleStatement229((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 230:
			handleStatement230((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 231:
			handleStatement231((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos));
			break;
		case 232:
			handleStatement232((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 233:
			handleStatement233((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 234:
			handleStatement234((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 235:
		case 236:{
			boolean separate=op==236;
			short id=(short) evalLong(p,runBlock,storePos);
			String name=evalStringOrNull(p,runBlock,storePos);
			byte b=(byte) evalLong(p,runBlock,storePos);
			handleStatement235(id,name,b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 237:
		case 238:{
			boolean separate=op==238;
			short id=(short) evalLong(p,runBlock,storePos);
			String name=evalStringOrNull(p,runBlock,storePos);
			byte b=(byte) evalLong(p,runBlock,storePos);
			handleStatement237(id,name,b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 239:
			handleStatement239((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 240:
			handleStatement240((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 241:
			handleStatement241((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 242:
		case 254:{
			boolean separate=op==254;
			byte b=(byte) evalLong(p,runBlock,storePos);
			handleStatement242(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 244:
			handleStatement244((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 245:
			handleStatement245((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 246:
			handleStatement246((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 247:
			handleStatement247((byte) evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 248:
			handleStatement248((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 249:
			handleStatement249((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 250:
			handleStatement250((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 251:
			handleStatement251((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 252:
			handleStatement252((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 255:
		case 256:{
			boolean separate=op==256;
			byte b=(byte) evalLong(p,runBlock,storePos);
			handleStatement255(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 257:
		case 258:{
			boolean separate=op==258;
			byte b=(byte) evalLong(p,runBlock,storePos);
			handleStatement257(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 260:
			handleStatement260((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 261:
			handleStatement261((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 262:
			handleStatement262();
			break;
		case 264:
			handleStatement264((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 265:
			handleStatement265((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 266:
			handleStatement266((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 267:
			handleStatement267((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 268:
			handleStatement268((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 269:
			handleStatement269((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 270:
			handleStatement270((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 275:
			handleStatement275((byte) evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 276:
			handleStatement46((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 277:
			createRecord((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 278:
			handleStatement48((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 279:
			createRecord3((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 280:
			handleStatement280((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 281:
			handleStatement281((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 282:
			handleStatement282((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 283:
			handleStatement283((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 284:
			handleStatement284((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 285:
			handleStatement285((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 287:
			handleStatement287((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 288:
			handleStatement288(evalString(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos));
			break;
		case 289:
			handleStatement289();
			break;
		case 290:
			storeBytes(evalBytes(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		default:
			throw new IllegalArgumentException("Unknown Assignment " + idx + ": " + op);
		}
		return null;
	}

	/**
	 * Runs statements until one returns a tag; the end opcode gives tag 0. The index counts
	 * statements and is used only in the unknown-opcode message.
	 */
	private TaggedValue runBlock(final SeekableDataInput p, boolean runBlock)throws Exception {
		int main=0;
		while(true){
			NoOps.begin();
			TaggedValue res=runStatement(main,p, runBlock,true);
			if (res!=null)return res;
			NoOps.end();
			main++;
		}
	}

	private String evalString(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		return NumberFormatter.toText(ValueNode.unwrap(evalNode(p, true, thro,runBlock)));
	}

	// -1 adds, -2 multiplies and -3 concatenates the values of shared keys; -6 keeps the first table's value
	private Hashtable mergeTables(Hashtable frst,Hashtable second, short msg){
		Hashtable ht=new Hashtable();
		for (Enumeration e=frst.keys();e.hasMoreElements();){
			Object key=e.nextElement();
			// Shared keys under -1 and -2 are stored as text, so 1 and 2 under -1 give "3.0".
			if(msg!=-6 && second.containsKey(key)){
				Object a=frst.get(key);
				Object b=second.get(key);
				switch(msg){
				case -3:
					ht.put(key,NumberFormatter.toText(a).concat(NumberFormatter.toText(b))); break;
				case -2:
					ht.put(key,String.valueOf(NumberFormatter.toDouble(a)*NumberFormatter.toDouble(b))); break;
				case -1:
					ht.put(key,String.valueOf(NumberFormatter.toDouble(a)+NumberFormatter.toDouble(b))); break;
				default:
					// With strictMerge off, nothing is stored here and the second loop puts in the
					// second table's value.
					if(strictMerge)throw new IllegalArgumentException("Trying to merge arrays but encountered an unknown merge mode: "+msg);
				}
			}else{
				ht.put(key,frst.get(key));
			}
		}
		// Keys found only in the second table are added unchanged.
		for (Enumeration e=second.keys();e.hasMoreElements();){
			Object key=e.nextElement();
			if(!ht.containsKey(key)){
				ht.put(key,second.get(key));
			}
		}
		return ht;
	}
	private String evalStringOrNull(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		return NumberFormatter.toTextOrNull(ValueNode.unwrap(evalNode(p, true, thro,runBlock)));
	}

	/**
	 * Length as a script sees it: null and tables count 0, byte arrays their size, Doubles the
	 * length of their formatted text, and anything else its toString length.
	 */
	private int evalLength(SeekableDataInput p, boolean thro, boolean runBlock)throws Exception {
		Object o=ValueNode.unwrap(evalNode(p, true, thro,runBlock));
		if(o==null)return 0;
		o=ValueNode.unwrap(o);
		if(o==null)return 0;
		else if(o instanceof Hashtable)return 0;
		else if(o instanceof byte[])return((byte[])o).length;
		else if (o instanceof Double)return NumberFormatter.format("*0.0*", ((Double)o).doubleValue(), null).length();
		else return o.toString().length();
	}

	public static Hashtable createTable(String type,String role,String app,String feat,String modTyp,String lang){
		return TokenUtil.buildTable(type,role,app,feat,modTyp,lang);
	}
	public static Double createDouble(String param,String action,String format){
		return NumberUtil.parseDouble(param,action,format);
	}

	/**
	 * Builds keys by substitution. Start with with; for every key of values, each occurrence of
	 * that key is replaced by each key of its sub-table. For example, with="row_i" and
	 * values={i={1,2}} give {row_1,row_2}. Each value must be a Hashtable or the cast throws.
	 */
	public final Hashtable nestUnderKey(Hashtable values,String with){
		Enumeration e=values.keys();
		Hashtable res=new Hashtable();
		res.put(with,with);
		while(e.hasMoreElements()){
			String key=e.nextElement().toString();
			res=expandKeys(res,(Hashtable) values.get(key),key);
		}
		return res;
	}

	/**
	 * Evaluates the expression with full execution while recording every name it touches, then
	 * passes the names to reportDeclaredNames. The expression's side effects still happen.
	 */
	public void collectDeclaredNames(byte[] bs,int i)throws Exception {
		declaredNames=new Hashtable();
		evalBool(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
		reportDeclaredNames(declaredNames, i);
		declaredNames=null;
	}

	private byte[] randomIV(){
		byte[] iv=new byte[4];
		IV_RANDOM.nextBytes(iv);
		return iv;
	}

	/**
	 * Low 32 bits of the epoch millis, least significant byte first; millis 0x0504030201 give
	 * {01,02,03,04}.
	 */
	public byte[] currentTimeBytes(){
		if(fixedClock)return new byte[4];
		long time=System.currentTimeMillis();
		return new byte[]{(byte)(time>>0),(byte)(time>>8),(byte)(time>>16),(byte)(time>>24)};
	}

	/**
	 * Sets value at the key path and returns the new root. A null value removes the leaf, and
	 * tables left empty are removed up the chain, so the result can be null.
	 * setPath(null,5,..,{a,b},0) gives {a={b=5}}.
	 */
	public Object setPath(Object o,Object value,boolean append,String[] path,int i){
		if(path!=null && path.length>i){
			String key=path[i];
			// A null key ends the descent and leaves o unchanged.
			if(key!=null){
				Hashtable table;
				if(o instanceof Hashtable)table=(Hashtable)o;
				else table=new Hashtable();
				o=table;
				Object child=setPath(table.get(key),value,append,path,i+1);
				if(child==null)table.remove(key);
				else table.put(key,child);
				// An emptied table becomes null, so its parent removes the key as well.
				if(table.size()<=0)o=null;
			}
			return o;
		}
		return value;
	}

	/**
	 * Same pruning as setPath, with keys read from the stream until the list ends.
	 */
	protected Object storeAtPath(SeekableDataInput p,Object o,Object value,boolean thro,boolean runBlock)throws Exception {
		if(hasMoreParams(p)){
			Object key=ValueNode.unwrap(evalNode(p, true, thro,runBlock));
			if(key!=null){
				Hashtable table;
				if(o instanceof Hashtable)table=(Hashtable)o;
				else table=new Hashtable();
				String name=NumberFormatter.toText(key);
				Object child=storeAtPath(p,table.get(name),value,thro,runBlock);
				if(child==null)table.remove(name);
				else table.put(name,child);
				if(table.size()<=0)return null;
				return table;
			}
			// With a null key the remaining keys are still parsed, then o is returned unchanged.
			storeAtPath(p,null,null,thro,runBlock);
			return o;
		}
		return value;
	}

	/**
	 * Follows keys from the stream. A key that is missing, or used on a non-table, gives null, yet
	 * the remaining keys are still consumed.
	 */
	protected Object readPath(SeekableDataInput p,Object o,boolean thro)throws Exception {
		if(hasMoreParams(p)){
			Object key=ValueNode.unwrap(evalNode(p, true, thro,true));
			return readPath(p,key!=null && o instanceof Hashtable?((Hashtable)o).get(NumberFormatter.toText(key)):null,thro);
		}
		return o;
	}

	/**
	 * Records only the keys actually looked up in a table, so the list can be shorter than the
	 * path.
	 */
	protected Object readPathKeys(SeekableDataInput p,Object o,boolean thro,Vector keys)throws Exception {
		if(hasMoreParams(p)){
			Object key=ValueNode.unwrap(evalNode(p, true, thro,true));
			Object child=null;
			if(key!=null && o instanceof Hashtable){
				String name=NumberFormatter.toText(key);
				child=((Hashtable)o).get(name);
				keys.add(name);
			}
			return readPathKeys(p,child,thro,keys);
		}
		return o;
	}

	/**
	 * An empty script does nothing and skips scriptFinished; scriptFinished also is not reached
	 * when the script throws.
	 */
	public void runScript(byte[] bs)throws Exception {
		if(DataUtils.isEmpty(bs))return;
		runBlock(new SeekableDataInput(new SeekableByteArrayInput(bs)), true);
		scriptFinished();
	}

	/**
	 * Each key is looked up by its text; a missing key or a non-table yields null for the rest of
	 * the path.
	 */
	public Object getPath(Object o,Object[] path,int i){
		if(path!=null && path.length>i){
			Object key=path[i];
			o=getPath(key!=null && o instanceof Hashtable?((Hashtable)o).get(NumberFormatter.toText(key)):null,path,i+1);
		}
		return o;
	}

	public byte[] evaluateBytes(byte[] bs)throws Exception {
		return evalBytes(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
	}

	public boolean evaluateBool(byte[] bs)throws Exception {
		return evalBool(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
	}

	/**
	 * Function layout: unsigned parameter count, then bytesForBits(count) flag bytes, then a
	 * varint script id, then the statement block. The caller must pass exactly count arguments.
	 */
	public Object callFunction(byte[] bs,Object[] args)throws Exception {
		int length=args.length;
		SeekableDataInput in=new SeekableDataInput(new SeekableByteArrayInput(bs));
		// A stream of at most one byte holds no body, so the call returns null without checking
		// the argument count.
		if(in.available()<=1)return null;
		int count=Serializer.readUnsignedByte(in);
		if(length!=count)throw new IllegalArgumentException("Cannot call function: Illegal number of parameters: "+length+"!="+count);
		int flagLen=BitArray.bytesForBits(length);
		byte[] flags=new byte[flagLen];
		for(int i=0;i<flagLen;i++){
			flags[i]=Serializer.readByte(in);
		}
		int scriptId=Serializer.readVarInt(in);
		pushFrame();
		try {
			int i=0;
			while(i<length){
				Object o=args[i];
				i++;
				// Locals are numbered from 1. The first argument goes into local 1, so local 0 is
				// never a parameter.
				short idx=(short) i;
				// A node argument is bound to the local by reference, so assignments inside the
				// function reach the caller's variable.
				if(o!=null && o instanceof ValueNode){
					((ValueNode)o).bindLocal(this,idx);
					continue;
				}
				setLocal(idx,o);
			}
			// Execution is enabled only when the function belongs to the current script. Functions
			// from another script therefore cannot read locals or use the cipher opcodes. A block
			// that ends without a return yields null.
			return runBlock(in, scriptId==currentScriptId()).getValue();
		} finally {
			// The frame is popped even when the body throws, so the caller's locals are restored
			// on every path.
			popFrame();
		}
	}

	public long evaluateLong(byte[] bs)throws Exception {
		return evalLong(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
	}

	public String evaluateString(byte[] bs)throws Exception {
		return evalString(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
	}

	/**
	 * Id -1 is the id used when the event has no specific one.
	 */
	public void triggerEvent(String name){
		triggerEventWithId(name,(short) -1);
	}

	/**
	 * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2. NaN takes the last
	 * branch and gives 0, and values beyond the long range clamp to its limits.
	 */
	public static long roundToLong(double d){
		if(d>0)d+=.5;
		else if(d<0)d-=.5;
		else return (long)d;
		return(long)d;
	}

	protected abstract void handleStatement262();

	protected abstract String handleExpression293(short id);

	protected abstract void handleStatement210();

	public abstract void setVar(String name,Object value);

	public abstract Hashtable snapshotState();

	public abstract void handleStatement70(short id);

	protected abstract short handleExpression291(short id);

	public abstract void popFrame();

	protected abstract void handleStatement207(String name,long value);

	public abstract void setPathVar(String name,Object value,String path);

	protected abstract void handleStatement117();

	protected abstract Hashtable dexOperationTwo(Hashtable table);

	protected abstract String handleExpression292(short id);

	protected abstract void handleStatement208();

	public abstract void handleStatement233(short id,String name,byte value);

	public abstract void scriptFinished();

	public abstract byte[] makeBytes(byte value);

	public abstract void pushFrame();

	public abstract void storeBytes(byte[] data,String name);

	public abstract void handleStatement63(short id,String name,byte value);

	protected abstract void callDeclared(String first,String second,String third);

	protected abstract Hashtable handleExpression263(byte[] data);

	public abstract Object computeFunction(long value,String name,Hashtable first,Hashtable second);

	protected abstract Hashtable dexOperationZero(Hashtable table);

	public abstract void handleStatement232(short id,String name,byte value);

	protected abstract void handleStatement119(String first,String second,String third,Hashtable table1,Hashtable table2,Hashtable table3,Hashtable table4);

	public abstract long elapsedMillis();

	public abstract String labelOf(short id,String name);

	public abstract void handleStatement67(short id,String name);

	public abstract void handleStatement231(short id,String name,Byte first,Byte second,Byte third,Byte fourth);

	protected abstract void handleStatement205(short id,String name,long value);

	protected abstract void handleStatement121(String name,Hashtable table1,Hashtable table2,Hashtable table3,Hashtable table4);

	public abstract ValueNode localNode(short index);

	public abstract byte[] allocateBytes(short id,int length);

	public abstract void handleStatement267(short id,String name,byte value);

	public abstract void handleStatement227(byte first,byte second);

	protected abstract void handleStatement120(String name,Hashtable table1,Hashtable table2,Hashtable table3,Hashtable table4,Hashtable table5,
			Hashtable table6,Hashtable table7,Hashtable table8);

	public abstract Hashtable tableFor(long value,String name);

	protected abstract Hashtable dexOperationFour(Hashtable table);

	public abstract void handleStatement266(short id,String name,byte value);

	protected abstract void handleStatement213(byte value);

	protected abstract void handleStatement193();

	protected abstract boolean callMessage(String first,String second,String third,String fourth,Hashtable table1,Hashtable table2,Hashtable table3,
			Hashtable table4) throws Exception;

	protected abstract String currentFileName();

	public abstract Object lookupValue(String name);

	public abstract void handleStatement270(short id,String name,float value);

	protected abstract void handleStatement252(short id,String name,byte value);

	public abstract void handleStatement103(String name,Object value);

	public abstract void linOut(boolean enabled,String text);

	protected abstract byte byteThree();

	public abstract String textOf(short id,String name);

	protected abstract void handleStatement201(short id,String name,String text,byte value);

	public abstract void handleStatement244(short id,String name,byte first,byte second);

	protected abstract void handleStatement163(byte value);

	public abstract void handleStatement108(String name);

	protected abstract byte byteTwo();

	public abstract Object lookupGlobal(String name);

	public abstract void handleStatement264(short id,String name,byte value);

	protected abstract void handleStatement189(short id,String name,String text);

	protected abstract void handleStatement194();

	public abstract long computeLong(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3);

	protected abstract byte byteOne();

	public abstract void setBytes(short id,byte[] data);

	public abstract void handleStatement240(short id,String name,byte value);

	public abstract void handleStatement86();

	public abstract long computeLongWide(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3,
			int number4,int number5,int number6,int number7,int number8,int number9);

	public abstract String nameOf(byte value);

	public abstract Hashtable listRemoveResult(String name);

	public abstract void setBytesField(short id,String name,byte[] data);

	public abstract void setValueField(short id,Object value);

	public abstract void setCount(int count);

	public abstract int nextRandomInt();

	public abstract ImageInfo imageAt(short id);

	public abstract String replaceText(String text,String replacement);

	public abstract void handleStatement265(short id,String name,byte value);

	public abstract void writeBytesValue(long value,byte[] data);

	public abstract void handleStatement134(int first,int second);

	public abstract int nextRandomSeed();

	public abstract Object emptyValue();

	protected abstract Hashtable dexOperationOne(Hashtable table);

	protected abstract void handleStatement214(short id,String name,boolean enabled);

	public abstract void handleStatement51(String name);

	protected abstract void handleStatement113(String first,String second);

	public abstract Object pendingValue();

	public abstract void handleStatement66(short id,String name,byte first,byte second,byte third,byte fourth);

	protected abstract void handleStatement162(String name);

	public abstract void handleStatement204(long value,Hashtable table,boolean first,boolean second,boolean third);

	protected abstract void handleStatement114(String first,String second);

	public abstract Object lastRecord();

	public abstract void handleStatement153(long value);

	public abstract void handleStatement68(short id,byte value);

	protected abstract void handleStatement160(byte first,byte second);

	public abstract void handleStatement76();

	public abstract void handleStatement154(long value);

	public abstract Object currentRecord();

	public abstract void reportDeclaredNames(Hashtable names,int id);

	public abstract void handleStatement69(short id,String name,byte value);

	protected abstract void handleStatement188(String name);

	protected abstract void handleStatement181();

	public abstract void handleStatement94(byte value);

	public abstract Object lastIndex();

	public abstract void handleStatement101(short id);

	protected abstract void handleStatement235(short id,String name,byte first,byte second,byte third,byte fourth);

	public abstract void handleStatement40(String first,String second);

	protected abstract void handleStatement168();

	public abstract void handleStatement90(byte value);

	public abstract Object firstIndex();

	public abstract void handleStatement102(short id,String name);

	public abstract void handleStatement249(short id,String name,float value);

	protected abstract void handleStatement195(String name,byte value);

	protected abstract void handleStatement182();

	protected abstract Object handleExpression259(byte value);

	public abstract void handleStatement139(String name);

	public abstract void handleStatement248(short id,String name,float value);

	protected abstract void handleStatement197(byte first,byte second,byte third,byte fourth);

	public abstract void handleStatement289();

	protected abstract Object handleExpression243(byte value);

	public abstract void handleStatement151(long value,String name);

	public abstract void handleStatement285(short id,String name,boolean enabled);

	protected abstract void handleStatement242(byte first,byte second,byte third,byte fourth);

	protected abstract void handleStatement183();

	public abstract ImageInfo currentImage();

	protected abstract void handleStatement116();

	public abstract void handleStatement284(short id,String name,boolean enabled);

	protected abstract void handleStatement157(byte value);

	public abstract void handleStatement75(short id,byte[] data);

	public abstract byte[] checkPattern(String values,String regex,String dataType,double min,double max,String check);

	protected abstract String handleExpression221();

	protected abstract void handleStatement143(String name);

	protected abstract void handleStatement237(short id,String name,byte first,byte second,byte third,byte fourth);

	protected abstract void handleStatement203(String name);

	public abstract void handleStatement80(String name,Object value,short id);

	protected abstract Hashtable handleExpression223();

	protected abstract void listAdd(String name);

	protected abstract void handleStatement261(short id,String name,byte first,byte second);

	protected abstract void handleStatement158(byte first,byte second);

	public abstract void handleStatement84(String name,Object value);

	protected abstract String nameFor(byte value);

	protected abstract void handleStatement260(short id,String name,boolean enabled);

	protected abstract void handleStatement186(String name);

	public abstract void handleStatement60(String name,Hashtable table) throws IOException;

	public abstract byte[] byteStringAt(short id);

	public abstract ValueNode indexNode(short index);

	public abstract void handleStatement251(short id,String name,float value);

	protected abstract void handleStatement255(byte first,byte second,byte third,byte fourth);

	public abstract void handleStatement61(String first,String second,String third) throws IOException;

	public abstract byte[] setBytePair(short id,String name);

	public abstract long currentTimeValue();

	public abstract void handleStatement282(short id,String name,byte value);

	protected abstract void handleStatement257(byte first,byte second,byte third,byte fourth);

	public abstract void handleStatement71(short id,String text,String extra);

	public abstract byte[] bytesForShort(short id);

	public abstract byte[] bytesFlag(byte[] data,boolean flag);

	public abstract void handleStatement287(short id,String name,String text);

	public abstract void handleStatement241(short id,String name,byte value);

	public abstract void logError(String message,Exception e);

	public abstract byte[] setStringPair(short id,String name);

	public abstract byte[] setIndexed(byte[] data);

	public abstract void handleStatement250(short id,String name,String text);

	protected abstract void handleStatement222(String name);

	public abstract String stringAt(short id);

	public abstract byte[] handleExpression99(byte[] first,byte[] second,int number1,int number2,String text);

	public abstract void handleStatement283(short id,String name,boolean enabled);

	protected abstract void handleStatement224(Hashtable table);

	public abstract String stringOrNull(short id,String name);

	public abstract byte[] bytesRange(byte[] data,int from,int to,boolean flag);

	public abstract void handleStatement281(short id,String name,boolean enabled);

	protected abstract void handleStatement198(short id,String name,byte value);

	public abstract void createRecord(short msgId,String s,String v,String va,String type,String value,String flags,boolean newRec);

	public abstract String getStringAt(short id);

	protected abstract Integer handleExpression178(short id,Hashtable table);

	public abstract void handleStatement44(short id,String name);

	public abstract void handleStatement229(short id,String name,byte first,byte second);

	public abstract void createRecord3(short i,String s,String v,String b,String a,boolean val);

	public abstract String stringFor(short id,String name);

	public abstract boolean isFlagSet(short id);

	public abstract void handleStatement45(short id,String name,String text);

	protected abstract void handleStatement190(short id,String name,String text);

	public abstract void handleStatement48(short id,String name,Hashtable table1,Hashtable table2,Hashtable table3);

	protected abstract String currentValueName();

	public abstract boolean matchesPattern(String text);

	public abstract void handleStatement280(short id,String name,String text);

	public abstract void handleStatement176(short id,String name,String text);

	public abstract void handleStatement46(short id,Hashtable table1,Hashtable table2,Hashtable table3,Hashtable table4,Hashtable table5,Hashtable table6,
			Hashtable table7,Hashtable table8);

	protected abstract String currentDeviceId();

	public abstract boolean checkDate(long value,String name);

	public abstract void handleStatement268(short id,String name,byte value);

	protected abstract void handleStatement215(int id,byte value);

	public abstract int lengthOfShort(short id);

	public abstract String getCurrentFileName();

	public abstract boolean isDeviceReady();

	public abstract void handleStatement269(short id,String name,byte value);

	public abstract void handleStatement228(String first,String second);

	protected abstract void handleStatement142(String name);

	protected abstract String lastStackValue();

	public abstract boolean hasDefault();

	public abstract Hashtable listMatches(String name);

	protected abstract void handleStatement161(String name);

	public abstract void handleStatement275(byte value,boolean enabled);

	protected abstract void listRemove(String name);

	public abstract Byte handleExpression112();

	protected abstract void handleStatement159(byte first,byte second);

	public abstract void setLocal(short index,Object value);

	protected abstract Hashtable dexOperationThree();

	public abstract Cipher cipherFor();

	public abstract Hashtable listNames(String name);

	protected abstract void handleStatement187(String name);

	protected abstract void handleStatement155(byte value);

	public abstract int currentScriptId();

	public abstract Hashtable logValueOf(long value,boolean flag);

	protected abstract void handleStatement200(short id,String first,String second,String third,String fourth);

	protected abstract void handleStatement156(byte first,byte second);

	protected abstract Object handleExpression218(short id,String name);

	public abstract Hashtable computeTable(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3,
			int number4,int number5,int number6,int number7);

	protected abstract void handleStatement199(short id,String name,byte value);

	public abstract void handleStatement245(short id,String name,byte first,byte second);

	public abstract void handleStatement65();

	public abstract String defaultCharset();

	public abstract Hashtable computeTableWide(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3,
			int number4,int number5,int number6,int number7,int number8,int number9,int number10,int number11,int number12,int number13);

	public abstract void handleStatement62(short id,String name,Object value);

	protected abstract void handleStatement191(short id,String name,String text);

	public abstract void handleStatement88(short id);

	protected abstract String currentName();

	public abstract void handleStatement288(String name,Byte first,Byte second);

	public abstract void handleStatement180(short id,String name,byte value);

	public abstract void handleStatement175(short id,String name,String text);

	public abstract void handleStatement89(short id,String name);

	public abstract long currentSeconds();

	public abstract void registerCall(int delta,byte type,String name,String[] vars,Hashtable exceptionTypes);

	public abstract void handleStatement246(short id,String name,byte value);

	public abstract void handleStatement234(short id,String name,byte first,byte second);

	public abstract void handleStatement43();

	public abstract Object tableAt(long value,String name);

	public abstract void runTable(int index);

	public abstract void handleStatement230(short id,String name,byte first,byte second);

	public abstract void handleStatement41();

	public abstract short nameToIndex(String name);

	public abstract void setPathValue(int index,Object value);

	public abstract void triggerEventWithId(String name,short id);

	protected abstract void handleStatement192(short id,String name,String text);

	protected abstract void handleStatement141(boolean enabled);

	public abstract String handleExpression185();

	public abstract void handleStatement135(short id,String name);

	public abstract void handleStatement177(short id,String name,String text);

	public abstract void handleStatement64(short id,String name);

	public abstract Short handleExpression184();

	public abstract void setVarName(String name);

	public abstract void handleStatement136();

	public abstract void handleStatement239(short id,String name,byte value);

	public abstract void handleStatement42();

	public abstract Hashtable emptyTableValue();

	public abstract short resolveShort(String first,String second,Hashtable table);

	protected abstract void handleStatement206(String name,Hashtable table);

	public abstract void handleStatement137(short id,String name);

	public abstract void handleStatement247(byte value,boolean enabled,String first,String second,Byte extra,String third,String fourth);

	protected abstract void handleStatement140(boolean enabled);

	public abstract ValueNode varNode(String name);

	protected abstract void handleStatement211(Hashtable table,long value);

	protected abstract void handleStatement220(boolean enabled);

	public abstract void handleStatement111(String name);

	public abstract void handleStatement115();

	public abstract ValueNode declareVar(String name,String value);

	protected abstract void handleStatement209();

	protected abstract void handleStatement221(boolean enabled);

	public abstract boolean shiftedLong(long value,int shift,long other);
}
