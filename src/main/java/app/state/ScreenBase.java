package app.state;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.bus.EventBus;
import app.index.Sorter;
import app.data.DataAccessManager;
import app.events2.ChangeTracker;
import app.events2.FocusChangeData;
import app.events2.ScreenValueChangeData;
import app.events2.StateChangeData;
import app.events2.TextValueData;
import app.events3.EventOptions;
import app.events3.StatusLevel;
import app.form3.FormAttributes;
import app.form3.PositionFactory;
import app.form4.AnswerRecord;
import app.form4.FormItem;
import app.form4.FormViewOptions;
import app.form4.ItemPartition;
import app.layout.Slice;
import app.manager.AppEnvironment;
import app.manager.AppSettings;
import app.manager.ManagerFactory;
import app.mel.SynevelMelRunner;
import app.menu.model.ItemKey;
import app.menu.model.PreparedMenuHierarchy;
import app.model2.Border;
import app.model2.Canvas2;
import app.model2.Color2;
import app.model2.Metrics;
import app.model2.Provider;
import app.model2.ValueSource;
import app.reply.AnswerOptions;
import app.reply.NavigationAnswer;
import app.reply.PreparedReply;
import app.reply.ReplyStore;
import app.reply.PreparedAnswer;
import app.reply.ReplyMap;
import app.survey2.ComplexInfo;
import app.survey2.SurveyListener;
import app.synevel.Question;
import app.script.NumberFormatter;
import app.util.StringUtil;
import app.util.TokenUtil;
import change.ChangeRecord;
import messaging.EventMessage;

/**
 * Base of every question-screen model. It holds what the page gives each model (its position,
 * the app, the options, the cycle state of the answers, the question, the synevel's data and the
 * page itself), the change record the view is updated from, the screen's life state, and the
 * page-level flags a multi-question page sets on it. The page (MultiScreenQuestionState, the
 * transitions, SurveyPage) drives each model through the methods declared here.
 */
public abstract class ScreenBase extends SynevelMelRunner implements FormViewOptions, ChangeTracker {
    protected final int index;
    protected final boolean multiScreen;
    protected final AppEnvironment environment;
    protected final EventOptions eventOptions;
    protected final AnswerOptions answerOptions;
    protected final Question question;
    protected final DataAccessManager dataAccess;
    protected EventBus eventBus;
    protected ChangeRecord changeBuilder;
    protected final StateTracker stateTracker = new StateTracker();
    protected SurveyListener screenListener;
    protected boolean visibleFlag = true;
    protected boolean requestFlag = true;
    protected String titleText;
    protected String hintText;
    protected ComplexInfo complexInfo;
    /** How the screen's list is filtered (1: by the keys taken when the filter was made); the models set it. */
    protected byte mode;
    /** The question's answers, prepared for the screen. */
    protected final ReplyStore answerLookup;
    /** The question type: the models pick their behaviour by it. */
    protected final byte isKnownKey;
    /** The selected answer, or null. */
    protected NavigationAnswer selection;
    /** The app's options the screen's look and limits are read from. */
    protected final AppSettings styleBuilder;
    /** The values of the placeholders in the answers' and the page's texts. */
    protected final Hashtable replacementMap = new Hashtable();

    /**
     * @param index position of the screen in its page
     * @param multiScreen whether the page shows more than one screen
     */
    protected ScreenBase(int index, boolean multiScreen, AppEnvironment environment, EventOptions eventOptions,
                         AnswerOptions answerOptions, Question question, DataAccessManager dataAccess, EventBus eventBus) {
        super((ManagerFactory) environment, dataAccess);
        this.index = index;
        this.multiScreen = multiScreen;
        this.environment = environment;
        this.eventOptions = eventOptions;
        this.answerOptions = answerOptions;
        this.question = question;
        this.dataAccess = dataAccess;
        this.eventBus = eventBus;
        this.changeBuilder = new ChangeRecord(index, this);
        this.isKnownKey = question.getQuestionType();
        this.styleBuilder = environment.getOptionStore();
        this.answerLookup = new ReplyStore(this, isKnownKey, replacementMap, environment.getErrorLog());
    }

    /**
     * Builds the model of question num for the screen at position index, by the question's type
     * (the view type that app.screen2.ScreenFactory builds for it).
     */
    public static ScreenBase createScreen(int index, boolean multiScreen, AppEnvironment environment,
                                          services.ServiceLocator platform, AnswerOptions cycleState, short num,
                                          DataAccessManager dataAccess, EventBus eventBus) {
        final Question q = dataAccess.getDefinition(num);
        final String name = modelClassFor(q.getQuestionType());
        try {
            final Class type = Class.forName(name);
            final Constructor[] ctors = type.getConstructors();
            for (int i = 0; i < ctors.length; i++) {
                if (ctors[i].getParameterTypes().length == 8) {
                    return (ScreenBase) ctors[i].newInstance(new Object[] {
                            Integer.valueOf(index), Boolean.valueOf(multiScreen), environment, environment.getConfig(),
                            cycleState, q, dataAccess, eventBus});
                }
            }
            throw new IllegalStateException("No model constructor in " + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build the model " + name + " of question type " + q.getQuestionType(), e);
        }
    }

    /**
     * The model class for a question type: the class that implements the contract its view casts
     * the model to (QuizHint, QuizBlock, QuizReview, ...).
     */
    static String modelClassFor(byte type) {
        switch (type) {
            case 0:
                return "app.form2.VoiceCommandItem";
            case 1:
                return "session.BasicSession";
            case 2:
            case 14:
                return "ui.DefaultSurface";
            case 3:
                return "app.ui.SelectionModel";
            case 4:
                return "app.lorlalor.ReplyManager";
            case 5:
                return "app.quiz.QuizSession";
            case 6:
            case 17:
            case 18:
            case 19:
                return "app.screen.ListPanel";
            case 7:
            case 13:
                return "app.survey.TablePage";
            case 8:
                return "app.calendar2.CalendarScreen";
            case 9:
            case 16:
            case 36:
            case 37:
                return "model.TableScreen";
            case 10:
            case 33:
                return "app.model6.SessionImpl";
            case 11:
                return "app.session.ConnectionController";
            case 15:
                return "routing.RouteMapScreen";
            case 20:
                return "overlay.RouteOverlay";
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return "app.barcode.BarcodeField";
            case 12:
            case 32:
            case 34:
                return "app.webapp.WebappHandler";
            case 30:
            case 31:
                return "app.session4.SecureSession";
            case 35:
                return "app.velrora.VelroraScreen";
            case 38:
                return "survey.chart.ChartQuestion";
            case 40:
                return "app.report.ReportReader";
            case 45:
            case 46:
                return "app.quiz2.AnswerFormatter";
            default:
                return "app.tree.ItemTree";
        }
    }

    @Override
    public int getGap() {
        return index;
    }

    /** The question's number in its synevel. */
    public int getId() {
        return question.getQuestionNumber();
    }

    public Question getQuestion() {
        return question;
    }

    /** The id of the synevel the question belongs to. */
    public int getSynevelId() {
        return dataAccess.getSynevel().getMuid();
    }

    public byte getScreenTypeCode() {
        return question.getQuestionType();
    }

    /** The change record the view is updated from; it collects until cleared. */
    public ChangeRecord buildChangeEvent() {
        return changeBuilder;
    }

    public void clearChangeBuilder() {
        changeBuilder.clear();
    }

    public StateTracker getStateTracker() {
        return stateTracker;
    }

    /** The page that takes this screen's navigation requests. */
    public void setAnswerListener(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setScreenListener(SurveyListener listener) {
        this.screenListener = listener;
    }

    /** Sets the visible flag; with notify the page hears of it. */
    public void setVisibleFlag(boolean notify, boolean visible) {
        this.visibleFlag = visible;
        if (notify && screenListener != null) {
            screenListener.setVisibleState(visible, true);
        }
    }

    /** Sets whether the screen takes input; with notify the page hears of it. */
    public void setRequestFlag(boolean notify, boolean enabled) {
        this.requestFlag = enabled;
        if (notify && screenListener != null) {
            screenListener.setEnabledState(enabled, true);
        }
    }

    public boolean isRequestEnabled() {
        return requestFlag;
    }

    public void setScreenTitleFlag(boolean notify, String text) {
        this.titleText = text;
        if (notify && screenListener != null) {
            screenListener.setFirstText(text, true);
        }
    }

    public void setTitleText(boolean notify, String text) {
        this.hintText = text;
        if (notify && screenListener != null) {
            screenListener.setLastText(text, true);
        }
    }

    /** Shown again: the screen's life state starts over. */
    public void sendScreenEvent() {
        stateTracker.reset();
    }

    // What each model does for its page. The models change it through the hooks below.

    /** Loads the question's answers and runs its enter script when first shown; a reload keeps them. */
    public void reloadScreen(boolean reload) {
        if (!reload) {
            loadAnswerDefs(question.getAnswers());
            answerLookup.partitionEntries();
            initializeAnswers();
            restoreReply();
            runMelOnEnter();
        }
        changeBuilder.fireStateChange();
    }

    /**
     * A question answered before in this run (the page went back to it) shows its answers again
     * (their texts and values, e.g. a photo's bytes): the valid reply of the cycle state, decoded
     * with the keys the transitions encoded it with.
     */
    private void restoreReply() {
        app.synevel.Reply reply = answerOptions != null ? answerOptions.findReply(question.getQuestionNumber(), true) : null;
        if (reply == null || !reply.isValid()) {
            return;
        }
        try {
            if (reply.getRecords() == null) {
                reply.decodeBody(dataAccess.getSession());
            }
            short count = reply.getQuestionCta();
            byte[] key = app.util.DataUtils.concat3(dataAccess.getNonce(), question.getKeyBytes(), new byte[] {(byte) (count >> 8), (byte) count});
            app.synevel.ReplyItem[] items = reply.getRecords();
            for (int i = 0; i < items.length; i++) {
                applyReplyChange(new AnswerRecord(items[i].getAnswerId(), items[i].decryptContent(dataAccess.getCipher(), key),
                        items[i].decryptReplyText(dataAccess.getCipher(), key), items[i].decodeValue(dataAccess.getCipher(), key)));
            }
        } catch (Exception e) {
            errorHandler.handleException(e);
        }
    }

    /** Shown again after a pass that left results: the view shows the changed answers again. */
    public void prepareScreen() {
        PreparedAnswer[] all = answerLookup.getAllEntries();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isChanged()) {
                changeBuilder.markChanged(all[i].getKey());
            }
        }
    }

    public void initScreen() {
        initializeAnswers();
    }

    /** The full reset of the screen (initScreen is the light one). */
    public void resetAll() {
        resetState();
        initializeAnswers();
    }

    /** What a full reset clears; the models choose. */
    public void resetState() {
        setAllFlags(true, true);
    }

    /**
     * The page calls this before every event (MultiScreenQuestionState.resetScreens): the models
     * drop what they hold for one event only (the table its column selection); the answers keep
     * their values and the selection, which the event and the next OK read.
     */
    public void clearAnswers() {
    }

    /** Clears the answers' values and, with clearSelection, the selection. */
    protected void setAllFlags(boolean clearValues, boolean clearSelection) {
        if (clearValues) {
            PreparedAnswer[] all = answerLookup.getAllEntries();
            for (int i = 0; i < all.length; i++) {
                all[i].reset();
                all[i].clearSelection();
                changeBuilder.markChanged(all[i].getKey());
            }
        }
        if (clearSelection) {
            selection = null;
        }
        changeBuilder.fireStateChange();
    }

    public void clearNextAnswer() {
        clearFocusedAnswer();
    }

    /** Another screen of the page took the focus: a focused answer is no longer selected, a given one (the reply) stays. */
    public void clearFocusedAnswer() {
        if (selection != null && !selection.getPreparedAnswer().isChanged()) {
            selection = null;
            changeBuilder.fireStateChange();
        }
    }

    public void clearTitle() {
        titleText = null;
    }

    public void refreshItems() {
        changeBuilder.fireStateChange();
    }

    public boolean hasAnyAnswer() {
        return selection != null || getReplyArray().length > 0;
    }

    public boolean isSelectionPending() {
        return selection != null;
    }

    public boolean isJumpEnabled() {
        return question.getJumpType() != 0;
    }

    /** Back may leave the screen while it takes input. */
    public boolean isBackEnabled() {
        return requestFlag;
    }

    public boolean isScreenReady() {
        return hasAnyAnswer();
    }

    public boolean isSelectionEnabled() {
        return requestFlag && visibleFlag;
    }

    /** Whether an answer has the hotkey of this key code. */
    public boolean hasLongKey(long key) {
        return getRelativeAnswer(Long.toString(key)) != null;
    }

    /** Whether an answer holds the value. */
    public boolean hasValue(String value) {
        PreparedAnswer[] all = answerLookup.getAllEntries();
        for (int i = 0; i < all.length; i++) {
            if (value != null && value.equals(all[i].getReplyText())) {
                return true;
            }
        }
        return false;
    }

    public boolean containsValue(String selectionText) {
        return hasValue(selectionText);
    }

    public boolean isAvailable() {
        return visibleFlag;
    }

    public ComplexInfo getChangeState() {
        return complexInfo;
    }

    public void setComplexInfo(ComplexInfo info) {
        this.complexInfo = info;
    }

    /** The screen's value for the validation: the selected reply, else the value. */
    public Object getSystemImage() {
        return getReplyOrValue();
    }

    /** The back button's text: the one the page set, else the customizing back text (536). */
    public String getTitleText() {
        return titleText != null ? titleText : styleBuilder.getTitleText();
    }

    /** The values the page title's placeholders are replaced with. */
    public Hashtable getAnswersTable() {
        return replacementMap;
    }

    /** The answer shown at a position of the view. */
    public short getAnswerId(int index) {
        PreparedAnswer answer = (PreparedAnswer) answerAt(index);
        return answer != null ? answer.getAnswerId() : -1;
    }

    public String getAnswerTitle(int index) {
        PreparedAnswer answer = (PreparedAnswer) answerAt(index);
        return answer != null ? answer.getClientKey() : null;
    }

    /** The reply that picks the answer with this hotkey, or null. */
    public AnswerRecord getRelativeAnswer(String hotkey) {
        app.synevel.AnswerRecord[] records = question.getAnswers();
        for (int i = 0; i < records.length; i++) {
            if (hotkey != null && hotkey.equals(records[i].getHotkey())) {
                return new AnswerRecord(records[i].getAnswerId(), records[i].getClientKey(), records[i].getPredefinedValue());
            }
        }
        return null;
    }

    /** The answer record of the current answer, else the question's first. */
    public app.synevel.AnswerRecord getDefaultAnswer() {
        PreparedAnswer current = getCurrentAnswer();
        app.synevel.AnswerRecord record = current != null ? question.findAnswer(current.getAnswerId()) : null;
        return record != null ? record : question.getAnswers()[0];
    }

    /** The screen's replies, the current answer first. */
    public ReplyMap getScreenContent() {
        return new ReplyMap(replacementMap, getReplyArray());
    }

    /**
     * Hands the selected answer (or null) to the model and adds to results the question's
     * validations (app.synevel.Validation, in position order) whose condition script holds: the
     * messages SynevelValidationState shows before the screen is left forward.
     */
    public void resetAndNotify(Object selected, Vector results) {
        handleCommand(selected);
        addValidations(results, false);
    }

    /** As resetAndNotify, for leaving the screen back: only the validations marked for back. */
    public void fireSelectionEvent(Object selected, Vector results, boolean present) {
        handleCommand(selected);
        addValidations(results, true);
        if (present) {
            changeBuilder.fireStateChange();
        }
    }

    private void addValidations(Vector results, boolean back) {
        app.synevel.Validation[] all = question.getValidations();
        for (int i = 0; i < all.length; i++) {
            byte[] cond = all[i].getCond();
            if ((back && !all[i].isBack()) || cond == null || cond.length == 0) {
                continue;
            }
            try {
                if (evalToLong(cond) != 0) {
                    results.addElement(all[i]);
                }
            } catch (Exception e) {
                errorHandler.handleException(e);
            }
        }
    }

    /** Values the page hands in: one reply or several (an array, or a view's list such as the signature's). */
    public void handleCommand(Object values) {
        if (values instanceof PreparedReply) {
            applyReplyChange((PreparedReply) values);
        } else if (values instanceof Object[]) {
            Object[] all = (Object[]) values;
            for (int i = 0; i < all.length; i++) {
                handleCommand(all[i]);
            }
        } else if (values instanceof java.util.List) {
            handleCommand(((java.util.List<?>) values).toArray());
        }
    }

    /** A value of the screen changed in its view: the model takes it, then the answer script runs. */
    public void fireChangeEvent(byte trigger, ScreenValueChangeData change) {
        applyReplyChange(change.getAnswer());
        runMelOnValueChange();
    }

    /** A text typed for the answer with the event's id. */
    public void applyScreenData(TextValueData search) {
        // a table's search row hands in one value per column: the model filters its rows by them
        if (search.getValues() != null) {
            setAnswerNames(search.getValues());
            return;
        }
        PreparedAnswer answer = answerLookup.findById((short) search.getId());
        if (answer != null) {
            applyReplyChange(new AnswerRecord(answer.getAnswerId(), answer.getClientKey(), search.getText()));
        }
    }

    /**
     * A search of the list (the view's search bar): the positions of the answers whose text holds
     * the search text, or is it where option 0 asks a full match (as the view's readSearchFlag
     * reads it), go to the view; a blank text shows all.
     */
    protected void showMatches(String text) {
        boolean full = Boolean.TRUE.equals(getItem(0));
        String search = text == null ? "" : text.toLowerCase();
        Vector shown = new Vector();
        for (int i = 0, n = getAnswerCount(); i < n; i++) {
            String answer = String.valueOf(getAnswerText(i)).toLowerCase();
            if (StringUtil.isBlank(text) || (full ? answer.equals(search) : answer.indexOf(search) >= 0)) {
                shown.addElement(Integer.valueOf(i));
            }
        }
        int[] positions = new int[shown.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = ((Integer) shown.elementAt(i)).intValue();
        }
        changeBuilder.showItems(positions);
    }

    public void applyLayoutData(StateChangeData change) {
        changeBuilder.fireStateChange();
    }

    /** The answer focused in the view becomes the selection. */
    public void setSelectedAnswer(FocusChangeData focus) {
        PreparedAnswer answer = answerLookup.findByIdAndKey((short) focus.getAnswerId(), focus.getClientKey());
        if (answer != null) {
            selection = new NavigationAnswer(answer, true);
            changeBuilder.fireStateChange();
        }
    }

    public void setAnswerVisible(boolean visible) {
        setVisibleFlag(true, visible);
    }

    /**
     * An external event: the answer whose hotkey is the key takes the event's data as its value (a
     * table as JSON text; not a view's reply, so isReplyLoaded does not apply); without data, its
     * predefined value.
     */
    public void handleAnswerEvent(EventMessage msg) {
        AnswerRecord reply = getRelativeAnswer(msg.getKey());
        if (reply != null) {
            Object data = msg.getData();
            applyReplyChange(data == null ? reply : new PreparedReply(reply.getAnswerId(), reply.getClientKey(),
                    data instanceof Hashtable ? TokenUtil.format(data) : NumberFormatter.toText(data), null));
            msg.consume();
        }
    }

    public byte getRowHeight() {
        return question.getQuestionType();
    }

    public boolean isInputEnabled() {
        return requestFlag;
    }

    public boolean isVisible2() {
        return visibleFlag;
    }

    public String getTrailer() {
        return question.getText();
    }

    public byte getMinChoices() {
        return question.getMinCode() != null ? question.getMinCode().byteValue() : 0;
    }

    public byte getMaxChoices() {
        return question.getMaxCode() != null ? question.getMaxCode().byteValue() : 0;
    }

    public boolean isMultiSelect() {
        return getMaxChoices() != 1;
    }

    public boolean isOptional() {
        return getMinChoices() == 0;
    }

    /** Whether the screen may be left forward: at least the minimum of answers is given. */
    public boolean hasErrors() {
        return getReplyArray().length >= getMinChoices();
    }

    public String getLabel() {
        return question.getLabel();
    }

    /** The OK button's text: the one the page set, else the customizing OK text (535). */
    public String getHint() {
        return hintText != null ? hintText : styleBuilder.getHintText();
    }

    public String getTitle() {
        return question.getTitle();
    }

    public boolean isVisible() {
        return visibleFlag;
    }

    public boolean isEnabled2() {
        return requestFlag;
    }

    /**
     * The screen-type icon the header shows (EventInfo's value, which the views cast to a Bitmap):
     * the customizing icon of the question's icon code, numbered as the menu's entry icons (code
     * + 228; 127 is none).
     */
    public Object getValue() {
        byte icon = question.getIcon();
        return icon != 127 ? environment.getCustomizationManager().getIcon((short) (icon + 228)) : null;
    }

    /**
     * EventInfo's setting by index, as the menu states give it (3: the screen orientation the
     * screen manager sets), not an answer.
     */
    public Object getItem(int index) {
        return styleBuilder.getItem(index);
    }

    /** The answer at a position of the screen's list. */
    private Object answerAt(int index) {
        return index >= 0 ? answerLookup.getSecondaryAt(index) : null;
    }

    public boolean isSelected() {
        return selection != null;
    }

    public boolean isModified() {
        return getReplyArray().length > 0;
    }

    public boolean isFlagged() {
        return question.isFlagged();
    }

    // The answers: the hooks a model overrides, and what they do by default.

    /** The question's answer records become the screen's prepared answers. */
    protected void loadAnswerDefs(app.synevel.AnswerRecord[] records) {
        addAnswers(records);
    }

    protected void addAnswers(app.synevel.AnswerRecord[] records) {
        for (int i = 0; i < records.length; i++) {
            // A model's hook may give the answer's plain reply (tiles, web app) or none (a menu
            // table's cells): the answer is still the record's
            PreparedReply reply = createAnswerReply(records[i]);
            answerLookup.add(reply instanceof PreparedAnswer ? (PreparedAnswer) reply : (PreparedAnswer) createReply(records[i]));
        }
    }

    protected PreparedReply createAnswerReply(app.synevel.AnswerRecord record) {
        return createReply(record);
    }

    protected PreparedReply createReply(app.synevel.AnswerRecord record) {
        return new PreparedAnswer(isKnownKey, record, false);
    }

    /** After loading and resetting: the model sets its answers up. */
    protected void initializeAnswers() {
    }

    /** A reply from the view or the page: it goes to its answer. */
    public void applyReplyChange(PreparedReply reply) {
        processReply(reply);
    }

    protected void processReply(PreparedReply reply) {
        PreparedAnswer answer = answerLookup.findByKey(reply.getKey());
        if (answer != null && (!(reply instanceof AnswerRecord) || isReplyLoaded((AnswerRecord) reply, answer))) {
            applyAnswerReply(answer, reply);
            changeBuilder.markChanged(answer.getKey());
        }
    }

    /** Whether the view's reply may go to the answer. */
    public boolean isReplyLoaded(AnswerRecord reply, PreparedAnswer answer) {
        return answer.isEnabled();
    }

    public void applyAnswerReply(PreparedAnswer answer, PreparedReply reply) {
        applyAnswerState(answer, reply);
    }

    /** The answer takes the reply's value; a given value makes it the selection, a cleared one ends that. */
    protected void applyAnswerState(PreparedAnswer answer, PreparedReply reply) {
        answer.copyFrom(reply);
        answer.markChanged();
        answer.markTouched();
        if (reply.getReplyText() != null && reply.getReplyText().length() > 0) {
            selection = new NavigationAnswer(answer, true);
        } else if (selection != null && selection.getKey().equals(answer.getKey())) {
            selection = null;
        }
    }

    /** An answer's state changed; a model that shows more than the answer itself updates it here. */
    protected void updateAnswerState(PreparedAnswer answer, boolean state) {
    }

    protected void removeAnswer(short answerId, String clientKey) throws Exception {
        PreparedAnswer answer = answerLookup.findByIdAndKey(answerId, clientKey);
        if (answer == null) {
            throw new Exception("No answer with answerId=" + answerId + " clientKey=" + clientKey);
        }
        if (selection != null && selection.getKey().equals(answer.getKey())) {
            selection = null;
        }
        answerLookup.removeByIdAndKey(answerId, clientKey);
        changeBuilder.markRemoved(answer.getKey());
    }

    public void handleAnswerError(short answerId, String clientKey) throws Exception {
        removeAnswer(answerId, clientKey);
    }

    public PreparedAnswer getCurrentAnswer() {
        return selection != null ? selection.getPreparedAnswer() : getFallbackAnswer();
    }

    /** With nothing selected: the first answer that was given a value. */
    protected PreparedAnswer getFallbackAnswer() {
        PreparedAnswer[] sorted = answerLookup.getSortedEntries();
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i].isChanged()) {
                return sorted[i];
            }
        }
        return null;
    }

    /** The reply's text of the current answer: the selected one, else the first given a value. */
    public Object getReplyOrValue() {
        PreparedAnswer current = getCurrentAnswer();
        return current != null ? current.getReplyText() : null;
    }

    /** The changed or touched answers, the current one first. */
    public PreparedReply[] getReplyArray() {
        Vector replies = new Vector();
        PreparedAnswer current = getCurrentAnswer();
        if (current != null && (current.isChanged() || current.isTouched())) {
            replies.addElement(current);
        }
        PreparedAnswer[] sorted = answerLookup.getSortedEntries();
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i] != current && (sorted[i].isChanged() || sorted[i].isTouched())) {
                replies.addElement(sorted[i]);
            }
        }
        return PreparedReply.toArray(replies);
    }

    /** The answers before, in and after the screen's list (the store's three parts). */
    public PreparedAnswer[][] getGroupAnswers(Enumeration answers) {
        return groupAnswersEnum(answers);
    }

    /** By default all answers are in the list, sorted. */
    protected PreparedAnswer[][] groupAnswersEnum(Enumeration answers) {
        Vector all = new Vector();
        while (answers.hasMoreElements()) {
            all.addElement(answers.nextElement());
        }
        PreparedAnswer[] list = new PreparedAnswer[all.size()];
        all.copyInto(list);
        Sorter.sortArray(list);
        return new PreparedAnswer[][] {new PreparedAnswer[0], list, new PreparedAnswer[0]};
    }

    /** The answers of the given types make the list, sorted; the others come before it. */
    protected PreparedAnswer[][] parseRowsOfTypes(Enumeration answers, short[] types) {
        Vector rows = new Vector();
        Vector others = new Vector();
        while (answers.hasMoreElements()) {
            PreparedAnswer answer = (PreparedAnswer) answers.nextElement();
            boolean row = false;
            for (int i = 0; i < types.length; i++) {
                row |= answer.getExtFlags() == types[i];
            }
            (row ? rows : others).addElement(answer);
        }
        PreparedAnswer[] list = PreparedAnswer.toAnswerArray(rows);
        Sorter.sortArray(list);
        return new PreparedAnswer[][] {PreparedAnswer.toAnswerArray(others), list, new PreparedAnswer[0]};
    }

    /** The answers of the given types are set apart before the list; all others make the list, sorted. */
    protected PreparedAnswer[][] classifyAnswersWithKeys(Enumeration answers, short[] types) {
        PreparedAnswer[][] groups = parseRowsOfTypes(answers, types);
        Sorter.sortArray(groups[0]);
        return new PreparedAnswer[][] {groups[1], groups[0], new PreparedAnswer[0]};
    }

    public byte getMode() {
        return mode;
    }

    public int getItemCount() {
        return answerLookup.getAllEntries().length;
    }

    /** The number of answers in the screen's list. */
    public int getAnswerCount() {
        PreparedAnswer[] list = answerLookup.getSecondaryEntries();
        return list != null ? list.length : 0;
    }

    /** Whether the answer at a position of the list holds a value. */
    public boolean hasAnswer(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return answer != null && ((answer.getReplyText() != null && answer.getReplyText().length() > 0)
                || answer.getPayload() != null);
    }

    public byte[] getAnswerBytesAt(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return answer != null ? answer.getPayload() : null;
    }

    /** The list's values in one text: a long text is kept in pieces, one per answer. */
    public String getAnswerTextConcat() {
        StringBuffer text = new StringBuffer();
        for (int i = 0, n = getAnswerCount(); i < n; i++) {
            String part = answerLookup.getSecondaryAt(i).getReplyText();
            if (part != null) {
                text.append(part);
            }
        }
        return text.toString();
    }

    /** The attribute type of the answer at a position of the list. */
    public byte getAnswerTypeAt(int position) {
        return answerLookup.getSecondaryAt(position).getExtFlags();
    }

    /** The margins of the answer at a position of the list; a side it leaves open takes the options' default. */
    public Border getAnswerHorDims(int position) {
        return FormAttributes.buildOuterInsetsFromDefaults(answerLookup.getSecondaryAt(position), styleBuilder);
    }

    /** The padding of the answer at a position of the list; a side it leaves open takes the options' default. */
    public Border getAnswerPadding(int position) {
        return FormAttributes.buildInsetsFromDefaults(answerLookup.getSecondaryAt(position), styleBuilder);
    }

    // The screen's look: the question's own text styles, colours and spacings where it gives them,
    // else the app's options and the customizing (the same sources as SurveyPage for a page).

    private Color2 textStyle(boolean title, Byte size, Byte style, Integer colour) {
        return title ? PositionFactory.createBoundsFromOptions(false, size, style, colour, styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile())
                : PositionFactory.createBoundsFromDefaults(size, style, colour, styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
    }

    private int colour(Integer value) {
        return FormAttributes.unboxIntOrDefault(value, environment.getPlatform().getProfile().isSealed(), 0);
    }

    /** One spacing of the question (top, right, bottom, left); an open side is 0. */
    private static Border spacing(Byte[] parts) {
        byte[] b = new byte[4];
        for (int i = 0; parts != null && i < 4; i++) {
            b[i] = parts[i] != null ? parts[i].byteValue() : 0;
        }
        return new Border(b[0], b[1], b[2], b[3]);
    }

    /** The title's style. */
    public Color2 getColor() {
        return textStyle(true, question.getLowRange(), question.getHighRange(), question.getWeightA());
    }

    /** The question text's style. */
    public Color2 getForeground() {
        return textStyle(false, question.getLeftBound(), question.getRightBound(), question.getWeightB());
    }

    public Color2 getBackground() {
        return PositionFactory.createBoundsFromDefaultsAlt(question.getTopBound(), question.getBottomBound(), question.getWeightE(), styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
    }

    /** The label's (back text's) style. */
    public Color2 getFooterLayout() {
        return textStyle(false, question.getMinCode(), question.getMaxCode(), question.getWeightC());
    }

    /** The caption's (trailer's) style. */
    public Color2 getHeaderLayout() {
        return textStyle(false, question.getFlagA(), question.getFlagB(), question.getWeightD());
    }

    public Color2 getBodyLayout() {
        return getForeground();
    }

    /** The trailer's background colour. */
    public int getPageSize() {
        return colour(question.getWeightD());
    }

    /** The screen's background colour. */
    public int getLabelBytes() {
        return colour(question.getWeightE());
    }

    public Border getHeaderAlign() {
        return spacing(question.getChoicesA());
    }

    public Border getBodyAlign() {
        return spacing(question.getChoicesB());
    }

    public Border getFooterAlign() {
        return spacing(question.getChoicesC());
    }

    public Border getSubtitleAlign() {
        return spacing(question.getChoicesD());
    }

    /** The trailer's alignment. */
    public byte getPriority() {
        return question.getExtra();
    }

    /** Column and row of the screen in a page of several questions, and its share of the width. */
    public byte getLabelStyle() {
        return question.getDisplayMode();
    }

    public byte getValueStyle() {
        return question.getDisplayModeHigh();
    }

    public byte getMinWidth() {
        return question.getLayoutIndex();
    }

    /** Whether an answer asks for the focus when the screen is shown. */
    public boolean isAutoFocus() {
        PreparedAnswer[] all = answerLookup.getAllEntries();
        for (int i = 0; i < all.length; i++) {
            if (all[i].isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isScrollable() {
        return question.isScaled();
    }

    public int getColumnCount() {
        return getAnswerCount();
    }

    public Canvas2 getStyle() {
        return environment.getCustomizationManager().getSettings();
    }

    public Metrics getMetrics() {
        return getStyle();
    }

    public ValueSource getFont() {
        return environment.getCustomizationManager().getUpdater();
    }

    public Provider getProvider() {
        return getFont();
    }

    /** A question screen plays no status sound of its own. */
    public StatusLevel getPendingUpdate() {
        return null;
    }

    public Slice getOkButtonSlice() {
        return styleBuilder.lastSyncStartTime();
    }

    public Slice getCancelButtonSlice() {
        return styleBuilder.lastSyncTime();
    }

    public boolean isButtonTextUppercase() {
        return styleBuilder.isOkTextUppercase();
    }

    public boolean isScrollBarEnabled() {
        return styleBuilder.isOptionEnabled();
    }

    public Color2 getTitleBrush() {
        return styleBuilder.headerTextPaddingStyle();
    }

    public Color2 getBrush() {
        return styleBuilder.captureMarkerTarget();
    }

    public Color2 getTextBrush() {
        return styleBuilder.syncCounterInitialized();
    }

    public Color2 getListBrush() {
        return styleBuilder.headerSeparatorLineweight();
    }

    public byte getFlags() {
        return styleBuilder.syncCounter();
    }

    public byte getKind() {
        return styleBuilder.syncSilentShowResult();
    }

    public byte getDepth() {
        return styleBuilder.fontSizeMultiplicator();
    }

    public byte getAlign() {
        return styleBuilder.onlineSyncProgressValue();
    }

    public boolean isLocked() {
        return styleBuilder.syncSilentShowResult() != 0;
    }

    /** The option is a percentage, so 150 gives 1.5. */
    public double getScale() {
        return styleBuilder.mainMenuStyle() / 100.0d;
    }

    public Color2 getRootScreen() {
        return PositionFactory.createSeedU((ManagerFactory) environment);
    }

    public boolean isExpanded() {
        return multiScreen;
    }

    public boolean isMenuTreeChanged() {
        return isSelectionPending();
    }

    public boolean getFlag() {
        return hasAnyAnswer();
    }

    public boolean hasEffect() {
        return isBackEnabled();
    }

    public boolean acceptsTextInput() {
        return requestFlag;
    }

    /** A question screen has no menu entries of its own. */
    public ItemKey[] getSelectedKeys() {
        return new ItemKey[0];
    }

    public PreparedMenuHierarchy getNavigator() {
        return null;
    }

    /** The header (type 1) and footer (type 2) action menus of the screen, or null without items. */
    public ItemPartition getPrimaryPartition() {
        FormItem[] items = getFontAnswerArray();
        return items.length != 0 ? new ItemPartition(items, (byte) 1, styleBuilder.getHeaderActionMenuMaxDirectButtons(), ((ManagerFactory) environment).getClient().getStatus(), false, (ManagerFactory) environment) : null;
    }

    public ItemPartition getSecondaryPartition() {
        FormItem[] items = getFontAnswers();
        return items.length != 0 ? new ItemPartition(items, (byte) 2, styleBuilder.getFooterActionMenuMaxDirectButtons(), ((ManagerFactory) environment).getClient().getStatus(), true, (ManagerFactory) environment) : null;
    }

    public boolean isAnswerVisible(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return FormAttributes.isEditable(answer);
    }

    public String getAnswerFormat(int position) {
        return FormAttributes.resolveDisplayText(answerLookup.getSecondaryAt(position), replacementMap);
    }

    public byte getAnswerFlagAt(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return FormAttributes.resolveGroupKeyByte(answer, styleBuilder);
    }

    /** The font size, style and colour of the answer's label. */
    public Color2 getLabelColor(int position) {
        return PositionFactory.createPlacement(answerLookup.getSecondaryAt(position), styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
    }

    public Color2 getDescriptionColor(int position) {
        return PositionFactory.createPlacementAlt(answerLookup.getSecondaryAt(position), styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
    }

    /** The font size, style and colour of the answer's value. */
    public Color2 getColor(int position) {
        return PositionFactory.createBaseOffset(answerLookup.getSecondaryAt(position), styleBuilder, environment.getCustomizationManager(), environment.getPlatform().getProfile());
    }

    // The answers as the items a view sends back: answer id, client key, text, event, and the
    // screen's position in its page as the key of its events.

    public byte getItemType(int position) {
        return getAnswerTypeAt(position);
    }

    public short getItemKey(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return answer != null ? answer.getAnswerId() : -1;
    }

    public String getItemValue(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return answer != null ? answer.getClientKey() : null;
    }

    /** The answer's text, placeholders filled: what an item shows and sends as its reply. */
    public String getItemText(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return answer != null ? StringUtil.replaceWithMap(replacementMap, answer.getAnswerText()) : null;
    }

    public byte getItemEventId(int position) {
        return FormAttributes.resolveCodeByte(answerLookup.getSecondaryAt(position), styleBuilder);
    }

    public int getScreenKey() {
        return index;
    }

    /** The question's label, placeholders filled. */
    public String getLabelText() {
        return StringUtil.replaceWithMap(replacementMap, question.getLabel());
    }

    /** Whether the answer at a position of the list takes input. */
    public boolean isAnswerEnabled(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return answer != null && !answer.isReadOnly();
    }

    /** The position of the selected answer in the list, or -1 without one: the view scrolls to it. */
    public int getScrollIndex() {
        PreparedAnswer current = selection != null ? selection.getPreparedAnswer() : null;
        for (int i = 0, n = getAnswerCount(); current != null && i < n; i++) {
            if (answerLookup.getSecondaryAt(i) == current) {
                return i;
            }
        }
        return -1;
    }

    /** The text of the answer at a position of the list, placeholders filled. */
    public String getAnswerText(int position) {
        PreparedAnswer answer = answerLookup.getSecondaryAt(position);
        return answer != null ? StringUtil.replaceWithMap(replacementMap, answer.getAnswerText()) : null;
    }

    /** The answer's margins as {top, right, bottom, left}. */
    public byte[] getMarginSpacing(int position) {
        return spacing(getAnswerHorDims(position));
    }

    /** The answer's padding as {top, right, bottom, left}. */
    public byte[] getPaddingSpacing(int position) {
        return spacing(getAnswerPadding(position));
    }

    private static byte[] spacing(Border border) {
        return new byte[] {border.getTop(), border.getRight(), border.getBottom(), border.getLeft()};
    }

    // The list views' getters (QuizHint, QuizLink, QuizTimer); list item type 9 is a separator
    // row. The page hands a search or a result back to the screen by its screen index.

    public String getQuestionText() {
        return question.getText();
    }

    public int getListItemCount() {
        return getAnswerCount();
    }

    public int getListScrollIndex() {
        return getScrollIndex();
    }

    public int getListItemType(int position) {
        return getAnswerTypeAt(position);
    }

    public Border getListItemMargins(int position) {
        return getAnswerHorDims(position);
    }

    public Border getListItemPadding(int position) {
        return getAnswerPadding(position);
    }

    public int getScreenIndex() {
        return index;
    }

    /** The value a chosen item gives its answer. */
    public String getRawAnswerText(int position) {
        return answerLookup.getSecondaryAt(position).getAnswerText();
    }

    public short getAnswerKey(int position) {
        return answerLookup.getSecondaryAt(position).getAnswerId();
    }

    public String getClientKey(int position) {
        return answerLookup.getSecondaryAt(position).getClientKey();
    }

    public boolean isEnabled(int position) {
        return isAnswerEnabled(position);
    }

    public Color2 getFontStyle(int position) {
        return getLabelColor(position);
    }

    public byte getAlignment(int position) {
        return getAlign(position);
    }

    // An answer of the list as one row of a list view (ItemDataSource) or a titled separator row
    // (ProgressDataSource, for the number-type answers).

    public String getText(int position) {
        // the text's first part: the parts after a mark are the field's settings
        return FormAttributes.lookupValueBeforeMark(0, answerLookup.getSecondaryAt(position), replacementMap);
    }

    public Color2 getStyle(int position) {
        return getLabelColor(position);
    }

    public byte getAlign(int position) {
        return FormAttributes.resolveOrdinalByteOrDefault(answerLookup.getSecondaryAt(position), styleBuilder);
    }

    public int getSpan(int position) {
        return 1;
    }

    public byte getFlag(int position) {
        return getAnswerFlagAt(position);
    }

    public String getTitle(int position) {
        return getText(position);
    }

    public Color2 getTitleColor(int position) {
        return getLabelColor(position);
    }

    /** The answer's picture (its value's bytes as an image), or null. */
    public Object getIcon(int position) {
        byte[] data = getAnswerBytesAt(position);
        return data != null && data.length > 0 ? android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    /** The row's line colour: the colour of the answer's value. */
    public int getBackgroundColor(int position) {
        return getColor(position).getColor();
    }

    /** The separator's kind: the answer's layout mode. */
    public byte getMarkerType(int position) {
        return FormAttributes.resolveStyleByte(answerLookup.getSecondaryAt(position));
    }

    public byte getIconAlign(int position) {
        return getAlign(position);
    }

    public byte getItemAlign(int position) {
        return getAlign(position);
    }

    // Hooks of the models that show more than their answers.

    public void setChangedFlag(boolean changed) {
    }

    public void setAnswerNames(String[] names) {
    }

    public void onLayoutChanged(int layout) {
    }

    // What the page reads that only some models have; they override these.

    public boolean hasNumericScreen() {
        return false;
    }

    public byte getTextCondition() {
        return 0;
    }

    public FormItem[] getFontAnswerArray() {
        return new FormItem[0];
    }

    public FormItem[] getFontAnswers() {
        return new FormItem[0];
    }

    /** The screen runs its question's scripts itself, and the answer opcodes act on it. */
    public SynevelMelRunner getScreenActions() {
        return this;
    }
}
