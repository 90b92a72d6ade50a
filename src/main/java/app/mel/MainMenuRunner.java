/*
 * Extends MelRuntimeBase with a host synevel. Both constructors pass their arguments to the base
 * class and keep the synevel as host, and getCount reports that host's muid. Every other method
 * here has an empty body or returns null, so the notifications, state callbacks and answer setters
 * it declares have no effect, and its getters yield no data. Callers that read a getter must
 * handle null.
 */
package app.mel;

import app.crypto.Cipher;
import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.synevel.Synevel;
import app.synevel.Question;

import java.util.Hashtable;

public class MainMenuRunner extends MelRuntimeBase {
	/**
	 * Held here as well as passed to the base, because getCount reads its muid; it is set once at
	 * construction.
	 */
	protected final Synevel host;

	public MainMenuRunner(ManagerFactory aManagerFactory,
			Cipher aMelExtensions, Synevel aHost, boolean aSwapEndianess) {
		super(aManagerFactory, aMelExtensions, aHost, aSwapEndianess);

		// Stores the same reference handed to super.
		host = aHost;
	}

	/**
	 * A runner over a synevel's open data access, as question screens use it: the data access
	 * hands over the synevel's script variables and cipher.
	 */
	public MainMenuRunner(ManagerFactory aManagerFactory, DataAccessManager aDataAccess) {
		super(aManagerFactory, aDataAccess);

		// The host comes from the data access rather than a parameter, so getCount reads the muid
		// of the synevel the data access reports at construction time.
		host = aDataAccess.getSynevel();
	}

	/**
	 * Reads the host on every call, nothing is cached, so the result follows any change to the
	 * synevel's muid.
	 */
	public int getCount() {
		return host.getMuid();
	}

	public String toString() {
		// Class.toString prefixes "class ", so for this class the result is
		// MainMenuMELRunner=[class app.mel.MainMenuRunner]; a subclass shows its own name.
		return "MainMenuMELRunner=[" + this.getClass().toString()
				+ "]";
	}

	/**
	 * Empty, so a call to stop timers has no effect in this runner.
	 */
	protected void stopTimers() {

	}

	/**
	 * The charge, discharge and energy notifications each take an address, text and flag and
	 * ignore all three.
	 */
	public void notifyCharge(short aMelAddress, String aText, byte aFlag) {

	}

	public void notifyDischarge(short aMelAddress, String aText, byte aFlag) {

	}

	public void notifyEnergy(short aMelAddress, String aText, byte aFlag) {

	}

	/**
	 * Fault reports, with or without the detail bytes, are dropped, and no getter later reflects
	 * them.
	 */
	public void notifyFault(short aMelAddress, String aText) {

	}

	public void notifyFaultDetail(short aMelAddress, String aText,
			Byte aFormatUID, Byte aSeverity, Byte aCheckSum, Byte aDetailSize) {
	}

	/**
	 * Answer setters keep no state, so setting a span, flag, style or layout leaves every later
	 * read unchanged.
	 */
	public void setAnswerSpan(short aMelAddress, String aText, byte aFlag) {
	}

	public void setAttributeOverride(byte aChkSum, byte aFlag) {

	}

	public void setAnswerFlag(short aMelAddress, String aText, byte aFlag) {

	}

	/**
	 * Writing a flag and beginning or ending a block produce no output, so these calls may come in
	 * any order here.
	 */
	protected void writeFlag(byte aState) {

	}

	protected void beginBlock() {

	}

	/**
	 * Float answer values such as rate, score, weight and max score are discarded without any
	 * range check.
	 */
	public void setAnswerRate(short aMelAddress, String aText, float aData) {
	}

	protected void notifyIndexState(short aMelAddress, String aText, byte aHoldId) {
	}

	/**
	 * Accepts any object, including null, and ignores it; notifyTableInfo below behaves the same.
	 */
	public void notifyInfo(String aName, Object aData) {
	}

	/**
	 * Join notifications and the join-end callback are empty, so no join state is tracked.
	 */
	protected void notifyJoin(short aMelAddress, String aText, String aJoinType,
			byte aJoinfunc) {

	}

	public void notifyJoinState(short aConnectionNumber, String aServiceType,
			byte aFullCode, byte alocateStatus) {

	}

	protected void onJoinEnd(byte aByte0) {

	}

	public void onKey(String aText) {
	}

	/**
	 * Returns null for every key, so a caller cannot tell a missing key from a stored null.
	 */
	public Object getKeyValue(String aKey) {
		return null;
	}

	public void setAnswerStyle(short aMelAddress, String aText, byte aFlag) {
	}

	protected void notifyKeyDetail(short aMelAddress, String aText,
			String aAcknowlegedKey) {
	}

	protected void endBlock() {
	}

	/**
	 * The data array is neither read nor kept, so null or empty input has no effect.
	 */
	public void notifyLoad(short aConnectionNumber, byte[] aData) {
	}

	public void notifyLoadState(short aConnectionNumber, String aServiceType,
			byte aFullCode) {
	}

	public void logOutput() {
	}

	/**
	 * Returns null for every mode byte.
	 */
	public String getMode(byte aMode) {
		return null;
	}


	/**
	 * The mask bytes are neither copied nor inspected.
	 */
	public void notifyMask(short aMelAddress, String aText, byte[] aMask) {
	}

	public void onMaskEnd(int aLength) {
	}
	
	

	public void setAnswerLayout(short aMelAddress, String aText, byte aFlag) {
	}

	/**
	 * The range is not checked, so minNote above maxNote is accepted and ignored.
	 */
	public void onNoteRange(int minNote, int maxNote) {
	}

	/**
	 * This getter and the selected-item, queue, record, last-index and target getters all return
	 * null.
	 */
	public Object getOption() {
		return null;
	}

	protected void notifyOption(short aMelAddress, String aText,
			boolean aFlag) {
	}

	public Object getSelectedItem() {
		return null;
	}

	public void notifyPending(short aMelAddress, String aText, byte aCode1,
			byte aCode2, byte aCode3, byte aCode4) {
	}

	protected void onPending(String aText) {
	}

	public Object getQueue() {
		return null;
	}

	/**
	 * Queue and time values are ignored and no clock is started.
	 */
	public void onQueueTime(long aSetting) {
	}

	public void notifyQueue(short aMelAddress, byte aFlag) {
	}

	protected void onQueueState(byte aHoldId, byte aFlag) {
	}

	public void onTime(long aTime) {
	}

	public Object getRecord() {
		return null;
	}

	public void notifyRecord(short aMelAddress, String aText, byte aFlag) {
	}

	protected void onRecord(String aText) {
	}

	protected void recordStep() {
	}

	public Object getLastIndex() {
		return null;
	}

	public void onSlot(short aMelAddress) {
	}

	protected void notifySlot(short aMelAddress, String aText, byte aFlag1,
			byte aFlag2, byte aFlag3, byte aFlag4) {
	}

	public void notifySlotText(String aServiceType, String aText) {
	}

	/**
	 * No counter is held in this class, so resetting does nothing.
	 */
	protected void resetCounters() {
	}

	public Object getTarget() {
		return null;
	}

	public void notifyTarget(short aMelAddress, String aText) {
	}

	public void setAnswerScore(short aMelAddress, String aText, float aData) {
	}

	/**
	 * The field name and byte are not written anywhere.
	 */
	protected void writeByteField(String aFieldName, byte aData) {
	}

	/**
	 * Opening and closing a frame are both empty, so unbalanced calls raise no error here.
	 */
	protected void openFrame() {
	}

	/**
	 * Radio group lookups return null for any unit or variant byte.
	 */
	protected Object getRadioGroupClientKey(byte aUnit) {
		return null;
	}

	public void onUnit(String aText) {
	}

	public void setAnswerWeight(short aMelAddress, String aText, float aData) {
	}

	protected void onUnitState(byte aHoldId, byte aFlagLow, byte aFlagHigh,
			byte a3rdByteFraction) {
	}

	protected Object getRadioGroupId(byte aVariant) {
		return null;
	}

	public void onVariant(long aVariant, String aText) {
	}

	public void notifyVariant(short aMelAddress, String aText, boolean aData) {
	}

	protected void onVariantState(byte aHoldId, byte aFlag1, byte aFlag2,
			byte aFlag3) {
	}

	protected void closeFrame() {
	}

	protected void resetState() {
	}

	public void notifyWait(short aMelAddress, String aText, boolean aData) {
	}

	protected void onWaitState(byte aHoldId) {
	}

	/**
	 * Returns null, and the text notification and callback below keep nothing that it could
	 * return.
	 */
	protected String getText() {
		return null;
	}

	protected void notifyText(short aMelAddress, String aText, byte aSize,
			byte aUnknown1, byte aUnknown2, byte aLocation) {
	}

	protected void onText(String aText) {
	}

	/**
	 * Returns null rather than an empty Hashtable, so callers must check before enumerating.
	 */
	protected Hashtable getTable() {
		return null;
	}

	public void notifyTable(short aMelAddress, String aText, byte aChkSum,
			byte aFlag) {
	}

	protected void onTableState(byte aHoldId, byte aFlag) {
	}

	public void notifyTableInfo(String aName, Object aData) {
	}

	public void notifyZone(short aMelAddress, String aText, boolean aData) {
	}

	protected void onZone(String x) {
	}


	/**
	 * The byte-array getters for an address, here and in getBlob, getChunk and getDump, return
	 * null rather than an empty array.
	 */
	public byte[] getBytes2(short aMelAddress) {
		return null;
	}

	public void setAnswerMaxScore(short aMelAddress, String aText, float aData) {
	}

	protected void onAmountState(byte aHoldId, byte aFlag1, byte aFlag2,
			byte aFlag3) {
	}


	/**
	 * The exception message is not used, so nothing is thrown for an address with no blob.
	 */
	public byte[] getBlob(short aMelAddress, String aExceptionMessage) {
		return null;
	}

	public void notifyBlob(short aMelAddress, String aData, byte aFlag) {
	}

	protected void onBlobState(byte aHoldId, byte aFlag1, byte aFlag2,
			byte aFlag3) {
	}


	public byte[] getChunk(short aMelAddress) {
		return null;
	}

	public void notifyChunk(short aMelAddress, String aData, String aFlag) {
	}

	public void onChunk(short aMelAddress, String aData, byte aFlag) {
	}


	public byte[] getDump(short aMelAddress, String aText) {
		return null;
	}

	public void setAnswerText(short aMelAddress, String aDate, String aFlag) {
	}

	protected void onDump(String aText) {

	}


	/**
	 * Entry, frame, group and header getters return null strings for any address.
	 */
	public String getEntry(short aMelAddress) {
		return null;
	}

	public void notifyEntry(short aMelAddress, String aText, boolean aFlag) {
	}

	protected void onEntryTable(Hashtable aFlag) {
	}


	public String getFrame(short aMelAddress, String aData) {
		return null;
	}

	public void notifyFrame(short aMelAddress, String aText, boolean aFlag) {
	}

	protected void onFrame(short aMelAddress, String aText, byte aFlag) {
	}


	/**
	 * All string fields and the children flag are ignored.
	 */
	public void notifyFull(short aMelAddress, String aText, String aData,
			String aData2, String aData3, String aData4, String aFlag1,
			boolean aHasChildren) {
	}


	public String getGroup(short aMelAddress) {
		return null;
	}

	public void notifyGroup(short aMelAddress, String aData) {
	}

	public void onGroup(short aMelAddress, String aData, byte aFlag1,
			byte aFlag2) {
	}


	public void notifyHeader(short aMelAddress, String aText, String aMelName,
			String aData, String aFlag1, boolean aFlag2) {
	}


	public String getHeader(short aMelAddress, String aText) {
		return null;
	}

	public void notifyHeaderText(short aMelAddress, String aText, String aFlag) {
	}

	protected void onHeader(short aMelAddress, String aText, String aFlag) {
	}


	/**
	 * Map notifications neither read nor keep their tables, so null tables are accepted.
	 */
	public void notifyMap(short aMelAddress, String aText, Hashtable aData1,
			Hashtable aData2, Hashtable aData3) {
	}

	public void notifyMapText(short aMelAddress, String aText, String aData) {
	}

	public void onMap(short aMelAddress, String aText, String aData) {
	}

	public void notifyMapFull(short aMelAddress, Hashtable aData1,
			Hashtable aData2, Hashtable aData3, Hashtable aData4,
			Hashtable aData5, Hashtable aData6, Hashtable aData7, Hashtable aData8) {
	}

	public void setAnswerBits(short aMelAddress, String aText,
			byte aDataSize) {
	}

	protected void onMapIndex(int index, byte aData) {
	}


	/**
	 * Returns no Question, so callers receive null.
	 */
	public Question getFileManager() {
		return null;
	}

	public void setAnswerTypeValue(short aMelAddress, String aText, byte aDataSize) {
	}

	public void onLinkText(String aExceptionMessage, String aText) {
	}


	/**
	 * Returns null even for a runner built from a DataAccessManager by the second constructor.
	 */
	public DataAccessManager getOptions() {
		return null;
	}

	/**
	 * The link callbacks for names, flags, pairs, values, modes, ranges and details all have empty
	 * bodies.
	 */
	protected void onLinkName(String aText) {
	}

	public void onLinkFlag(byte aText, boolean aFlag) {
	}

	protected void onLinkPair(byte aData1, byte aData2) {
	}

	protected void onLinkValue(String aText) {
	}

	protected void onLinkMode(byte aText) {
	}

	protected void notifyLinkFull(short aMelAddress, String aData1,
			String aData2, String aFlag1, String aFlag2) {
	}

	protected void onLinkRange(byte aLow, byte aHigh) {
	}

	protected void notifyLinkState(short aMelAddress, String aData,
			byte aDataSize) {
	}

	public void onLinkPairState(short aConnectionNumber, String aServiceType,
			byte aKey, byte aValue) {
	}

	/**
	 * Pushing and closing a scope keep no stack, so they need not be paired here.
	 */
	public void closeScope() {
	}

	protected void onLinkDetail(short aMelAddress, String aData1, String aFlag) {
	}

	/**
	 * Release, stop and start notifications have no effect, and no address is freed.
	 */
	public void onRelease(short aMelAddress) {
	}

	public void notifyRelease(short aMelAddress, String aText, byte aMode) {
	}

	public void onReleaseText(short aMelAddress, String aText, String aFlag) {
	}

	public void notifyStop(short aMelAddress, String aText) {
	}

	public void notifyStopState(short aMelAddress, String aText, byte aDataSize) {
	}

	public void onStopState(short aMelAddress, String aText, byte aData1,
			byte aData2) {
	}

	public void pushScope() {
	}

	public void onStartState(short aMelAddress, String aText, byte aData1,
			byte aData2) {
	}

	protected void onStartText(short aMelAddress, String aText, String aFlag) {
	}

	/**
	 * Returns null; notifyName and onNameText below store no name for it to return.
	 */
	public String getName() {
		return null;
	}

	public void notifyName(short aMelAddress, String aText) {
	}

	public void onNameText(short aMelAddress, String aText, String aMelAddress2) {
	}

	/**
	 * Warnings and alarms are neither logged nor raised.
	 */
	public void notifyWarn(short aMelAddress, String aText) {
	}


	/**
	 * Returns a null Short, so unboxing the result to a short throws NullPointerException.
	 */
	public Short getCode() {
		return null;
	}

	public void markPoint() {
	}

	public void onWarnState(short aMelAddress, String aText, byte aMode) {
	}

	public void notifyAlarm(short aMelAddress, String aText) {
	}

	public void onAlarm(byte aSetting, boolean aData1, String aExceptionMessage, String data2, 
			Byte aData3, String aData4, String aData5) {
	}

	/**
	 * Changes to the enabled and flag states are ignored.
	 */
	protected void onEnabledChanged(boolean aFlag) {
	}

	protected void onFlagState(boolean aFlag) {
	}

}
