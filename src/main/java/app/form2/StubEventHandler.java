/*
 * Serves fixed answers for a form of 40 items through the QuizFull getters and records the events
 * it receives as an EventSink, then uses both in runEventTest. Most getters return a constant,
 * null or an empty array; the text-bearing ones vary by index/10 or index%10, so the 40 items fall
 * into groups of ten. enqueue and handleEvent each overwrite the shared eventId and eventData
 * fields under the object's lock. runEventTest clears those fields, drives a ClientContext2
 * through showForm and pressOk or pressBack, waits, and then reads the fields under the same lock.
 * The OK pass compares each delivered value with getItemText for the same index, so those two must
 * stay in step.
 */
package app.form2;

import java.util.Vector;

import app.quiz.model.QuizFull;

import app.events3.StatusLevel;
import app.events3.ClientContext2;
import app.events3.ControllerEvent;
import app.events3.EventSink;
import app.model2.Canvas2;
import app.model2.Border;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.util.StringUtil;
import app.reply.PreparedReply;
import app.form4.AnswerRecord;
import app.form4.ChoiceOption;
import app.form4.HorizontalGroupItem;
import app.form4.ItemPartition;
import app.form4.LabelSpec;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.layout.Slice;
import app.text.TextWidthMeasurer;
import app.form3.ByteToIntMapper;

public class StubEventHandler implements QuizFull, EventSink {

	/**
	 * Id of the most recent event, written by enqueue or handleEvent and read by runEventTest;
	 * null means nothing has been recorded since the last reset.
	 */
	private Integer eventId;
	/**
	 * Payload of the most recent event; after OK, runEventTest expects a Vector, and after Back it
	 * expects null.
	 */
	private Object eventData;
	
	/**
	 * Expected value for item index, taken from getItemText and passed through
	 * StringUtil.nullToEmpty, the same helper applied to the received values, so both sides are
	 * normalized alike before the equals comparison.
	 */
	private String expectedText(int index) {
		return StringUtil.nullToEmpty(getItemText(index));
	}
	
	public String getTooltip() {
		return null;
	}
	
	public Color2 getShadowColor() {
		return Color2.OPAQUE_DEFAULT;
	}
	
	public int getLimit() {
		return -1;
	}
	
	public int getCountAt(int index) {
		return 0;
	}
	
	public boolean isWaiting() {
		return false;
	}
	
	public void acknowledge(long arg0) {}
	
	public boolean isMultiSelect() {
		return false;
	}
	
	public void markDone(long arg0) {}
	
	public int getColumnCount() {
		return 1;
	}
	
	public boolean isInputEnabled() {
		return false;
	}
	
	public int getDepthOf(int index) {
		return 0;
	}
	
	public byte getDepth() {
		return 0;
	}
	
	public byte getFlagValue(int index) {
		return 0;
	}
	
	public byte getPriorityOf(int index) {
		return 1;
	}
	
	public byte getMode() {
		return 0;
	}
	
	public boolean isSet(int index) {
		return false;
	}
	
	public boolean isHidden(int index) {
		return false;
	}
	
	public byte getItemWeight(int index) {
		return 0;
	}
	
	public ItemPartition getSecondaryPartition() {
		return null;
	}
	
	public boolean isActive() {
		return false;
	}
	
	public String[] getAliases(int index) {
		return null;
	}
	
	public byte getWidthCode(int index) {
		return 0;
	}
	
	/**
	 * Groups indices by tens: 0 to 29 get the fixed prefix and 30 to 39 get the empty string, e.g.
	 * index 25 gives prefix 2 and so the fixed text.
	 */
	public String getLabelPrefix(int index, String style) {
		int prefix = (index/10);
		if (prefix!=0&&prefix!=1&&prefix!=2){
			return "";
		}
		return "harakiri";
	}
	
	public boolean isEnabledState() {
		return false;
	}
	
	public byte getMask() {
		return 0;
	}
	
	public byte getGroupFlag(int group) {
		return 0;
	}
	
	public boolean isAutoFocus() {
		return false;
	}
	
	public boolean matches(int index, int[] values) {
		return false;
	}
	
	public int getLevelOf(int depth) {
		return 0;
	}
	
	public boolean isSspecField(int index) {
		return true;
	}
	
	public byte getRowHeight() {
		return 5;
	}
	
	public boolean isMenuTreeChanged() {
		return false;
	}
	
	/**
	 * Any call throws a RuntimeException, so reaching this method ends the caller with an error
	 * rather than letting it continue.
	 */
	public void markDone(int depth, int group, ControllerEvent event) {
		throw new RuntimeException("performInternal() should not be called!");
	}
	
	public boolean isRequired(int index) {
		return false;
	}
	
	public boolean isPresent(int index) {
		return false;
	}
	
	public boolean isEnabled(int state) {
		return false;
	}
	
	public boolean isVisible() {
		return false;
	}
	
	public byte getKind() {
		return 0;
	}
	
	public boolean hasErrors() {
		return true;
	}
	
	public int getSize(int index) {
		return 0;
	}
	
	public byte getOrder(int evt) {
		return -1;
	}
	
	public int getStateId() {
		return -1;
	}
	
	public byte getValueStyle() {
		return 0;
	}
	

	public byte getAnchorByte(int index) {
		return -1;
	}


	public int getIndexValue(int index) {
		return 0;
	}
	
	public Color2 getColorAt(int mode) {
		return new Color2((byte)0,(byte)0);
	}
	
	public boolean isCompact(int index) {
		return false;
	}
	
	public byte getMarginAt(int index) {
		return 1;
	}
	
	public String getIcon(int index) {
		return null;
	}
	
	public byte getAlignOf(int index) {
		return 0;
	}
	
	public byte getAlign() {
		return 0;
	}
	
	public boolean isAllowed(byte item) {
		return false;
	}
	
	public String getTitle() {
		return "title 1 2 3 4 5 6 7 8 9";
	}
	
	public int getCursor() {
		return -1;
	}
	
	public byte getRole(int index) {
		return 0;
	}
	
	public ItemKey[] getSelectedKeys() {
		return null;
	}
	
	public Object getValue() {
		return null;
	}
	
	/**
	 * Delegates to getCanvas, which returns null here, so this yields null as well.
	 */
	public Metrics getMetrics() {
		return getCanvas();
	}
	
	public byte mapFillViewport(byte xSize) {
		return 2;
	}

	public byte getRole() {
		return 0;
	}
	
	public int getGap() {
		return 0;
	}
	
	public Border getBorderOf(int index) {
		return null;
	}
	
	public int getLevel(int group) {
		return 0;
	}
	
	public boolean isDirty() {
		return false;
	}
	
	public PreparedMenuHierarchy getNavigator() {
		return null;
	}
	
    public byte getPaddingAt(int bit) {
    	return 1;
    }
    
	public Border getStartBorder(byte borderType) {
		return new Border((byte) 1, (byte)2, (byte)1,(byte)2 );
	}
	
	public Border getEndBorder(byte borderType) {
		return new Border((byte) 1, (byte)2, (byte)1,(byte)2 );
	}
	
	public boolean isSupportedByte(byte key) {
		return false;
	}
	
	public int getDefaultIndex() {
		return -1;
	}
	
	public boolean isScrollable() {
		return false;
	}
	
	public Color2 getBackgroundColor(int index) {
		return Color2.OPAQUE_DEFAULT;
	}
	
	/**
	 * Overwrites the recorded id and payload under the lock, so a later event replaces an earlier
	 * one; the lock also makes the writes visible to runEventTest when it reads on another thread.
	 */
	public void enqueue(int level, int eventId, ControllerEvent ce, int mask) {

		synchronized (this) {
			this.eventId = new Integer(eventId);
			this.eventData = ce;
		}
		
	}

	public Color2 getRootScreen() {
		return Color2.OPAQUE_DEFAULT;
	}

	public Color2 getBorderColor() {
		return Color2.OPAQUE_DEFAULT;
	}

	public Color2 getHoverColor() {
		return new Color2((byte)1,(byte)2);
	}

	/**
	 * Delegates to getValueSource, which returns null here.
	 */
	public Provider getProvider() {
		return getValueSource();
	}

	public Color2 getPressedColor() {
		return Color2.OPAQUE_DEFAULT;
	}

	public Color2 getTextColor() {
		return Color2.OPAQUE_DEFAULT;
	}
	
	/**
	 * Any call throws, ending the caller the same way as markDone with three arguments.
	 */
	public void execute(int type, int eventId) {
		throw new RuntimeException("performInternal() should not be called!");
	}

	@Override
	public String getSubText(int index) {
		return "subText"+index;
	}

	@Override
	public String getHintText(int index) {
		return "hint"+index;
	}

	/**
	 * Indices 0 to 3 each have a distinct caption (index 3 gives null); every other index gives
	 * "abc" followed by the index, e.g. 5 gives "abc5".
	 */
	public String getCaption(int index) {
		switch(index){
			case 0: return "abc";
			case 1: return "";
			case 2: return "###öäüßÖÄÜ";
			case 3: return null;
			default: return "abc"+index;		
		}
	}

	
	public int[] getOffsets(int index) {
		return new int[]{0,0,0};
	}

	@Override
	public String getValueInfo(int index) {
		return "valueInfo"+index;
	}

	public Color2 getPanelColor(int index) {
		return Color2.OPAQUE_DEFAULT;
	}
	
	/**
	 * Always returns a one-element array; for index/10 of 3 or more (items 30 to 39) that element
	 * is null rather than the array being empty.
	 */
	public ChoiceOption[] getChoices(int index) {
		ChoiceOption[] options = new ChoiceOption[1];
		switch(index/10){
			case 0: options[0] = new ChoiceOption("option 1", "harakiri", 0, false, false, null, false); break;
			case 1: options[0] = new ChoiceOption("", "harakiri", 0, false, false, null, false) ; break;
			case 2: options[0] = new ChoiceOption("###öäüßÖÄÜ", "harakiri", 0, false, false, null, false); break;
			default: options[0] = null;
		}
		return options;
	}

	@Override
	public String getItemText(int index) {
		// The tens digit picks the group: 0 for items 0 to 9, 1 for 10 to 19, 2 for 20 to 29, and
		// anything else falls through to the final null.
		switch(index/10){
			case 0:
				// Every branch of this inner switch returns, so control never falls through into
				// case 1; items 0, 7 and 9 reach the default long string, and item 8 yields null.
				switch(index%10){
					default: return "abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcdef12345#+-_.,;.9abcde12345abcde";
					case 1: return "hello@world.de";
					case 2: return "1245";
					case 3: return "0049123456";
					case 4: return "http://www.google.de";
					case 5: return "123.456";
					case 6: return "option 1";
					case 8: return null;
					case 38: return "option 1";
				}
			// Items 10 to 19 all share the empty string.
			case 1: return ""; 
			case 2: return "###öäüßÖÄÜ";
		}
		// Items 30 to 39 yield null, which expectedText turns into the expected value for those
		// indices.
		return null;
	}

	public Border getSubtitleBorder() {
		return Border.NONE;
	}

	public byte getFillMode(int index) {
		return 0;
	}

	@Override
	public String getVoiceCommand(int index) {
		return "voiceCmd"+index;
	}

	/**
	 * Uses only the units digit, so items 7, 17, 27 and 37 all get 7; runEventTest rejects an
	 * empty answer only where this returns 0 or 7.
	 */
	public byte getConstraint(int index) {
		switch(index%10){
			case 1: return 1;
			case 2: return 2;
			case 3: return 3;
			case 4: return 4;
			case 5: return 5;
			case 6: return 6;
			case 7: return 7;
			case 8: return 8;
			case 38:return 38;
		}
		return 0;
	}

	public byte getTypeAt(int index) {
		return 0;
	}

	@Override
	public String getSecondaryText(int index) {
		return null;
	}

	@Override
	public LabelSpec getLabelSpec(int index) {
		return null;
	}

	@Override
	public LabelSpec[] getLabelSpecs(int index) {
		return new LabelSpec[0];
	}
	
	@Override
	public Object getDataAt(int index) {
		return null;
	}
	
	@Override
	public Object getItem(int index) {
		return null;
	}
	
	/**
	 * Must match the 40 that runEventTest checks for in the payload size and its loop bound.
	 */
	@Override
	public int getItemCount() {
		return 40;
	}

	public int getDefaultFlags() {
		return 0;
	}

	public ValueSource getValueSource() {
		return null;
	}

	public Color2 getSelectionColor() {
		return Color2.OPAQUE_DEFAULT;
	}

	public Color2 getColorOf(int index) {
		return null;
	}

	public int[] getSpanIndices(byte type) {
		return new int[0];
	}

	public ItemPartition getPrimaryPartition() {
		return null;
	}

	public boolean isSpanning(byte type) {
		return false;
	}
	
	public float getScaleAt(int depth) {
		return 0f;
	}
	
	public int getIndexAt(int index) {
		return 0;
	}

	public int[] getIndices3(int level) {
		return new int[0];
	}

	public byte getStyleAt(int level) {
		return 0;
	}
	
	public Border getBorderAt(int index) {
		return null;
	}

	public byte getCodeAt(int index) {
		return 0;
	}

	public boolean isItemSelected(int index) {
		return false;
	}

	public byte mapAlignment(byte align) {
		return -1;
	}

	@Override
	public byte mapOrientation(byte orientation) {
		return 0;
	}
	
	public byte getMaxChoices() {
		return 0;
		
	}
	
	public byte getPriority() {
		return 2; 
		
	}
	
	public byte getMinWidth() {
		return 0; 
		
	}
	@Override
	public boolean containsValue(String value) {
		return false;
	}
	
	public byte getMinChoices() {
		return 0;
		
	}

	
	public boolean isOpen() {
		return false;
	}

	public boolean isEnabled() {
		return false;
	}

	public String getOkLabel() {
		return "Ok";
	}

	@Override
	public String getBackLabel() {
		return "Back";
	}

	/**
	 * Delegates to isEnabledState, so it is false here.
	 */
	public boolean isReady() {
		return isEnabledState();
	}

	public boolean isFlagged() {
		return false;
	}
	
	public boolean isExpanded() {
		return false;
	}

	public StatusLevel getStatusLevel() {
		return null;
	}
	
	public float getRatio(int depth) {
		return 1.0f;
	}
	
	public boolean isLocked() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}
	
	public boolean isModified() {
		return false;
	}

	public boolean isOptional(int i) {
		return false;  
	}
	
	public boolean isEnabledFlag() {
		return false;
	}
	
	public boolean hasEffect() {
		return false;
	}

	public boolean isSelectedAt(int i) {
		return false;
	}

	public boolean isSelected() {
		return false;
	}

	public Canvas2 getCanvas() {
		return null;
	}

	public Color2 getOutlineColor(int i) {
		return new Color2((byte)0, (byte)0);
	}
	
	public Color2 getHighlightColor() {
		return Color2.OPAQUE_DEFAULT;
	}

	public Color2 getSeparatorColor() {
		return Color2.OPAQUE_DEFAULT;
	}

	/**
	 * Returns an outer array of length zero, so callers see a grid with no rows.
	 */
	@Override
	public HorizontalGroupItem[][] buildItemGrid(byte arg0, short arg1,
			TextWidthMeasurer arg2, ByteToIntMapper arg3) {
		return new HorizontalGroupItem[0][];
	}

	public byte getLabelStyle() {
		return 0;
	}

	@Override
	public Color2 getBodyLayout() {
		return null;
	}

	@Override
	public boolean isVisibleAt(int index) {
		return false;
	}
	
	@Override
	public float getWeight(int index) {
		return 0.0f;
	}

	@Override
	public short getHeightAt(int index) {
		return 0;
	}

	@Override
	public double getZoomFactor() {
		return 1.0;
	}
	
	@Override
	public Border getHeaderBorder() {
		return Border.NONE;
	}
	
	@Override
	public Border getBodyBorder() {
		return Border.NONE;
	}
	
	@Override
	public Border getFooterBorder() {
		return Border.NONE;
	}

    @Override
    public String getQuestionText() {
        return "test qtext 1234567890 1234567890 1 2 3 4 5 6 7 8 9 0 ?";
    }

	@Override
	public Slice getSlice() {
		return null;
	}

	@Override
	public Slice getHeaderSlice() {
		return null;
	}
	
	
	/**
	 * Runs two rounds against the given context: OK must deliver event 240 with a Vector of 40
	 * item values that match getItemText, and Back must deliver event 241 with no payload; any
	 * mismatch throws IllegalStateException.
	 */
	public void runEventTest(ClientContext2 m) throws Exception{
		
		// Clears the previous event first so that the check below can only see an event raised by
		// this round.
		synchronized (this) {
			this.eventId = null;
			this.eventData = null;
		}
		
		// show the form and confirm it with OK
		m.showForm(-1, 9, this, this);
		// The event is read after fixed 200 ms pauses, so the checks depend on it being delivered
		// within that time.
		Thread.sleep(200);
		m.pressOk();
		Thread.sleep(200);
		
		synchronized (this) {
			// Reading under the same lock as enqueue and handleEvent guarantees the values written
			// there are visible here.
			if (this.eventId.intValue() != 240) {
				throw new IllegalStateException("Wrong event was triggered for OK: " + this.eventId);
			}
			
			// The OK payload is taken to be a Vector with one entry per item, in item order.
			Vector v = (Vector) this.eventData;
			
			if (v.size() != 40 ) {
				throw new IllegalStateException("Invalid number of items in eventdata: " + v.size());
			}
			
			String elementValue;
			
			// check the vector data against the expected item texts
			for (int i=0; i<40; i++) {
				
				// An entry that is an AnswerRecord is read through its reply text; a null entry
				// passes the cast and becomes the empty string.
				try {
					PreparedReply reply = (AnswerRecord) v.elementAt(i);
					elementValue = reply == null ? "" : StringUtil.nullToEmpty(reply.getReplyText());
				} catch (ClassCastException cce) {
					elementValue = StringUtil.nullToEmpty(v.elementAt(i));
				}
				
				String expectedValue = expectedText(i);
				
				// A single space is accepted for every item; a non-empty mismatch always fails,
				// e.g. item 1 answering "x" instead of its item text. An empty answer is tolerated
				// for item 1 (constraint 1) but fails for item 0 (constraint 0, long text
				// expected); items 10 to 19 expect the empty string, so an empty answer there
				// already matches.
				if (!elementValue.equals(expectedValue) && !elementValue.equals(" ")) {
					if (!elementValue.equals("")) {
						
						throw new IllegalStateException("Invalid eventdata for "+i+": "+elementValue+" != "+expectedValue+", with constraint: "+getConstraint(i));
						
					} else {
						
						// an empty value is only rejected for constraints 0 and 7
						if (getConstraint(i) == 0 ||
							getConstraint(i) == 7) {
							
							throw new IllegalStateException("Invalid eventdata for "+i+": "+elementValue+" != "+expectedValue+", with constraint: "+getConstraint(i));
						}
					}
				}
			}
		}
		
		// Resets again so the Back round cannot pass on the OK round's event.
		synchronized (this) {
			this.eventId = null;
			this.eventData = null;
		}
		
		// show the form again and leave it with Back
		m.showForm(-1, 9, this, this);
		Thread.sleep(200);
		m.pressBack();
		Thread.sleep(200);
		
		synchronized (this) {
			// Back must produce event 241 and must have left eventData null; enqueue or
			// handleEvent store whatever payload they were given, so a non-null payload fails
			// here.
			if (this.eventId.intValue() != 241) {
				throw new IllegalStateException("Wrong event was triggered for Back: " + this.eventId);
			} else if (this.eventData != null) {
				throw new IllegalStateException("Back should have null eventdata: " + this.eventData);
			}
		}

	}

	/**
	 * Records the groups argument as the event id, not the level, so the 240 and 241 checks
	 * compare against that argument; the stored event replaces any earlier one, exactly as in
	 * enqueue.
	 */
	@Override
	public int handleEvent(int level, int groups, ControllerEvent event) {
		synchronized (this) {
			this.eventId = new Integer(groups);
			this.eventData = event;
		}
		return 1;
	}

	@Override
	public boolean isEnabled2() {
		return false;
	}

	@Override
	public boolean isMarkedAt(int index) {
		return false;
	}

	@Override
	public boolean isReadyAt(int index) {
		return false;
	}

	@Override
	public boolean isEnabledGroup(int group) {
		return false;
	}

	@Override
	public byte getFullAlignAt(int index) {
		return 0;
	}

    @Override
    public boolean isDisabled(int index) {
        return false;
    }
	
}
