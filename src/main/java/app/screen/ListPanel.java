package app.screen;

import app.bus.EventBus;
import app.core2.ZenlaroClientProxy;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import field.AnswerGroupModel;
import app.form3.FormAttributes;
import app.manager.AppEnvironment;
import app.events2.TextValueData;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizGroup;
import app.quiz.model.QuizPage;
import app.quiz.model.QuizRule;
import app.quiz.model.QuizTimer;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedAnswer;
import app.reply.PreparedReply;

import java.util.Enumeration;

/**
 * Answer group panel that also acts as the quiz timer, page, rule and group. Most interface
 * methods forward to inherited helpers.
 */
public class ListPanel extends AnswerGroupModel implements QuizTimer,QuizPage, QuizRule, QuizGroup
{

	public ListPanel(int nextType, boolean displayM, AppEnvironment parentManager, EventOptions options, AnswerOptions aOptions, Question parentItem, DataAccessManager dataManager, EventBus globalEventBus)
	{
		super(nextType, displayM, parentManager, options, aOptions, parentItem, dataManager, globalEventBus);
	}

	@Override
	public void onEnabledChanged(boolean newState) {
		// Only disabling records state. The current selection is copied as an unselected cell
		// (false flag), or null when nothing is selected. Enabling leaves previousSelection as it
		// was.
		if (!newState) {
			NavigationAnswer selection = this.selection;
			this.previousSelection = selection != null ? new NavigationAnswer(selection.getPreparedAnswer(), false) : null;
		}
	}

	@Override
	public PreparedReply[] getReplyArray() {
		return selectedAnswers();
	}

	@Override
	public boolean isEditable(int index) {
		PreparedAnswer mA = answerLookup.getSecondaryAt(index);
		// Rows that are not answer rows (group headers) are always editable. An answer row is
		// editable only when its answer exists and has neither an XPos nor an ExtraInt, the same
		// values getBounds uses for width.
		return isGroupHeader(index) || mA != null && mA.getXPos() == null && mA.getExtraInt() == null;
	}

	@Override
	public void applyReplyChange(PreparedReply item) {
		processReply(item);
	}

	@Override
	public PreparedAnswer getCurrentAnswer() {
		return super.getCurrentAnswer();
	}

	@Override
	public void applyAnswerReply(PreparedAnswer mA, PreparedReply item) {
		applyAnswerState(mA, item);
	}

	@Override
	public void handleAnswerError(short id, String text) throws Exception {
		removeAnswer(id, text);
	}

	public boolean setFlag(short id, String text, boolean v) {
		// An unknown id and text returns false and changes nothing. Otherwise the answer is marked
		// changed before it is shown again.
		PreparedAnswer mA = answerLookup.findByIdAndKey(id, text);
		if (mA == null) {
			return false;
		} else {
			mA.setCompact(v);
			applyReplyChange(mA);
			changeBuilder.markChanged(mA.getKey());
			return true;
		}
	}

	public boolean canEdit() {
		return requestFlag;
	}

	public boolean isReady() {
		return isTimeLimited();
	}

	@Override
	protected void loadAnswerDefs(AnswerRecord[] rows) {
		addAnswers(rows);
	}

	@Override
	protected PreparedReply createAnswerReply(AnswerRecord answer) {
		return createReply(answer);
	}

	@Override
	public PreparedAnswer[][] getGroupAnswers(Enumeration e) {
		// collects the answers of the group types 68 and 72 and their group headers (33), which groupAnswers places
		PreparedAnswer[][] rows = parseRowsOfTypes(e, new short[]{68, 72, 33});
		// Only the middle group is rearranged (for the grouped types 6, 18 and 19). Groups 0 and 2
		// are passed through as they are.
		PreparedAnswer[] items = rows[1];
		if (!enabled) {
			return new PreparedAnswer[][]{rows[0], items, rows[2]};
		} else {
			// The group index tables are built both before and after rearranging, so the input and
			// the rearranged array are both indexed.
			buildIndexTables(items);
			PreparedAnswer[] itemsR = groupAnswers(items);
			buildIndexTables(itemsR);
			return new PreparedAnswer[][]{rows[0], itemsR, rows[2]};
		}
	}

	/** A tile's width, x and y: the defaults (the display's width, the options' insets), which a type 17 answer may set. */
	public int[] getBounds(int index) {
		{
			PreparedAnswer mA = isKnownKey != '\u0011' ? null : answerLookup.getSecondaryAt(index);
			int nWidth = ZenlaroClientProxy.getInstance().getDisplayMetrics().widthPixels;
			int cBorder = styleBuilder.getDefaultInsetTop();
			int scrollBorder = styleBuilder.getDefaultInsetLeft();
			// Width comes from XPos first, then ExtraInt, then the default width. Each one falls
			// back to the current width when it cannot be unboxed.
			if (mA != null && mA.getXPos() != null) {
				nWidth = FormAttributes.unboxIntOrDefault(mA.getXPos(), false, nWidth);
			} else if (mA != null && mA.getExtraInt() != null) {
				nWidth = FormAttributes.unboxIntOrDefault(mA.getExtraInt(), false, nWidth);
			}

			int cYPos = mA != null ? FormAttributes.unboxIntOrDefault(mA.getYPos(), false, cBorder) : cBorder;
			int cXPos = mA != null ? FormAttributes.unboxIntOrDefault(mA.getZPos(), false, scrollBorder) : scrollBorder;
			// The order is width, x, y. Here x comes from ZPos and y from YPos, and both default
			// to the inset.
			return new int[]{nWidth, cXPos, cYPos};
		}
	}

	/** Type 17 tiles are square. */
	public int getRowHeight(int index) {
		return isKnownKey != '\u0011' ? getRowHeight() : getBounds(index)[0];
	}

	public Color2 getRowState(int index) {
		Color2 style = getLabelColor(index);
		if (isKnownKey == '\u0011' && isGroupHeader(index)) {
			style.setColor(getDescriptionColor(index).getColor());
		}

		return style;
	}

	public boolean isExpandable() {
		return true;
	}

	public boolean isSelectable() {
		return true;
	}

	public boolean isScrollable2() {
		return false;
	}

	public void reset() {
		// reset moves the selection forward rather than clearing it.
		this.advanceSelection();
	}

	public void init() {
	}

	protected void onLoad() {
	}

	public boolean isVisible3() {
		return true;
	}

	// The menu views of types 6 (MenuScreenView2), 17 (ListTileMenuScreenView), 18 (MenuScreenView)
	// and 19 (LinkItemMenuScreenView): one item per answer; a chosen item answers the screen.

	/** The items are the list's answers (types 68 and 72, group headers 33), not the answers before it. */
	@Override
	public int getItemCount() {
		return getAnswerCount();
	}

	/** The text typed into the search bar, kept for the view when it is built again. */
	private String searchText;

	@Override
	public void applyScreenData(TextValueData search) {
		this.searchText = search.getText();
		showMatches(this.searchText);
	}

	public String getSearchText() {
		return searchText;
	}

	public String getSearchBarText() {
		return getSearchText();
	}

	/** The search bar is shown from as many answers as the options' search threshold on. */
	public boolean isSearchActive() {
		return getAnswerCount() >= styleBuilder.getSearchThreshold();
	}

	public boolean isSearchBarShown() {
		return isSearchActive();
	}

	public int getSource() {
		return getScreenIndex();
	}

	public short getAnswerGroup(int index) {
		return getAnswerKey(index);
	}

	public String getAnswerValue(int index) {
		return getClientKey(index);
	}

	/** A group's items are bound with their group. */
	public boolean isGroupHeaderAt(int index) {
		return isGroupHeader(index);
	}

	/**
	 * A member the view lays out in its group's row: one of a row group (a header's second key), as
	 * the form's isInHorizontalGroup; a first-key group's header and items are items of their own.
	 */
	@Override
	public boolean isGroupMember(int index) {
		return super.isGroupMember(index) && isAnswerSelected(getGroupId(index));
	}

	public boolean isGroupMemberAt(int index) {
		return isGroupMember(index);
	}

	public byte getGroupIdAt(int index) {
		return getGroupId(index);
	}

	public byte getItemId(int index) {
		return getGroupId(index);
	}

	public boolean isHidden(int index) {
		PreparedAnswer mA = answerLookup.getSecondaryAt(index);
		return mA == null || !mA.isVisible();
	}

	public Border getMargins(int index) {
		return getAnswerHorDims(index);
	}

	public byte[] getPadding(int index) {
		return getPaddingSpacing(index);
	}

	public Canvas2 getTileStyle() {
		return getStyle();
	}

	public boolean isSelected(int index) {
		return index == getScrollIndex();
	}

	/** An item of a group whose header is chosen (types 6, 18 and 19 group their items). */
	public boolean isHighlighted(int index) {
		return getGroupId(index) != -1 && isItemSelected(index);
	}

	public boolean isBackgroundEnabled(int index) {
		return isSelected(index);
	}

	public String getDescription(int index) {
		return getDescriptionText(index);
	}

	public String getSubtitle(int index) {
		return getAnswerNameAt(index);
	}

	public Color2 getSubtitleStyle(int index) {
		return getDescriptionColor(index);
	}

	public byte getSubtitleAlignment(int index) {
		return getAlign(index);
	}

	/** The button's colours: resting (the options' background) and pressed (their line colour). */
	public int[] getColors(int index) {
		return new int[] {styleBuilder.getBackgroundColor(), styleBuilder.getLineColor()};
	}

	public byte getShape(int index) {
		return getBackgroundShape(index);
	}

	public int getPaddingSize(int index) {
		return getAnswerPadding(index).getLeft();
	}

	// A type 18 item is a selection field.

	public byte getFieldType() {
		return isKnownKey;
	}

	public boolean getFlags(int index) {
		return hasBackground(index);
	}

	public String getHint(int index) {
		PreparedAnswer mA = answerLookup.getSecondaryAt(index);
		return mA != null ? mA.getHint() : null;
	}

	/** The field shows the answer's display text (its reply, else its text), as the model's group items do. */
	public String getValue(int index) {
		PreparedAnswer mA = answerLookup.getSecondaryAt(index);
		return mA != null ? mA.getDisplayText() : null;
	}

	public String getFormat(int index) {
		return getAnswerFormat(index);
	}

	public boolean isRequired(int index) {
		PreparedAnswer mA = answerLookup.getSecondaryAt(index);
		return mA != null && mA.isRequired();
	}
}
