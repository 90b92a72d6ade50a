/*
 * Supplies a MelRuntimeBase whose behaviour is almost entirely inert: the constructor hands the
 * base class a NoCipherResult, a flag of true and one Synevel built once in the static block, and
 * nearly every override either does nothing or returns null or 0. The only state kept here is
 * settings2, which setSetting fills. runAll is the one method with a sequence: it passes the same
 * tasks to four check steps in a fixed order and then calls completeChecks. Because defaults is
 * static, all instances share the same Synevel object.
 */
package app.stub;

import app.crypto.Cipher;
import app.crypto.NoCipherResult;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.mel.MelRuntimeBase;
import app.synevel.Synevel;
import app.synevel.Question;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Every instance shares defaults but owns its own settings2 table.
 */
public class StubSession extends MelRuntimeBase {

    // Values stored through setSetting
    private final Hashtable settings2 = new Hashtable();

    /**
     * The static block has already assigned defaults by the time any constructor runs, since class
     * initialization comes before the first instance, so the base class never receives a null
     * Synevel here.
     */
    public StubSession(final ManagerFactory consoleImpl) {
        super(consoleImpl, new NoCipherResult(), defaults, true);

    }

    @Override
    public void setSetting(String key, String value) {
        // Hashtable rejects null, so a null key or value throws NullPointerException; setting an
        // existing key again replaces its earlier value.
        settings2.put(key, value);
    }

    /**
     * Each call builds a new NoCipherResult, separate from the one the constructor passed to the
     * base class.
     */
    @Override
    public Cipher createCipher() { return new NoCipherResult(); }

    /**
     * Run every check step in order, then complete the checks.
     *
     * @param tasks the tasks handed to each step
     */
    public void runAll(Vector tasks) {
        // The four steps have empty bodies and never read tasks, so tasks may hold anything, even
        // be null, without error; completeChecks still runs last.
        checkSetup(tasks);
        checkSession(tasks);
        checkCapabilities(tasks);
        checkShutdown(tasks);
        completeChecks();
    }

    /**
     * Class.toString yields "class " plus the qualified name, e.g. "class app.stub.StubSession"; a
     * subclass reports its own name.
     */
    @Override
    public String toString() { return getClass().toString(); }

    /**
     * Each check step ignores tasks and returns at once.
     */
    private void checkSetup(Vector tasks) {
    }

    private void checkSession(Vector tasks) {
    }

    private void checkCapabilities(Vector tasks) {
    }

    private void checkShutdown(Vector tasks) {
    }
    /**
     * Synevel handed to the base class by the constructor.
     */
    private static final Synevel defaults;

    /**
     * Builds the placeholder synevel with mostly empty values.
     */
    static {
        // Every one-element array below holds its type's default value (zero, null or false), set
        // explicitly; bytes4 wraps one such byte array as its only row.
        byte b = 0;
        final byte[] bytes = new byte[1];
        bytes[0] = 0;
        final byte[] bytes2 = new byte[1];
        bytes2[0] = 0;
        byte b2 = 0;
        final byte[] bytes3 = new byte[1];
        bytes3[0] = 0;
        final byte[][] bytes4 = new byte[1][];
        final byte[] bytes5 = new byte[1];
        bytes5[0] = 0;
        bytes4[0] = bytes5;
        final String[] strings = new String[1];
        strings[0] = null;
        final boolean[] booleans = new boolean[1];
        booleans[0] = false;
        // bytes6 has no elements at all, while every other array here has exactly one.
        final byte[] bytes6 = new byte[0];
        // Arguments are positional and must match Synevel's constructor exactly. Because this
        // field is static, every StubSession hands this one Synevel to the base class.
        defaults = new Synevel(Integer.MAX_VALUE, 0, (short) 0, 0, 0L, (short) 0, (byte) 0, true,
                null, null, null, null, b, null, null, null, null,
                bytes, null, bytes2, bytes3, bytes4, strings, booleans, (byte) 0,
                (byte) 0, null, null, b2, null, null, true, "testMel", null, null, null, null, null, null,
                false, null, null, null, null, null, false, null, null,
                null, null, bytes6, false);
    }

    /**
     * Ending the script and stopping timers have no effect in this class.
     */
    @Override
    protected void endScript() {

    }

    @Override
    protected void stopTimers() {

    }

    /**
     * All setNamedByte variants discard their short, name and byte arguments; nothing is stored,
     * so later reads through getNamedBytes or getVariable still return null.
     */
    @Override
    public void setNamedByte(short a, String b, byte c) {

    }

    @Override
    public void addNamedByte(short a, String b, byte c) {

    }

    @Override
    public void removeNamedByte(short a, String b, byte c) {

    }

    @Override
    public void clearNamed(short a, String b) {

    }

    /**
     * Takes boxed Byte values, so nulls pass in without unboxing and are ignored like the rest.
     */
    @Override
    public void setNamedBytes4(short a, String b, Byte c, Byte d, Byte e, Byte f) {

    }

    @Override
    public void updateNamedByte(short a, String b, byte c) {

    }

    @Override
    public void setBytePair(byte a, byte b) {

    }

    @Override
    public void resetNamedByte(short a, String b, byte c) {

    }

    /**
     * Flag writes and block begin and end markers have no effect; calls in any order, or an
     * unbalanced begin and end, change nothing.
     */
    @Override
    protected void writeFlag(byte a) {

    }

    @Override
    protected void beginBlock() {

    }

    @Override
    public void setNamedFloat(short a, String b, float c) {

    }

    @Override
    protected void setNamedByteC(short a, String b, byte c) {

    }

    /**
     * The object is discarded; getVariable below returns null whatever was put here.
     */
    @Override
    public void putObject(String a, Object b) {

    }

    @Override
    protected void setNamedTagged(short a, String b, String c, byte d) {

    }

    @Override
    public void setNamedByteTwo(short a, String b, byte c, byte d) {

    }

    @Override
    protected void markByte(byte a) {

    }

    /**
     * Text is dropped; logOutput and clearLog are empty too, so nothing logged is kept.
     */
    @Override
    public void logText(String a) {

    }

    /**
     * Returns null for every name, including names passed to putObject or putValue.
     */
    @Override
    public Object getVariable(String a) {
        return null;
    }

    @Override
    public void setNamedByteD(short a, String b, byte c) {

    }

    @Override
    protected void setNamedStrings(short a, String b, String c) {

    }

    @Override
    protected void endBlock() {

    }

    @Override
    public void writeBytes(short a, byte[] b) {

    }

    @Override
    public void setNamedByteE(short a, String b, byte c) {

    }

    @Override
    public void logOutput() {

    }

    /**
     * Returns null for every byte value.
     */
    @Override
    public String describeByte(byte a) {
        return null;
    }

    @Override
    public void setNamedBytes(short a, String b, byte[] c) {

    }

    /**
     * Count and range are ignored; getCount still returns null and getSize 0.
     */
    @Override
    public void setCount(int a) {

    }

    @Override
    public void setNamedByteF(short a, String b, byte c) {

    }

    @Override
    public void setRange(int a, int b) {

    }

    /**
     * Default, current, next and last lookups all return null.
     */
    @Override
    public Object getDefault() {
        return null;
    }

    @Override
    protected void setNamedFlag(short a, String b, boolean c) {

    }

    @Override
    public Object getCurrent() {
        return null;
    }

    @Override
    public void setNamedBytes4B(short a, String b, byte c, byte d, byte e, byte f) {

    }

    @Override
    protected void addName(String a) {

    }

    @Override
    public Object getNext() {
        return null;
    }

    /**
     * Timestamps given to setTime and setStamp are not recorded.
     */
    @Override
    public void setTime(long t) {

    }

    @Override
    public void setShortByte(short a, byte b) {

    }

    @Override
    protected void setBytePairB(byte a, byte b) {

    }

    @Override
    public void setStamp(long a) {

    }

    @Override
    public Object getLast() {
        return null;
    }

    @Override
    public void setNamedByteG(short a, String b, byte c) {

    }

    @Override
    protected void removeName(String a) {

    }

    @Override
    protected void recordStep() {

    }

    /**
     * Returns a null Object, not a number, so callers that cast and unbox it get a
     * NullPointerException.
     */
    @Override
    public Object getCount() {
        return null;
    }

    @Override
    public void disableItem(short a) {

    }

    @Override
    protected void setNamedBytes4C(short a, String b, byte c, byte d, byte e, byte f) {

    }

    @Override
    protected void resetCounters() {

    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public void setNamedText(short a, String b) {

    }

    @Override
    public void setNamedFloatB(short a, String b, float c) {

    }

    @Override
    protected void writeByteField(String a, byte b) {

    }

    @Override
    protected void openFrame() {

    }

    /**
     * Lookup by byte value or by index returns null in both cases.
     */
    @Override
    protected Object getByValue(byte a) {
        return null;
    }

    @Override
    public void setText(String a) {

    }

    @Override
    public void setNamedFloatC(short a, String b, float c) {

    }

    @Override
    protected void setFourBytes(byte a, byte b, byte c, byte d) {

    }

    @Override
    protected Object getByIndex(byte a) {
        return null;
    }

    @Override
    public void setStampedText(long a, String b) {

    }

    @Override
    public void setNamedFlagB(short a, String b, boolean c) {

    }

    @Override
    protected void setFourBytesB(byte a, byte b, byte c, byte d) {

    }

    @Override
    protected void closeFrame() {

    }

    @Override
    protected void resetState() {

    }

    @Override
    public void setNamedFlagC(short a, String b, boolean c) {

    }

    @Override
    protected void writeFlagB(byte a) {

    }

    /**
     * Returns null; setLabel below ignores its argument, so no label is ever held.
     */
    @Override
    protected String getLabel() {
        return null;
    }

    /**
     * Restore marks for both paths record nothing.
     */
    @Override
    protected void markForRestore(String a) {

    }

    @Override
    protected void setNamedBytes4D(short a, String b, byte c, byte d, byte e, byte f) {

    }

    @Override
    protected void checkName(String a) {

    }

    /**
     * Always returns null, regardless of what setSetting has put into settings2.
     */
    @Override
    protected Hashtable getSettings() {
        return null;
    }

    @Override
    protected void markForRestoreBackup(String a) {

    }

    @Override
    protected void writeCompactField(short a, String b, byte c, byte d) {

    }

    @Override
    protected void setBytePairC(byte a, byte b) {

    }

    @Override
    public void putValue(String a, Object b) {

    }

    @Override
    protected void writeBoolField(short a, String b, boolean c) {

    }

    @Override
    protected void setLabel(String a) {

    }

    /**
     * Byte lookups by id or by name return null, never an empty array.
     */
    @Override
    public byte[] getBytes(short a) {
        return null;
    }

    @Override
    public void setNamedFloatD(short a, String b, float c) {

    }

    @Override
    protected void setFourBytesC(byte a, byte b, byte c, byte d) {

    }

    @Override
    public byte[] getNamedBytes(short a, String b) {
        return null;
    }

    @Override
    public void setNamedByteH(short a, String b, byte c) {

    }

    @Override
    protected void setFourBytesD(byte a, byte b, byte c, byte d) {

    }

    @Override
    public byte[] getBytesById(short a) {
        return null;
    }

    @Override
    public void setNamedPair(short a, String b, String c) {

    }

    @Override
    public void setNamedByteI(short a, String b, byte c) {

    }

    @Override
    public byte[] getNamedBytesB(short a, String b) {
        return null;
    }

    @Override
    public void setNamedPairB(short a, String b, String c) {

    }

    @Override
    protected void setFormat(String a) {

    }

    /**
     * Name and text lookups return null for every id.
     */
    @Override
    public String getNameById(short a) {
        return null;
    }

    @Override
    public void setNamedFlagD(short a, String b, boolean c) {

    }

    /**
     * The table is ignored; settings2 is neither replaced nor merged with it.
     */
    @Override
    protected void setSettings(Hashtable a) {

    }

    @Override
    public String getNamedText(short a, String b) {
        return null;
    }

    @Override
    public void setNamedFlagE(short a, String b, boolean c) {

    }

    @Override
    protected void setNamedByteJ(short a, String b, byte c) {

    }

    /**
     * All record fields, including the trailing flag, are discarded.
     */
    @Override
    public void setRecord(short a, String b, String c, String d, String e, String f, String g, boolean h) {

    }

    @Override
    public String getNameB(short a) {
        return null;
    }

    @Override
    public void setNamedEntry(short a, String b) {

    }

    @Override
    public void setNamedPairTwo(short a, String b, byte c, byte d) {

    }

    @Override
    public String getTextById(short a, String b) {
        return null;
    }

    @Override
    public void setRecordB(short a, String b, String c, String d, String e, boolean f) {

    }

    @Override
    public void setNamedPairC(short a, String b, String c) {

    }

    @Override
    protected void setNamedPairD(short a, String b, String c) {

    }

    /**
     * Each Hashtable argument is ignored and left unchanged by this call.
     */
    @Override
    public void setTables(short a, String b, Hashtable c, Hashtable d, Hashtable e) {

    }

    @Override
    public void setNamedPairE(short a, String b, String c) {

    }

    @Override
    public void setNamedPairF(short a, String b, String c) {

    }

    @Override
    public void setAllTables(short a, Hashtable b, Hashtable c, Hashtable d, Hashtable e, Hashtable f, Hashtable g, Hashtable h, Hashtable i) {

    }

    @Override
    public void setNamedByteK(short a, String b, byte c) {

    }

    @Override
    protected void setIndexedByte(int a, byte b) {

    }

    /**
     * Returns null, so no file manager object is ever produced.
     */
    @Override
    public Question getFileManager() {
        return null;
    }

    @Override
    public void setNamedByteL(short a, String b, byte c) {

    }

    @Override
    public void setPairText(String a, String b) {

    }

    /**
     * Returns null instead of a DataAccessManager.
     */
    @Override
    public DataAccessManager getOptions() {
        return null;
    }

    /**
     * Backup paths passed here are not stored.
     */
    @Override
    protected void setMdBackupPath(String a) {

    }

    @Override
    protected void addEntry(String a) {

    }

    @Override
    public void setByteFlag(byte a, boolean b) {

    }

    @Override
    protected void setTsBackupPath(String a) {

    }

    @Override
    protected void setBytePairD(byte a, byte b) {

    }

    @Override
    protected void removeEntry(String a) {

    }

    @Override
    protected void setByteValue(byte a) {

    }

    /**
     * Reports a size of zero whatever has been added through addEntry or addName.
     */
    @Override
    public int getSize() {
        return 0;
    }

    @Override
    protected void setNamedQuad(short a, String b, String c, String d, String e) {

    }

    @Override
    protected void setBytePairE(byte a, byte b) {

    }

    @Override
    protected void setNamedByteM(short a, String b, byte c) {

    }

    @Override
    public void setNamedPairThree(short a, String b, byte c, byte d) {

    }

    /**
     * Nothing is buffered, so flush has no work to do.
     */
    @Override
    public void flush() {

    }

    @Override
    protected void setNamedPairG(short a, String b, String c) {

    }

    @Override
    public void clearItem(short a) {

    }

    /**
     * Both Byte arguments may be null; the call ignores all three.
     */
    @Override
    public void log(String a, Byte b, Byte c) {

    }

    @Override
    public void setNamedByteN(short a, String b, byte c) {

    }

    @Override
    public void setNamedPairH(short a, String b, String c) {

    }

    @Override
    public void setNamed(short a, String b) {

    }

    @Override
    public void setNamedByteO(short a, String b, byte c) {

    }

    @Override
    public void setNamedPairI(short a, String b, byte c, byte d) {

    }

    /**
     * Has no effect, and in particular leaves settings2 and its stored values in place.
     */
    @Override
    public void reset() {

    }

    @Override
    public void setNamedPairJ(short a, String b, byte c, byte d) {

    }

    @Override
    protected void setNamedPairK(short a, String b, String c) {

    }

    /**
     * Returns null, not the class name that toString reports.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setNamedOnly(short a, String b) {

    }

    @Override
    public void setNamedPairL(short a, String b, String c) {

    }

    @Override
    public void setNamedValue(short a, String b) {

    }

    /**
     * Returns a null Short; unboxing the result to a short throws NullPointerException.
     */
    @Override
    public Short getShortValue() {
        return null;
    }

    @Override
    public void clearLog() {

    }

    @Override
    public void setNamedByteP(short a, String b, byte c) {

    }

    @Override
    public void setNamedOnlyB(short a, String b) {

    }

    /**
     * All seven arguments, boxed Byte included, are accepted and ignored.
     */
    @Override
    public void setComplex(byte a, boolean b, String c, String d, Byte e, String f, String g) {

    }

    /**
     * Both flag setters ignore their boolean argument.
     */
    @Override
    protected void setFlagOne(boolean a) {

    }

    @Override
    protected void setFlagTwo(boolean a) {

    }
}
