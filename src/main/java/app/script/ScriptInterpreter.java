package app.script;

import app.codec.Base64Codec;
import app.core.DeflateCompressionCodec;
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
	 * Non-null only while loadScript runs. Name-reading opcodes add their names here,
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
		String[] keys=DataUtils.sortedKeys(d,true,null,null);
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
	public static Hashtable splitToTable(String text,String separator){
		Hashtable ht=new Hashtable();
		splitInto(text,separator,ht);
		return ht;
	}
	/**
	 * Keys continue from the table's current size, so splitting into a non-empty table appends
	 * after the existing entries.
	 */
	private static void splitInto(String text,String separator,Hashtable table){
		int po=text.indexOf(separator);
		if(po==-1)table.put(Long.toString(table.size()),text);
		else for(;po>=0;po=text.indexOf(separator)) {
			table.put(Long.toString(table.size()),text.substring(0,po));
			text=text.substring(po+separator.length());
			po=text.indexOf(separator);
			if(po==-1)table.put(Long.toString(table.size()),text);
		}
	}
	/**
	 * Returns the index-th part, counting from 0, or null when there are fewer parts. For example,
	 * "a;b;c" on ";" gives "b" for 1, "c" for 2 and null for 3. A negative index always gives null.
	 */
	public static String nthPart(String text,String separator,long index){
		int po=text.indexOf(separator);
		if(po>=0) {
			if(index==0)return text.substring(0,po);
			return nthPart(text.substring(po+separator.length()),separator,index-1);
		}else if(index==0)return text;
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
			setDisplayState(Serializer.readVarInt(p));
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
			fireEvent(delta,typ,v,vars, excTypes);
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
			return StringUtil.bytesToString(valueCipher.process(encryptionValue, encryptionIV));
		}else return "";
	}
	/**
	 * Wraps text in quote on both sides; for example, "'" turns a into 'a'.
	 */
	private static String wrapWith(String text, String quote) {
		return quote+text+quote;
	}
	/**
	 * Produces "<base64 iv>#<base64 ciphertext>" from the UTF-8 bytes of value, the format
	 * decryptField reads back.
	 */
	public static String encryptField(String value,byte[] encryptionIV,Cipher valueCipher){
		byte[] encryptionValue = valueCipher.process(StringUtil.getUtf8Bytes(value),encryptionIV);
		String magicString = StringUtil.bytesToString(Base64Codec.encode(encryptionValue));
		String encIV = StringUtil.bytesToString(Base64Codec.encode(encryptionIV));
		return encIV + "#" + magicString;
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
			return DataUtils.bytesEqual(NumberFormatter.toBytes(a),NumberFormatter.toBytes(b));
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
			return readBinaryAll((short) evalLong(p,runBlock,storePos),(int) evalLong(p,runBlock,storePos));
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
			// A blank encoding falls back to getDefaultEncoding(). If that is blank too, or the name
			// is unsupported, the platform default is used.
			if(StringUtil.isBlank(enc)) enc=getDefaultEncoding();
			try {
				if(!StringUtil.isBlank(enc)) return new String(name,enc);
			} catch (UnsupportedEncodingException e) {
				writeErrorMessage("The specified encoding: " + enc + " is not supported on your device. castDataToString was executed using the device's default encoding instead", e);
			}
			return new String(name);
		}
		case -123:
			return longToBytes(evalLong(p,runBlock,storePos),1,true);
		case -122:
			return longToBytes(evalLong(p,runBlock,storePos),2,evalBool(p,runBlock,storePos));
		case -121:
			return isSuspended()?Boolean.TRUE:Boolean.FALSE;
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
			if(StringUtil.isBlank(enc)) enc=getDefaultEncoding();
			try {
				if(!StringUtil.isBlank(enc)) return val.getBytes(enc);
			} catch (UnsupportedEncodingException e) {
				writeErrorMessage("The specified encoding: " + enc + " is not supported on your device. castStringToData was executed using the device's default encoding instead", e);
			}
			return val.getBytes();
		}
		case -116:{
			long height=getDisplayImage().getHeight();
			return new Long(height);
		}
		case -115:{
			long width=getDisplayImage().getWidth();
			return new Long(width);
		}
		case -114:
			return nestUnderKey(evalTable(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -113:
			return loadIcon((byte) evalLong(p,runBlock,storePos));
		case -112:{
			long idx=findEncryptionPasswordIndex(evalString(p,runBlock,storePos));
			return new Long(idx);
		}
		case -111:{
			String s=evalString(p,runBlock,storePos);
			String to=evalString(p,runBlock,storePos);
			if (declaredNames!=null) {
				declaredNames.put(s,s);
			}
			return getGlobalVariableValueWithNamespace(s,to);
		}
		case -110:{
			String s=evalString(p,runBlock,storePos);
			if (declaredNames!=null) {
				declaredNames.put(s,s);
			}
			return getGlobalVariableValue(s);
		}
		case -109:{
			long millis=getSystemIdentifier();
			return new Long(millis);
		}
		case -108:
		case -107:{
			// A missing image gives null rather than 0.
			ImageInfo img= getImage((short) evalLong(p,runBlock,storePos));
			if(img==null)return null;
			int i= msgId==-107?img.getWidth():img.getHeight();
			return new Long(i);
		}
		case -106:
			return invokeFunction(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
		case -105:
			return new Long(createRecord(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos)));
		case -104:
			return getSnapshot(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -103:
			return queryRecords(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos));
		case -102:
			return getStoredData(evalString(p,runBlock,storePos));
		case -101:
			return readDataContainer(evalString(p,runBlock,storePos));
		case -100:
			return getKeyValue(evalString(p,runBlock,storePos));
		case -99:
			return imageMergeSignatures(evalBytes(p,runBlock,storePos),evalBytes(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -98:
			return toPcx(evalBytes(p,runBlock,storePos));
		case -97:
			return createTable(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -96:{
			long size=available((short) evalLong(p,runBlock,storePos));
			return new Long(size);
		}
		case -95:
			return drawText(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalDouble(p,runBlock,storePos),evalDouble(p,runBlock,storePos),evalString(p,runBlock,storePos));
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
			return readBinaryAll((short) evalLong(p,runBlock,storePos),-1);
		case -91:
			return getRecord();
		case -90:
			return getQueue();
		case -89:
			return getGroup((short) evalLong(p,runBlock,storePos));
		case -88:
			return getEntry((short) evalLong(p,runBlock,storePos));
		case -87:
			return getTarget();
		case -86:
			return getLastIndex();
		case -85:
			return getMode((byte) evalLong(p,runBlock,storePos));
		case -84:{
			long po=evalLong(p,runBlock,storePos);
			Object to=ValueNode.unwrap(evalNode(p,true,runBlock,storePos));
			String isName=getMode((byte) po);
			if(isName!=null && to!=null) return new Boolean(isName.equals(NumberFormatter.toText(to)));
			return new Boolean(false);
		}
		case -83:
			return new Boolean(!StringUtil.isBlank(getGroup((short) evalLong(p,runBlock,storePos))));
		case -82:
			return new Boolean(!StringUtil.isBlank(getEntry((short) evalLong(p,runBlock,storePos))));
		case -81:
			return getSelectedItem();
		case -80:
			return getOption();
		case -79:
			return DataUtils.subBytes(evalBytes(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos));
		case -78:
			return DataUtils.concat(evalBytes(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
		case -77:
			return getChunk((short) evalLong(p,runBlock,storePos));
		case -76:
			return getBytes2((short) evalLong(p,runBlock,storePos));
		case -75:
			return getDump((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -74:
			return getBlob((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -73:
			return new Boolean(!StringUtil.isBlank(getHeader((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos))));
		case -72:
			return new Boolean(!StringUtil.isBlank(getFrame((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos))));
		case -71:
			return getHeader((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -70:
			return getFrame((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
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
			return getPlatformType();
		case -64:
			return readProperty(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -63:
			return readProperties(evalString(p,runBlock,storePos));
		case -62:
			return new Boolean(isDirectory(evalString(p,runBlock,storePos)));
		case -61:{
			long res=getStartTime();
			return new Long(res);
		}
		case -60:{
			long res=getLastRunTime();
			return new Long(res);
		}
		case -59:
			return new Boolean(isNetworkConnected());
		case -58:
			return new Boolean(isConnectionOpen((short) evalLong(p,runBlock,storePos)));
		case -57:
			return discover(evalString(p,runBlock,storePos));
		case -56:
			return readTextAll((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -55:
			return readTextLine((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case -54:
			return readTextAll((short) evalLong(p,runBlock,storePos),null);
		case -53:
			return readTextLine((short) evalLong(p,runBlock,storePos),null);
		case -52:
			return new Short(connect(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalTable(p,runBlock,storePos)));
		case -51:
			return new Short(connect(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),new Hashtable()));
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
			return decryptField(evalString(p,runBlock,storePos), getStreamBuffer());
		case -44:
			if (!runBlock) throw new IllegalStateException("Cipher call from wrong Synevel");
			return encryptField(evalString(p,runBlock,storePos),randomIV(), getStreamBuffer());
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
			setDisplayItem(idx, o);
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
			return getDefaultLogLevel();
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
			boolean ok=validateRequest(v,v2,s,s2,(Hashtable) g.getValue(),(Hashtable) m.getValue(),(Hashtable) y.getValue(),vd);
			// resolveCurrent runs only after the handler, so it sees the tables as the handler
			// left them.
			g.resolveCurrent(this,runBlock);
			m.resolveCurrent(this,runBlock);
			y.resolveCurrent(this,runBlock);
			return ok;
		}
		case 152:
			return new Boolean(isVariableDefined(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos)));
		case 178:
			return getRequestId((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos));
		case 179:{
			short operation=(short) evalLong(p,runBlock,storePos);
			Hashtable table=evalTable(p,runBlock,storePos);
			switch(operation){
			case 0:
				return getResponseBuffer(table);
			case 1:
				return prepareRequest(table);
			case 2:
				return buildHeaderTable(table);
			case 3:
				return getRequestTable();
			case 4:
				return parseTemplate(table);
			default:
				// Only operations 0 to 4 exist; any other value throws.
				throw new IllegalArgumentException("Invalid dex operation - " + operation);
			}
		}
		case 184:
			return getCode();
		case 185:
			return getName();
		case 216:
			return new DeflateCompressionCodec().encode(evalBytes(p,runBlock,storePos));
		case 217:
			return new DeflateCompressionCodec().decode(evalBytes(p,runBlock,storePos));
		case 218:
		case 219:
			return getCustomProperty((short) evalLong(p,runBlock,storePos),msgId==219?evalStringOrNull(p,runBlock,storePos):null);
		case 221:
			return getText();
		case 223:
			return getTable();
		case 243:
			return getRadioGroupId((byte) evalLong(p,runBlock,storePos));
		case 259:
			return getRadioGroupClientKey((byte) evalLong(p,runBlock,storePos));
		case 263:
			return getImageInfo(evalBytes(p,runBlock,storePos));
		case 291:
			return new Short(getHttpResponseCode((short) evalLong(p,runBlock,storePos)));
		case 292:
			return getHttpResponseMessage((short) evalLong(p,runBlock,storePos));
		case 293:
			return getHttpErrorStream((short) evalLong(p,runBlock,storePos));
		case 6:
			return new Long(Serializer.readVarLong(p));
		case 7:
			return new Boolean(Serializer.readBool(p));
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
			return getLocalVariableValue(Serializer.readShort(p)).load(this,p,runBlock,!thro);
		case 13:{
			String name=Serializer.readString(p);
			if (declaredNames!=null) {
				declaredNames.put(name,name);
			}
			return getGlobalVariableValue(name).load(this,p,runBlock,!thro);
		}
		case 14:{
			short idx=Serializer.readShort(p);
			// Local variables exist only while execution is enabled, which a call from another
			// script does not have.
			if(!runBlock)throw new IllegalStateException("Illegal local var access: " + idx);
			return getOrCreateVariable(idx).load(this,p,runBlock,!thro);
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
			return getRecordData(evalLong(p,runBlock,storePos),false);
		case 125:
			return getStoredValue(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
		case 126:
			return resizeImage(evalBytes(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case 127:
			return toBitEncoded(evalBytes(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case 129:
			return queryRecordsFiltered(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos));
		case 130:
			return new Long(insertTableEntry(evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos)));
		case 131:
			return hasSessionEntry(evalLong(p,runBlock,storePos),(int)evalLong(p,runBlock,storePos),evalLong(p,runBlock,storePos));
		case 132:
			return getCookies();
		case 133:
			return getResponseHeaders();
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
			return getDeviceName();
		case 149:
			return TokenUtil.format(ValueNode.unwrap(evalNode(p,true,runBlock,storePos)));
		case 150:
			return TokenUtil.parseValue(evalString(p,runBlock,storePos));
		case 164:
			return new Byte(getLocationSource());
		case 165:
			return new Byte(getSignalType());
		case 166:
			return new Byte(getNetworkBearer());
		case 167:
			return getAppName();
		case 169:
			return getDeviceProperty((byte) evalLong(p,runBlock,storePos));
		case 170:
			return getVersionString();
		case 171:
			return getBuildVersion();
		case 172:
			return getServerUrl();
		case 173:
			return parseDate(evalString(p,runBlock,storePos),evalBool(p,runBlock,storePos));
		case 174:
			return getRecordData(evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos));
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
		short targetOp=readOpcode(op);
		switch(targetOp){
		case 12:
			targetNode= getLocalVariableValue(Serializer.readShort(op));
			targetNode.saveTo(this,op,targetNode, valueNode,runBlock,false,reachable);
			break;
		case 13:
			String name=Serializer.readString(op);
			targetNode= getGlobalVariableValue(name);
			targetNode.saveTo(this,op,targetNode, valueNode,runBlock,false,reachable);
			// Only assignments to named variables are reported through setLogPrefix; indexed and
			// local targets are not.
			setLogPrefix(name);
			break;
		case 14:
			short idx=Serializer.readShort(op);
			if(!runBlock)throw new IllegalStateException("Illegal local var access: "+idx+"="+valueNode);
			targetNode= getOrCreateVariable(idx);
			targetNode.saveTo(this,op,targetNode, valueNode,runBlock,false,reachable);
			break;
		default:
			throw new IllegalArgumentException("var assignment  "+targetOp);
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
			if(i==(littleEnd?len-1:0) && signed && len<8 && (0x80L & tmp)!= 0){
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
			setTsBackupPath(evalString(p, runBlock,storePos));
			break;
		case 5:
			setMdBackupPath(evalString(p, runBlock,storePos));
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
				NoOps.doNothingElse();
				String name= e.nextElement().toString();
				// Both bounds are inclusive string comparisons; bounds "b" and "d" keep b, c and d
				// but not "ba5"-style keys above "d".
				if( (sortKeyMin==null|| sortKeyMin.compareTo(name)<=0) && (sortKeyMax==null|| sortKeyMax.compareTo(name)>=0)){
					setVariableValue(vn,name);
					// The body substream is shared between passes, so it is rewound before each
					// one.
					sub.setPosition(pos);
					TaggedValue str=runBlock(sub, runBlock);
					if(str.getTag()==1)return str;
					// Tag 3 (continue) needs no check: the next key simply follows.
					if(str.getTag()==2) break;
				}
				NoOps.doNothing();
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
					TaggedValue result=runBlock(p.subStream(len2), runBlock);
					// Return, break and continue from a branch are passed up to the enclosing loop
					// or block.
					if(result.getTag()==1 || result.getTag()==2 || result.getTag()==3)return result;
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
					NoOps.doNothingElse();
					cond.setPosition(condPos);
					if(!evalBool(cond, runBlock, true))break;
					body.setPosition(bodyPos);
					TaggedValue str=runBlock(body, runBlock);
					if(str.getTag()==1)return str;
					if(str.getTag()==2)break;
					NoOps.doNothing();
				}
			}
			break;
		}
		case 37:{
			boolean ascending=Serializer.readBool(p);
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
			String[] sortedKeys=DataUtils.sortedKeys(hashtable, ascending, sortKeyMin, sortKeyMax);
			int enTr=Serializer.readVarInt(p);
			SeekableDataInput sub=p.subStream(enTr);
			int pos=sub.getPosition();
			p.skipBytes(enTr);
			int to=sortedKeys.length;
			for(int i=0;i<to;i++) {
				NoOps.doNothingElse();
				String key=sortedKeys[i];
				// A null key ends the loop early.
				if(key==null) break;
				setVariableValue(vn,key);
				sub.setPosition(pos);
				TaggedValue str=runBlock(sub, runBlock);
				if(str.getTag()==1)return str;
				if(str.getTag()==2) break;
				NoOps.doNothing();
			}
			break;
		}
		case 38:
			notifyLoad((short) evalLong(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 39:
			notifyMask((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 40:
			notifySlotText(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 41:
			clearStack();
			break;
		case 42:
			popScope();
			break;
		case 43:
			flushOutput();
			break;
		case 44:
			notifyGroup((short) evalLong(p,runBlock,storePos),NumberFormatter.toText(evalStringOrNull(p,runBlock,storePos)));
			break;
		case 45:
			notifyHeaderText((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),NumberFormatter.toText(evalString(p,runBlock,storePos)));
			break;
		case 46:
			notifyMapFull((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),null,null,null,null,null);
			break;
		case 47:
			notifyFull((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),null,null,null,null,false);
			break;
		case 48:
			notifyMap((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),null,null);
			break;
		case 49:
			notifyHeader((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),null,false);
			break;
		case 50:
			writeErrorMessage(evalString(p,runBlock,storePos),null);
			break;
		case 51:
			onUnit(evalStringOrNull(p,runBlock,storePos));
			break;
		case 52:
			storeBinary(evalLong(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 59:{
			long delay=evalLong(p,runBlock,storePos);
			// Sleeps on the interpreting thread; zero or negative delays are ignored.
			if(delay>0)Thread.sleep(delay);
			break;
		}
		case 60:
			writeProperties(evalString(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 61:
			writeProperty(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 62:
			setCustomProperty((short) evalLong(p,runBlock,storePos),null,ValueNode.unwrap(evalNode(p, true,runBlock, storePos)));
			break;
		case 63:
			notifyDischarge((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 64:
			notifyWarn((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 65:
			closeScope();
			break;
		case 66:
			notifyPending((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 67:
			notifyFault((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 68:
			notifyQueue((short) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 69:
			notifyRecord((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 70:
			close((short) evalLong(p,runBlock,storePos));
			break;
		case 71:
			writeTextToStream((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),null);
			break;
		case 72:
			writeTextToStream((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 73:
			// 73 and 74 behave like 71 and 72 with a newline added to the text.
			writeTextToStream((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos)+"\n",null);
			break;
		case 74:
			writeTextToStream((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos)+"\n",evalString(p,runBlock,storePos));
			break;
		case 75:
			writeBinaryToStream((short) evalLong(p,runBlock,storePos),evalBytes(p,runBlock,storePos));
			break;
		case 76:
			dumpState();
			break;
		case 77:
			setCustomProperty((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),ValueNode.unwrap(evalNode(p, true,runBlock, storePos)));
			break;
		case 78:
			return new TaggedValue(null,(byte) 2);
		case 79:
			return new TaggedValue(null,(byte) 3);
		case 80:
			writeDataContainer(evalString(p,runBlock,storePos),ValueNode.unwrap(evalNode(p, true,runBlock, storePos)),(short) evalLong(p,runBlock,storePos));
			break;
		case 84:
			notifyTableInfo(evalString(p,runBlock,storePos),ValueNode.unwrap(evalNode(p, true,runBlock, storePos)));
			break;
		case 86:
			logOutput();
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
			TaggedValue result;
			// The body runs from a substream, so p stays at the matched offset. Skipping
			// deflSize-off1 then lands just after the case region, and the default block length
			// that follows is skipped too.
			if(off1>=0){
				p.skipBytes(off1);
				result=runBlock(p.subStream(off2), runBlock);
				p.skipBytes(deflSize-off1);
				p.skipBytes(Serializer.readVarInt(p));
			}else{
				p.skipBytes(deflSize);
				// The default block runs directly on p, not on a substream. It must therefore end
				// with its own end-of-block opcode so the enclosing block resumes right after it.
				// A default length of 0 means there is no default.
				if(Serializer.readVarInt(p)>0) result=runBlock(p, runBlock);
				else result=null;
			}
			// Return, break and continue from the chosen case are passed to the enclosing block or
			// loop.
			if (result!=null&&(result.getTag()==1 || result.getTag()==2 || result.getTag()==3))return result;
			break;
		}
		case 88:
			onRelease((short) evalLong(p,runBlock,storePos));
			break;
		case 89:
			notifyStop((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 90:
		case 91:
		case 92:
		case 93:
			// 90 to 93 are passed to the same handler as 0 to 3; 94 to 97 below work the same way.
			enableMenuOption((byte) (op-90));
			break;
		case 94:
		case 95:
		case 96:
		case 97:
			disableMenuOption((byte) (op-94));
			break;
		case 98:
			setEncryptionPassword(evalString(p,runBlock,storePos));
			break;
		case 99:
			setEncryptionPassword(evalString(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 100:{
			String name=evalString(p,runBlock,storePos);
			Object value=ValueNode.unwrap(evalNode(p, true,runBlock, storePos));
			String path=evalStringOrNull(p,runBlock,storePos);
			// Without a path the whole variable is replaced; with one, only the value at that path
			// is set.
			if(path!=null)setGlobalVariableValueWithNamespace(name,value,path);
			else setGlobalVariableValue(name,value);
			setLogPrefix(name);
			break;
		}
		case 101:
			onSlot((short) evalLong(p,runBlock,storePos));
			break;
		case 102:
			notifyTarget((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 103:
			notifyInfo(evalStringOrNull(p,runBlock,storePos),evalRaw(p,runBlock,storePos));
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
					setVariableValue(Serializer.readShort(p),ex.getMessage());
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
			onKey(evalStringOrNull(p,runBlock,storePos));
			break;
		case 110:
			connectNetwork(evalBool(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 111:
			setHostName(evalString(p,runBlock,storePos));
			break;
		case 113:
			unzipArchive(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 114:
			deployWebapp(evalString(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 115:
			markPoint();
			break;
		case 116:
			resetState();
			break;
		case 117:
			endScript();
			break;
		case 119:
			startRequest(evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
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
			processRequestResult(name,(Hashtable) n1.getValue(),(Hashtable) n2.getValue(),(Hashtable) n3.getValue(),(Hashtable) n4.getValue(),(Hashtable) n5.getValue(),(Hashtable) n6.getValue(),t1,t2);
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
			processReply(name,(Hashtable) n1.getValue(),(Hashtable) n2.getValue(),(Hashtable) n3.getValue(),t);
			n1.resolveCurrent(this,runBlock);
			n2.resolveCurrent(this,runBlock);
			n3.resolveCurrent(this,runBlock);
			break;
		}
		case 123:
			onUpdate(evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 128:
			onMaskEnd((int) evalLong(p,runBlock,storePos));
			break;
		case 134:
			onNoteRange((int) evalLong(p,runBlock,storePos),(int) evalLong(p,runBlock,storePos));
			break;
		case 135:
			notifyName((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 136:
			pushScope();
			break;
		case 137:
			notifyAlarm((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 139:
			setLogFile(evalString(p,runBlock,storePos));
			break;
		case 140:
			setGlobalFlag(evalBool(p,runBlock,storePos));
			break;
		case 141:
			setLocalFlag(evalBool(p,runBlock,storePos));
			break;
		case 142:
			markForRestore(evalString(p,runBlock,storePos));
			break;
		case 143:
			markForRestoreBackup(evalString(p,runBlock,storePos));
			break;
		case 151:
			onVariant(evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 153:
			onQueueTime(evalLong(p,runBlock,storePos));
			break;
		case 154:
			onTime(evalLong(p,runBlock,storePos));
			break;
		case 155:
			onLinkMode((byte) evalLong(p,runBlock,storePos));
			break;
		case 156:
			onLinkRange((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 157:
			onWaitState((byte) evalLong(p,runBlock,storePos));
			break;
		case 158:
			onTableState((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 159:
			onLinkPair((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 160:
			onQueueState((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 161:
			onLinkName(evalString(p,runBlock,storePos));
			break;
		case 162:
			onPending(evalString(p,runBlock,storePos));
			break;
		case 163:
			onJoinEnd((byte) evalLong(p,runBlock,storePos));
			break;
		case 168:
			resetCounters();
			break;
		case 175:
			onReleaseText((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 176:
			onMap((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 177:
			onNameText((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos));
			break;
		case 180:
			notifyRelease((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 181:
			recordStep();
			break;
		case 182:
			openFrame();
			break;
		case 183:
			closeFrame();
			break;
		case 186:
			onZone(evalStringOrNull(p,runBlock,storePos));
			break;
		case 187:
			onLinkValue(evalStringOrNull(p,runBlock,storePos));
			break;
		case 188:
			onRecord(evalStringOrNull(p,runBlock,storePos));
			break;
		case 189:
			notifyKeyDetail((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 190:
			onHeader((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 191:
			onLinkDetail((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 192:
			onStartText((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 193:
			beginBlock();
			break;
		case 194:
			endBlock();
			break;
		case 195:
		case 196:
			// 196 reads one more byte operand; 195 passes 0 instead.
			writeByteField(evalStringOrNull(p,runBlock,storePos),op==196?(byte) evalLong(p,runBlock,storePos):(byte) 0);
			break;
		case 197:
		case 253:{
			// The plain form repeats its single byte into all four arguments, and the separate
			// form reads all four. 235/236, 237/238, 242/254, 255/256 and 257/258 follow the same
			// pattern.
			boolean separate=op==253;
			byte b=(byte) evalLong(p,runBlock,storePos);
			onUnitState(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 198:
			onFrame((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 199:
			notifyLinkState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 200:
		case 212:
			// 212 reads an extra string in third position; 200 passes null there.
			notifyLinkFull((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),op==212?evalStringOrNull(p,runBlock,storePos):null,evalStringOrNull(p,runBlock,storePos));
			break;
		case 201:
		case 202:
			notifyJoin((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),op==202?(byte) evalLong(p,runBlock,storePos):(byte) 0);
			break;
		case 203:
			onText(evalStringOrNull(p,runBlock,storePos));
			break;
		case 204:
			storeRecord(evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalBool(p,runBlock,storePos),evalBool(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 205:
			speak((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 206:
			sendMessage(evalString(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 207:
			recordValue(evalString(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 208:
			enterLoop();
			break;
		case 209:
			continueLoop();
			break;
		case 210:
			exitLoop();
			break;
		case 211:
			sendWithTimeout(evalTable(p,runBlock,storePos),(short) evalLong(p,runBlock,storePos));
			break;
		case 213:
			writeFlag((byte) evalLong(p,runBlock,storePos));
			break;
		case 214:
			notifyOption((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 215:
			onMapIndex((short) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 220:
			onEnabledChanged(evalBool(p,runBlock,storePos));
			break;
		case 221:
			onFlagState(evalBool(p,runBlock,storePos));
			break;
		case 222:
			onDump(evalString(p,runBlock,storePos));
			break;
		case 224:
			onEntryTable(evalTable(p,runBlock,storePos));
			break;
		case 225:
			notifyMapFull((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),null,null);
			break;
		case 226:
			notifyFull((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),null,false);
			break;
		case 227:
			setAttributeOverride((byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 228:
			onLinkText(evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 229:
			onGroup((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 230:
			onStartState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 231:
			notifyFaultDetail((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos));
			break;
		case 232:
			notifyEnergy((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 233:
			notifyCharge((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 234:
			onStopState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 235:
		case 236:{
			boolean separate=op==236;
			short id=(short) evalLong(p,runBlock,storePos);
			String name=evalStringOrNull(p,runBlock,storePos);
			byte b=(byte) evalLong(p,runBlock,storePos);
			notifySlot(id,name,b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 237:
		case 238:{
			boolean separate=op==238;
			short id=(short) evalLong(p,runBlock,storePos);
			String name=evalStringOrNull(p,runBlock,storePos);
			byte b=(byte) evalLong(p,runBlock,storePos);
			notifyText(id,name,b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 239:
			onWarnState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 240:
			notifyLoadState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 241:
			onChunk((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 242:
		case 254:{
			boolean separate=op==254;
			byte b=(byte) evalLong(p,runBlock,storePos);
			onVariantState(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 244:
			notifyTable((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 245:
			onLinkPairState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 246:
			notifyStopState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 247:
			onAlarm((byte) evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 248:
			setAnswerWeight((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 249:
			setAnswerScore((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 250:
			setAnswerText((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 251:
			setAnswerMaxScore((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 252:
			notifyIndexState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 255:
		case 256:{
			boolean separate=op==256;
			byte b=(byte) evalLong(p,runBlock,storePos);
			onAmountState(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 257:
		case 258:{
			boolean separate=op==258;
			byte b=(byte) evalLong(p,runBlock,storePos);
			onBlobState(b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b,separate?(byte) evalLong(p,runBlock,storePos):b);
			break;
		}
		case 260:
			notifyVariant((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 261:
			notifyJoinState((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 262:
			stopTimers();
			break;
		case 264:
			setAnswerStyle((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 265:
			setAnswerLayout((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 266:
			setAnswerFlag((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 267:
			setAnswerSpan((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 268:
			setAnswerBits((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 269:
			setAnswerTypeValue((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 270:
			setAnswerRate((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(float) evalDouble(p,runBlock,storePos));
			break;
		case 275:
			onLinkFlag((byte) evalLong(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 276:
			notifyMapFull((short) evalLong(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 277:
			notifyFull((short) evalLong(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 278:
			notifyMap((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos),evalTable(p,runBlock,storePos));
			break;
		case 279:
			notifyHeader((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalString(p,runBlock,storePos),evalString(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 280:
			notifyMapText((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 281:
			notifyFrame((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 282:
			notifyBlob((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),(byte) evalLong(p,runBlock,storePos));
			break;
		case 283:
			notifyEntry((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 284:
			notifyZone((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 285:
			notifyWait((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalBool(p,runBlock,storePos));
			break;
		case 287:
			notifyChunk((short) evalLong(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos),evalStringOrNull(p,runBlock,storePos));
			break;
		case 288:
			log(evalString(p,runBlock,storePos),evalByte(p,runBlock,storePos),evalByte(p,runBlock,storePos));
			break;
		case 289:
			syncState();
			break;
		case 290:
			saveImageToMediaStorage(evalBytes(p,runBlock,storePos),evalString(p,runBlock,storePos));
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
			NoOps.doNothingElse();
			TaggedValue res=runStatement(main,p, runBlock,true);
			if (res!=null)return res;
			NoOps.doNothing();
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
		return TokenUtil.parseToHashtable(type,role,app,feat,modTyp,lang);
	}
	public static Double createDouble(String param,String action,String format){
		return NumberUtil.parseDecimal(param,action,format);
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
	 * passes the names to showMessage. The expression's side effects still happen.
	 */
	public void loadScript(byte[] bs,int i)throws Exception {
		declaredNames=new Hashtable();
		evalBool(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
		showMessage(declaredNames, i);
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
	 * An empty script does nothing and skips finishScript; finishScript also is not reached
	 * when the script throws.
	 */
	public void runBytes(byte[] bs)throws Exception {
		if(DataUtils.isEmptyBytes(bs))return;
		runBlock(new SeekableDataInput(new SeekableByteArrayInput(bs)), true);
		finishScript();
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

	public byte[] evalToBytes(byte[] bs)throws Exception {
		return evalBytes(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
	}

	public boolean evalToBool(byte[] bs)throws Exception {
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
		enterScope();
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
					((ValueNode)o).setIndex(this,idx);
					continue;
				}
				setVariableValue(idx,o);
			}
			// Execution is enabled only when the function belongs to the current script. Functions
			// from another script therefore cannot read locals or use the cipher opcodes. A block
			// that ends without a return yields null.
			return runBlock(in, scriptId==getCount()).getValue();
		} finally {
			// The frame is popped even when the body throws, so the caller's locals are restored
			// on every path.
			exitScope();
		}
	}

	public long evalToLong(byte[] bs)throws Exception {
		return evalLong(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
	}

	public String evalToString(byte[] bs)throws Exception {
		return evalString(new SeekableDataInput(new SeekableByteArrayInput(bs)), true, true);
	}

	/**
	 * Slot -1 puts the password into the first empty key slot.
	 */
	public void setEncryptionPassword(String name){
		setEncryptionPassword(name,(short) -1);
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

	protected abstract void stopTimers();

	protected abstract String getHttpErrorStream(short id);

	protected abstract void exitLoop();

	public abstract void setGlobalVariableValue(String name,Object value);

	public abstract Hashtable getCookies();

	public abstract void close(short id);

	protected abstract short getHttpResponseCode(short id);

	public abstract void exitScope();

	protected abstract void recordValue(String name,long value);

	public abstract void setGlobalVariableValueWithNamespace(String name,Object value,String path);

	protected abstract void endScript();

	protected abstract Hashtable buildHeaderTable(Hashtable table);

	protected abstract String getHttpResponseMessage(short id);

	protected abstract void enterLoop();

	public abstract void notifyCharge(short id,String name,byte value);

	public abstract void finishScript();

	public abstract byte[] loadIcon(byte value);

	public abstract void enterScope();

	public abstract void saveImageToMediaStorage(byte[] data,String name);

	public abstract void notifyDischarge(short id,String name,byte value);

	protected abstract void onUpdate(String docType,String userDefined,String userDefinedName);

	protected abstract Hashtable getImageInfo(byte[] data);

	public abstract Object invokeFunction(long value,String name,Hashtable first,Hashtable second);

	protected abstract Hashtable getResponseBuffer(Hashtable table);

	public abstract void notifyEnergy(short id,String name,byte value);

	protected abstract void startRequest(String docType,String userDefined,String userDefinedName,Hashtable haccKeys,Hashtable rtypes,Hashtable itypes,Hashtable ptypes);

	public abstract long getSystemIdentifier();

	public abstract String readTextLine(short connectionId,String encoding);

	public abstract void notifyFault(short id,String name);

	public abstract void notifyFaultDetail(short id,String name,Byte first,Byte second,Byte third,Byte fourth);

	protected abstract void speak(short id,String name,long value);

	protected abstract void processReply(String profileId,Hashtable profileData,Hashtable doctypes,Hashtable igroups,Hashtable groups);

	public abstract ValueNode getOrCreateVariable(short index);

	public abstract byte[] readBinaryAll(short id,int length);

	public abstract void setAnswerSpan(short id,String name,byte value);

	public abstract void setAttributeOverride(byte first,byte second);

	protected abstract void processRequestResult(String profileId,Hashtable profileData,Hashtable doctypes,Hashtable igroups,Hashtable groups,Hashtable haccKeys,
			Hashtable rtypes,Hashtable itypes,Hashtable ptypes);

	public abstract Hashtable getSnapshot(long value,String name);

	protected abstract Hashtable parseTemplate(Hashtable table);

	public abstract void setAnswerFlag(short id,String name,byte value);

	protected abstract void writeFlag(byte value);

	protected abstract void beginBlock();

	protected abstract boolean validateRequest(String docId,String docType,String userDefined,String userDefinedName,Hashtable documentData,Hashtable positionMap,Hashtable itemMap,
			Hashtable params) throws Exception;

	protected abstract String getAppName();

	public abstract Object readDataContainer(String name);

	public abstract void setAnswerRate(short id,String name,float value);

	protected abstract void notifyIndexState(short id,String name,byte value);

	public abstract void notifyInfo(String name,Object value);

	public abstract void connectNetwork(boolean enabled,String text);

	protected abstract byte getNetworkBearer();

	public abstract String readTextAll(short connectionId,String encoding);

	protected abstract void notifyJoin(short id,String name,String text,byte value);

	public abstract void notifyTable(short id,String name,byte first,byte second);

	protected abstract void onJoinEnd(byte value);

	public abstract void onKey(String name);

	protected abstract byte getSignalType();

	public abstract Object getKeyValue(String name);

	public abstract void setAnswerStyle(short id,String name,byte value);

	protected abstract void notifyKeyDetail(short id,String name,String text);

	protected abstract void endBlock();

	public abstract long createRecord(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3);

	protected abstract byte getLocationSource();

	public abstract void notifyLoad(short id,byte[] data);

	public abstract void notifyLoadState(short id,String name,byte value);

	public abstract void logOutput();

	public abstract long insertTableEntry(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3,
			int number4,int number5,int number6,int number7,int number8,int number9);

	public abstract String getMode(byte value);

	public abstract Hashtable readProperties(String type);

	public abstract void notifyMask(short id,String name,byte[] data);

	public abstract void setLocalVariableValue(short id,Object value);

	public abstract void onMaskEnd(int count);

	public abstract int nextRandomInt();

	public abstract ImageInfo getImage(short id);

	public abstract String readProperty(String type,String key);

	public abstract void setAnswerLayout(short id,String name,byte value);

	public abstract void storeBinary(long value,byte[] data);

	public abstract void onNoteRange(int first,int second);

	public abstract int nextRandomSeed();

	public abstract Object getOption();

	protected abstract Hashtable prepareRequest(Hashtable table);

	protected abstract void notifyOption(short id,String name,boolean enabled);

	public abstract void onUnit(String name);

	protected abstract void unzipArchive(String archivePath,String destinationDirPath);

	public abstract Object getSelectedItem();

	public abstract void notifyPending(short id,String name,byte first,byte second,byte third,byte fourth);

	protected abstract void onPending(String name);

	public abstract void storeRecord(long value,Hashtable table,boolean first,boolean second,boolean third);

	protected abstract void deployWebapp(String archivePath,String destinationPath);

	public abstract Object getQueue();

	public abstract void onQueueTime(long value);

	public abstract void notifyQueue(short id,byte value);

	protected abstract void onQueueState(byte first,byte second);

	public abstract void dumpState();

	public abstract void onTime(long value);

	public abstract Object getRecord();

	public abstract void showMessage(Hashtable names,int id);

	public abstract void notifyRecord(short id,String name,byte value);

	protected abstract void onRecord(String name);

	protected abstract void recordStep();

	public abstract void disableMenuOption(byte value);

	public abstract Object getLastIndex();

	public abstract void onSlot(short id);

	protected abstract void notifySlot(short id,String name,byte first,byte second,byte third,byte fourth);

	public abstract void notifySlotText(String first,String second);

	protected abstract void resetCounters();

	public abstract void enableMenuOption(byte value);

	public abstract Object getTarget();

	public abstract void notifyTarget(short id,String name);

	public abstract void setAnswerScore(short id,String name,float value);

	protected abstract void writeByteField(String name,byte value);

	protected abstract void openFrame();

	protected abstract Object getRadioGroupClientKey(byte value);

	public abstract void setLogFile(String name);

	public abstract void setAnswerWeight(short id,String name,float value);

	protected abstract void onUnitState(byte first,byte second,byte third,byte fourth);

	public abstract void syncState();

	protected abstract Object getRadioGroupId(byte value);

	public abstract void onVariant(long value,String name);

	public abstract void notifyWait(short id,String name,boolean enabled);

	protected abstract void onVariantState(byte first,byte second,byte third,byte fourth);

	protected abstract void closeFrame();

	public abstract ImageInfo getDisplayImage();

	protected abstract void resetState();

	public abstract void notifyZone(short id,String name,boolean enabled);

	protected abstract void onWaitState(byte value);

	public abstract void writeBinaryToStream(short id,byte[] data);

	public abstract byte[] drawText(String values,String regex,String dataType,double min,double max,String check);

	protected abstract String getText();

	protected abstract void markForRestoreBackup(String name);

	protected abstract void notifyText(short id,String name,byte first,byte second,byte third,byte fourth);

	protected abstract void onText(String name);

	public abstract void writeDataContainer(String name,Object value,short id);

	protected abstract Hashtable getTable();

	protected abstract void setMdBackupPath(String name);

	protected abstract void notifyJoinState(short id,String name,byte first,byte second);

	protected abstract void onTableState(byte first,byte second);

	public abstract void notifyTableInfo(String name,Object value);

	protected abstract String getDeviceProperty(byte value);

	protected abstract void notifyVariant(short id,String name,boolean enabled);

	protected abstract void onZone(String name);

	public abstract void writeProperties(String type,Hashtable newProperties) throws IOException;

	public abstract byte[] getBytes2(short id);

	public abstract ValueNode getLocalVariableValue(short index);

	public abstract void setAnswerMaxScore(short id,String name,float value);

	protected abstract void onAmountState(byte first,byte second,byte third,byte fourth);

	public abstract void writeProperty(String type,String key,String value) throws IOException;

	public abstract byte[] getBlob(short id,String name);

	public abstract long getLastRunTime();

	public abstract void notifyBlob(short id,String name,byte value);

	protected abstract void onBlobState(byte first,byte second,byte third,byte fourth);

	public abstract void writeTextToStream(short connectionId,String text,String encoding);

	public abstract byte[] getChunk(short id);

	public abstract byte[] toBitEncoded(byte[] data,boolean flag);

	public abstract void notifyChunk(short id,String name,String text);

	public abstract void onChunk(short id,String name,byte value);

	public abstract void writeErrorMessage(String message,Exception e);

	public abstract byte[] getDump(short id,String name);

	public abstract byte[] toPcx(byte[] data);

	public abstract void setAnswerText(short id,String name,String text);

	protected abstract void onDump(String name);

	public abstract String getEntry(short id);

	public abstract byte[] imageMergeSignatures(byte[] first,byte[] second,int number1,int number2,String text);

	public abstract void notifyEntry(short id,String name,boolean enabled);

	protected abstract void onEntryTable(Hashtable table);

	public abstract String getFrame(short id,String name);

	public abstract byte[] resizeImage(byte[] data,int from,int to,boolean flag);

	public abstract void notifyFrame(short id,String name,boolean enabled);

	protected abstract void onFrame(short id,String name,byte value);

	public abstract void notifyFull(short msgId,String s,String v,String va,String type,String value,String flags,boolean newRec);

	public abstract String getGroup(short id);

	protected abstract Integer getRequestId(short id,Hashtable table);

	public abstract void notifyGroup(short id,String name);

	public abstract void onGroup(short id,String name,byte first,byte second);

	public abstract void notifyHeader(short i,String s,String v,String b,String a,boolean val);

	public abstract String getHeader(short id,String name);

	public abstract boolean isConnectionOpen(short id);

	public abstract void notifyHeaderText(short id,String name,String text);

	protected abstract void onHeader(short id,String name,String text);

	public abstract void notifyMap(short id,String name,Hashtable table1,Hashtable table2,Hashtable table3);

	protected abstract String getServerUrl();

	public abstract boolean isDirectory(String text);

	public abstract void notifyMapText(short id,String name,String text);

	public abstract void onMap(short id,String name,String text);

	public abstract void notifyMapFull(short id,Hashtable table1,Hashtable table2,Hashtable table3,Hashtable table4,Hashtable table5,Hashtable table6,
			Hashtable table7,Hashtable table8);

	protected abstract String getBuildVersion();

	public abstract boolean isVariableDefined(long value,String name);

	public abstract void setAnswerBits(short id,String name,byte value);

	protected abstract void onMapIndex(int id,byte value);

	public abstract int available(short id);

	public abstract String getPlatformType();

	public abstract boolean isNetworkConnected();

	public abstract void setAnswerTypeValue(short id,String name,byte value);

	public abstract void onLinkText(String first,String second);

	protected abstract void markForRestore(String name);

	protected abstract String getDeviceName();

	public abstract boolean isSuspended();

	public abstract Hashtable discover(String name);

	protected abstract void onLinkName(String name);

	public abstract void onLinkFlag(byte value,boolean enabled);

	protected abstract void setTsBackupPath(String name);

	public abstract Byte getDefaultLogLevel();

	protected abstract void onLinkPair(byte first,byte second);

	public abstract void setVariableValue(short index,Object value);

	protected abstract Hashtable getRequestTable();

	public abstract Cipher getStreamBuffer();

	public abstract Hashtable getStoredData(String name);

	protected abstract void onLinkValue(String name);

	protected abstract void onLinkMode(byte value);

	public abstract int getCount();

	public abstract Hashtable getRecordData(long value,boolean flag);

	protected abstract void notifyLinkFull(short id,String first,String second,String third,String fourth);

	protected abstract void onLinkRange(byte first,byte second);

	protected abstract Object getCustomProperty(short id,String name);

	public abstract Hashtable queryRecords(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3,
			int number4,int number5,int number6,int number7);

	protected abstract void notifyLinkState(short id,String name,byte value);

	public abstract void onLinkPairState(short id,String name,byte first,byte second);

	public abstract void closeScope();

	public abstract String getDefaultEncoding();

	public abstract Hashtable queryRecordsFiltered(long value,String text1,String text2,String text3,String text4,String text5,int number1,int number2,int number3,
			int number4,int number5,int number6,int number7,int number8,int number9,int number10,int number11,int number12,int number13);

	public abstract void setCustomProperty(short id,String name,Object value);

	protected abstract void onLinkDetail(short id,String name,String text);

	public abstract void onRelease(short id);

	protected abstract String getVersionString();

	public abstract void log(String message,Byte logLevel,Byte logDestination);

	public abstract void notifyRelease(short id,String name,byte value);

	public abstract void onReleaseText(short id,String name,String text);

	public abstract void notifyStop(short id,String name);

	public abstract long getStartTime();

	public abstract void fireEvent(int delta,byte type,String name,String[] vars,Hashtable exceptionTypes);

	public abstract void notifyStopState(short id,String name,byte value);

	public abstract void onStopState(short id,String name,byte first,byte second);

	public abstract void flushOutput();

	public abstract Object getStoredValue(long value,String name);

	public abstract void setDisplayState(int index);

	public abstract void onStartState(short id,String name,byte first,byte second);

	public abstract void clearStack();

	public abstract short findEncryptionPasswordIndex(String password);

	public abstract void setDisplayItem(int index,Object value);

	public abstract void setEncryptionPassword(String password,short slot);

	protected abstract void onStartText(short id,String name,String text);

	protected abstract void setLocalFlag(boolean enabled);

	public abstract String getName();

	public abstract void notifyName(short id,String name);

	public abstract void onNameText(short id,String name,String text);

	public abstract void notifyWarn(short id,String name);

	public abstract Short getCode();

	public abstract void setLogPrefix(String name);

	public abstract void pushScope();

	public abstract void onWarnState(short id,String name,byte value);

	public abstract void popScope();

	public abstract Hashtable getResponseHeaders();

	public abstract short connect(String url,String accessMode,Hashtable params);

	protected abstract void sendMessage(String name,Hashtable table);

	public abstract void notifyAlarm(short id,String name);

	public abstract void onAlarm(byte value,boolean enabled,String first,String second,Byte extra,String third,String fourth);

	protected abstract void setGlobalFlag(boolean enabled);

	public abstract ValueNode getGlobalVariableValue(String name);

	protected abstract void sendWithTimeout(Hashtable table,long value);

	protected abstract void onEnabledChanged(boolean enabled);

	public abstract void setHostName(String name);

	public abstract void markPoint();

	public abstract ValueNode getGlobalVariableValueWithNamespace(String name,String value);

	protected abstract void continueLoop();

	protected abstract void onFlagState(boolean enabled);

	public abstract boolean hasSessionEntry(long value,int shift,long other);
}
