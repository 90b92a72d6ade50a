package app.screen;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events3.EventOptions;
import field.AnswerGroupModel;
import app.form3.FormAttributes;
import app.manager.AppEnvironment;
import app.model2.Color2;
import app.synevel.AnswerRecord;
import app.synevel.Question;
import app.quiz.model.QuizGroup;
import app.quiz.model.QuizPage;
import app.quiz.model.QuizRule;
import app.quiz.model.QuizTimer;
import app.reply.AnswerOptions;
import app.reply.DayCellView;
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
			DayCellView selection = this.currentSelection;
			this.previousSelection = selection != null ? new DayCellView(selection.getValue(), false) : null;
		}
	}

	@Override
	public PreparedReply[] getItems() {
		return selectedAnswers();
	}

	@Override
	public boolean isEditable(int index) {
		PreparedAnswer mA = answerLookup.getSecondaryAt(index);
		// Rows that are not answer rows are always editable. An answer row is editable only when
		// its answer exists and has neither an XPos nor an ExtraInt, the same values getBounds
		// uses for width.
		return !isAnswerRow(index) || mA != null && mA.getXPos() == null && mA.getExtraInt() == null;
	}

	@Override
	public void markChanged(PreparedReply item) {
		processReply(item);
	}

	@Override
	public PreparedAnswer getSelected() {
		return getCurrentAnswer();
	}

	@Override
	public void assign(PreparedAnswer mA, PreparedReply item) {
		applyAnswerState(mA, item);
	}

	@Override
	public void unregisterRadioAnswer(short id, String text) throws Exception {
		removeAnswer(id, text);
	}

	@Override
	public boolean setFlag(short id, String text, boolean v) {
		// An unknown id and text returns false and changes nothing. Otherwise the answer is marked
		// changed before it is shown again.
		PreparedAnswer mA = answerLookup.findByIdAndKey(id, text);
		if (mA == null) {
			return false;
		} else {
			mA.setCompact(v);
			markChanged(mA);
			showAnswer(mA);
			return true;
		}
	}

	@Override
	public boolean canEdit() {
		return isEditAllowed();
	}

	@Override
	public boolean isReady() {
		return isTimeLimited();
	}

	@Override
	protected void applyStyles(AnswerRecord[] rows) {
		addAnswers(rows);
	}

	@Override
	protected PreparedReply createRow(AnswerRecord answer) {
		return createReply(answer);
	}

	@Override
	public PreparedAnswer[][] getAnswerGroups(Enumeration e) {
		// collects the answers of the group types 68 and 72
		PreparedAnswer[][] rows = collectAnswerGroups(e, new short[]{68, 72});
		// Only the middle group is rearranged. Groups 0 and 2 are passed through as they are.
		PreparedAnswer[] items = rows[1];
		if (!rearrange) {
			return new PreparedAnswer[][]{rows[0], items, rows[2]};
		} else {
			// prepareAnswers runs both before and after rearranging, so the input and the
			// rearranged array are both prepared.
			prepareAnswers(items);
			PreparedAnswer[] itemsR = rearrangeAnswers(items);
			prepareAnswers(itemsR);
			return new PreparedAnswer[][]{rows[0], itemsR, rows[2]};
		}
	}

	@Override
	public int[] getBounds(int index) {
		if (layoutType != '\u0011') {
			return super.getBounds(index);
		} else {
			PreparedAnswer mA = answerLookup.getSecondaryAt(index);
			int nWidth = AppConfig.getLayout().getDefaultWidth();
			int cBorder = AppConfig.getLayout().getDefaultInset();
			int scrollBorder = AppConfig.getLayout().getDefaultInset();
			// Width comes from XPos first, then ExtraInt, then the default width. Each one falls
			// back to the current width when it cannot be unboxed.
			if (mA != null && mA.getXPos() != null) {
				nWidth = FormAttributes.unboxIntOrDefault(mA.getXPos(), layoutContext, nWidth);
			} else if (mA != null && mA.getExtraInt() != null) {
				nWidth = FormAttributes.unboxIntOrDefault(mA.getExtraInt(), layoutContext, nWidth);
			}

			int cYPos = mA != null ? FormAttributes.unboxIntOrDefault(mA.getYPos(), layoutContext, cBorder) : cBorder;
			int cXPos = mA != null ? FormAttributes.unboxIntOrDefault(mA.getZPos(), layoutContext, scrollBorder) : scrollBorder;
			// The order is width, x, y. Here x comes from ZPos and y from YPos, and both default
			// to the inset.
			return new int[]{nWidth, cXPos, cYPos};
		}
	}

	@Override
	public int getRowHeight(int index) {
		return layoutType != '\u0011' ? super.getRowHeight(index) : getRowLayout(index).getHeight();
	}

	@Override
	public Color2 getRowState(int index) {
		Color2 style = super.getRowState(index);
		if (layoutType == '\u0011' && !isAnswerRow(index)) {
			style.setColor(getRowStyle(index).getColor());
		}

		return style;
	}

	@Override
	public boolean isExpandable() {
		return true;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public boolean isScrollable2() {
		return false;
	}

	@Override
	public void reset() {
		// reset moves the selection forward rather than clearing it.
		this.advanceSelection();
	}

	@Override
	public void init() {
	}

	@Override
	protected void onLoad() {
	}

	@Override
	public boolean isVisible3() {
		return true;
	}
}
