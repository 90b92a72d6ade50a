/*
 * Runs one question step of a synevel flow, showing one question or a group of consecutive
 * questions as a set of screens. advance builds or reloads the screens array from question
 * definitions, and for report-type questions it may branch into another synevel. handleUnknown
 * routes numeric controller event codes into handleEvent. Most events change the screens in place
 * and return this; others leave through finishQuestions, moveOn or exitWithData, which build
 * validation or finish states. States made by the copy constructors share the screens array and
 * results vector, so clearing or collecting in one state is seen by the next. getPendingAction
 * turns screen edits into change records, resetting competing answers first.
 */
package app.controller;

import change.ChangeRecord;
import app.data.DataAccessManager;
import app.error.ProtocolException;
import event.EventInfo;
import event.HotkeyEventData;
import event.SidebarEventData;
import app.events3.ControllerEvent;
import app.events3.ExternalEventData;
import app.events3.ObjectHolder;
import app.events3.Step2;
import app.form4.AnswerRecord;
import app.index.Sorter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;
import app.bus.EventBus;
import app.core2.ZenlaroClientProxy;
import app.scanner.ScannerUtils;
import messaging.EventMessage;
import app.synevel.Synevel;
import app.synevel.Question;
import app.reply.AnswerOptions;
import app.reply.SynevelState;
import app.report.ReportReader;
import app.events2.ChangeTracker;
import app.events2.ClickData;
import app.events2.CompositeChangeTracker;
import app.events2.FocusChangeData;
import app.events2.ScreenValueChangeData;
import app.events2.StateChangeData;
import app.events2.TextValueData;
import app.state.ScreenBase;
import app.store4.ChainStore;
import app.survey2.ComplexInfo;
import app.survey2.ComplexPosition;
import app.survey2.SurveyPage;
import app.util.StringUtil;
import app.util.TokenUtil;

public class MultiScreenQuestionState extends SynevelBaseState implements EventBus
{
    /**
     * One screen per grouped question, indexed in the order advance created them. It stays null
     * until advance runs on a state built by the first constructor. The copy constructors pass the
     * same array object on.
     */
    private ScreenBase[] screens;
    /**
     * Answer results filled by resetAndNotify or fireSelectionEvent and cleared at the start of
     * each collection. The same vector is handed to the validation state and to the copied states.
     */
    private final Vector results;
    /**
     * Whether this state was entered by backward navigation; in advance it changes how type 41 and
     * report-branch questions leave the step.
     */
    private final boolean back;
    /**
     * Set by setForwardEnabled and cleared by checkNavigation or resetNavigation; while set,
     * getLevels reports 50 in its third slot.
     */
    private boolean backPending;
    private boolean okPending;
    /**
     * Taken from the question's position unless the question type is 20. getLevels turns it into
     * milliseconds using its absolute value, and event 230 only validates when it is positive.
     */
    private int timeout;
    /**
     * Set by edit events and cleared by resetScreens at the start of each handleEvent call;
     * getPendingAction returns null while it is false.
     */
    private boolean changed;
    private Question firstQuestion;

    /**
     * Matches the upper-cased hotkey against the screens' relative answers; the first screen that
     * resolves it wins. With several screens the event data must be an Object[] with one slot per
     * screen. Only slot i is replaced, and the whole array is submitted, so other slots keep what
     * the event carried. For example, with three screens and screen 1 matching, obj[1] becomes the
     * answer and obj[0] and obj[2] pass through unchanged. If no screen matches, the state stays
     * as it is.
     */
    private Step2 handleHotkey(final HotkeyEventData evt) {
        final String key = evt.getHotKey().toUpperCase();
        final int numScreens = screens.length;
        if (numScreens > 1) {
            for (int i = 0; i < numScreens; ++i) {
                final AnswerRecord ap_muid = screens[i].getRelativeAnswer(key);
                if (ap_muid != null) {
                    final Object[] obj = (Object[])evt.getEventData();
                    obj[i] = ap_muid;
                    return this.finishQuestions(obj, true);
                }
            }
        }
        else {
            final AnswerRecord ap_muid2 = screens[0].getRelativeAnswer(key);
            if (ap_muid2 != null) {
                return this.finishQuestions(ap_muid2, true);
            }
        }
        return this;
    }

    /**
     * Submits the answers forward. If the client is offline and the data came from a user action,
     * nothing happens and the state stays. Otherwise it hands each screen its answer, collects the
     * results and returns a validation state with forward and back targets. Any exception raised
     * here, including the 202 for a non-array payload, is rethrown as code 204 carrying the
     * payload's text.
     */
    private Step2 finishQuestions(final Object answerData, final boolean present) {
        final Object obj = answerData;
        try {
            if (present && !this.context.getClient().isOnline()) {
                return this;
            }
            final int numScreens = screens.length;
            results.clear();
            final boolean debug = this.log;
            if (debug && numScreens <= 0) {
                throw new IllegalStateException();
            }
            Step2 nextExitState;
            if (numScreens > 1) {
                // With several screens the payload must be null or an Object[] aligned with the
                // screens array.
                if (obj != null && !(obj instanceof Object[])) {
                    throw new ProtocolException((short)202, "num=" + numScreens + " obj=" + obj);
                }
                final Object[] selected = (Object[])obj;
                for (int i = 0; i < numScreens; ++i) {
                    final ScreenBase p_in = screens[i];
                    if (this.log && p_in == null) {
                        throw new IllegalStateException();
                    }
                    // A null payload gives every screen a null answer rather than skipping it, so
                    // each screen is still reset and adds its results.
                    p_in.resetAndNotify((selected != null) ? selected[i] : null, results);
                }
                nextExitState = this;
            }
            else {
                if (debug && screens[0] == null) {
                    throw new IllegalStateException();
                }
                screens[0].resetAndNotify(obj, results);
                // A single type-41 screen exits through a delegate carrying code 241, which
                // handleEvent treats as back navigation. Any other single screen proceeds to a
                // fresh state flagged as back.
                nextExitState = ((screens[0].getScreenTypeCode() == 41) ? new DelegateState(this, 241, null) : new MultiScreenQuestionState(this, true));
            }
            // Going back from validation restarts the transition from the same screens.
            final SynevelTransitionInitialState backState = new SynevelTransitionInitialState(this.synevelState, screens);
            return new SynevelValidationState(this.synevelState, results, nextExitState, backState, this.timeout, screens[0].getSystemImage());
        }
        catch (Exception ex) {
            throw new ProtocolException((short)204, "" + StringUtil.nullToEmpty(obj), ex, (byte)3);
        }
    }

    private boolean allValid() {
        for (int i = 0; i < screens.length; ++i) {
            if (!screens[i].hasErrors()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only one pending request is checked per call, and back takes precedence. A rejected request
     * clears its flag and is logged as 450 or 451 without throwing, so the event that triggered
     * the check still completes.
     */
    private void checkNavigation() {
        if (this.backPending && !this.allBackEnabled()) {
            this.backPending = false;
            this.errorLog.handleException(new ProtocolException((short)450, "triggerBackEvent() can not be executed as the current question does not allow back navigation. " + screens[0].getQuestion().toString(), null, (byte)2));
        }
        else if (this.okPending && !this.allValid()) {
            this.okPending = false;
            // The ok error names the last screen's question, while the back error names the first
            // screen's.
            this.errorLog.handleException(new ProtocolException((short)451, "triggerOkEvent() can not be executed as the current question does not allow forward navigation based on an ok event. " + screens[screens.length - 1].getQuestion().toString(), null, (byte)2));
        }
    }

    private void resetNavigation() {
        this.backPending = false;
        this.okPending = false;
    }

    /**
     * Runs at the start of every handleEvent call, so each event begins from initialized screens
     * with empty answers and change builders, and with changed reset.
     */
    private void resetScreens() {
        this.changed = false;
        for (int i = 0; i < screens.length; ++i) {
            screens[i].clearAnswers();
            screens[i].initScreen();
            screens[i].clearChangeBuilder();
        }
    }

    /**
     * Like finishQuestions, but with no online check, and the present flag is forwarded to the
     * screens. With several screens, selection events fire from the last screen to the first.
     */
    private Step2 collectResults(final Object answerData, boolean present) {
        final int numScreens = screens.length;
        this.results.clear();
        if (numScreens > 1) {
            final Object[] selData = (answerData == null) ? null : ((Object[])answerData);
            for (int i = screens.length - 1; i >= 0; --i) {
                screens[i].fireSelectionEvent((selData == null) ? null : selData[i], results, present);
            }
            // The caller turns this result into the forward target of a validation state or
            // discards it; the new state shares the screens and results.
            return new MultiScreenQuestionState(this, true);
        }
        screens[0].fireSelectionEvent(answerData, results, present);
        return (screens[0].getScreenTypeCode() == 41) ? new DelegateState(this, 241, null) : new MultiScreenQuestionState(this, true);
    }

    /**
     * Pushes command values into the screens, one Object[] slot per screen when grouped. A null
     * payload leaves the screens untouched. Either way a fresh state that shares the screens and
     * keeps this state's back flag is returned.
     */
    private Step2 applyValues(final Object obj) {
        if (obj != null) {
            if (this.screens.length > 1) {
                final Object[] ret = (Object[])obj;
                for (int i = 0, l = this.screens.length; i < l; ++i) {
                    screens[i].handleCommand(ret[i]);
                }
            }
            else {
                this.screens[0].handleCommand(obj);
            }
        }
        return new MultiScreenQuestionState(this);
    }

    /**
     * The change goes to the screen at the event's complex index, and an index past the last
     * screen is ignored. Every other screen with jump enabled is then refreshed so it can reflect
     * the new value.
     */
    private void handleScreenChange(final ScreenValueChangeData obj) {
        final int pageIndex = obj.getComplexIndex();
        if (pageIndex > screens.length-1) {
            return;
        }
        screens[pageIndex].fireChangeEvent(obj.getTrigger(), obj);
        for (int i = 0, l = screens.length; i < l; ++i) {
            if (i != pageIndex) {
                final ScreenBase currentScreen = screens[i];
                if (currentScreen.isJumpEnabled()) {
                    currentScreen.refreshItems();
                }
            }
        }
    }

    /**
     * Applies search text to the screen at the event's id; an index past the last screen leaves
     * everything unchanged.
     */
    private Step2 handleSearch(final TextValueData obj) {
        final int pageIndex = obj.getId();
        if (pageIndex > this.screens.length - 1) {
            return this;
        }
        this.screens[pageIndex].applyScreenData(obj);
        return this;
    }

    private boolean isInOpenStack(final int muid) {
        return this.context.getSynevelManager().getPerformStack().contains(muid);
    }

    /**
     * Applies sort or layout state to the indexed screen; the bounds rule matches handleSearch.
     */
    private Step2 handleSort(final StateChangeData obj) {
        final int pageIndex = obj.getIndex();
        if (pageIndex > screens.length - 1) {
            return this;
        }
        screens[pageIndex].applyLayoutData(obj);
        return this;
    }

    /**
     * Collects results and wraps them in a validation state whose back target is a back transition
     * over the same screens. Exceptions come out as code 601 carrying this state.
     */
    private Step2 moveOn(final Object answerData, final boolean present) {
        try {
            if (this.log && screens.length <= 0) {
                throw new IllegalStateException();
            }
            final Step2 nextExitState = collectResults(answerData, present);
            final SynevelTransitionBackState backState = new SynevelTransitionBackState(synevelState, screens, present);
            return new SynevelValidationState(synevelState, results, nextExitState, backState, this.timeout, screens[0].getSystemImage());
        }
        catch (Exception ex) {
            throw new ProtocolException((short)601, this, ex);
        }
    }

    /**
     * Toggles answer visibility on the screen at the event's id, with the same bounds rule as the
     * other handlers.
     */
    private void handleValueChange(final ClickData obj) {
        final int pageIndex = obj.getId();
        if (pageIndex > screens.length - 1) {
            return;
        }
        screens[pageIndex].setAnswerVisible(obj.isFlag());
    }

    /**
     * Leaves the step toward nextState, which may be null. Results are collected only when the
     * synevel is being updated and the cycle state asks to collect on exit. The step returned by
     * collectResults is discarded, so only its side effects on results and screens matter.
     */
    private Step2 exitWithData(final Object answerData, final Step2 nextState) {
        try {
            if (this.log && screens.length <= 0) {
                throw new IllegalStateException();
            }
            if (synevelState.isUpdateSynevel() && synevelState.getCycleState().isCollectOnExit()) {
                collectResults(answerData, false);
            }
            return new SynevelTransitionFinishState(synevelState, screens, nextState);
        }
        catch (Exception ex) {
            throw new ProtocolException((short)601, this, ex);
        }
    }

    /**
     * Combines isBackEnabled over all screens with AND, so a single disabled screen blocks back
     * navigation.
     */
    private boolean allBackEnabled() {
        boolean enabled = true;
        for (int i = 0; i < screens.length; ++i) {
            enabled &= screens[i].isBackEnabled();
        }
        return enabled;
    }

    /**
     * Delivers an external event to screens that hold its long key and have jump enabled. The scan
     * stops at the first inactive screen. For example, if screen 1 is inactive, screen 2 is never
     * checked even when it holds the key.
     */
    private void handleExternal(final ExternalEventData evt) {
        final long keyId = evt.getSourceId();
        final Vector matches = new Vector();
        for (int i = 0, l = screens.length; i < l; ++i) {
            final ScreenBase s = screens[i];
            if (!s.getStateTracker().isActive()) {
                break;
            }
            if (!s.hasLongKey(keyId) || !s.isJumpEnabled()) {
                continue;
            }
            matches.add(new Integer(i));
        }
        if (matches.size() == 0) {
            return;
        }
        Object data = null;
        // The JSON is parsed once and the same value goes to every match. A parse error is logged
        // as 212 and abandons the event before any screen receives it.
        if (!StringUtil.isBlank(evt.getJson())) {
            try {
                data = TokenUtil.parseValue(evt.getJson());
            }
            catch (Exception ex) {
                this.errorLog.handleException(new ProtocolException((short)212, "Error on parsing JSONString from: " + evt, ex, (byte)2));
                return;
            }
        }
        for (int size = matches.size(), j = 0; j < size; ++j) {
            final int pageIndex = (Integer)matches.get(j);
            screens[pageIndex].handleAnswerEvent(new EventMessage(Long.toString(keyId), data));
        }
        // After delivery, every screen is refreshed, not only the matched ones.
        for (int i = 0, l = screens.length; i < l; ++i) {
            screens[i].refreshItems();
        }
    }

    /**
     * Dispatches one controller event by code. Most cases act on the screens and return this; the
     * exit cases build follow-on states. Codes 232 and 241, and 252 without an event, fall through
     * the switch to the back navigation below it. Any exception, including those thrown
     * deliberately inside, is rethrown as code 201 with the trigger and event text.
     */
    private Step2 handleEvent(final int trigger, final ControllerEvent evt) {
        try {
            this.resetScreens();
            Object data = null;
            switch (trigger) {
                // A sidebar event leaves toward the step built from its sidebar data and carries
                // its answer data out. Any other payload exits with no next state, unless the log
                // flag makes it throw.
                case 100: {
                    data = evt.getValue();
                    if (data instanceof SidebarEventData) {
                        final SidebarEventData next = (SidebarEventData)data;
                        final Step2 state = this.buildStep(next.getSidebarEventData());
                        final Object answerData = next.getAnswerData();
                        return this.exitWithData(answerData, state);
                    }
                    if (this.log) {
                        throw new IllegalStateException("" + data);
                    }
                    return this.exitWithData(evt.getValue(), null);
                }
                // This case tolerates a null event, unlike the cases that call evt.getValue()
                // directly.
                case 247: {
                    data = ((evt == null) ? null : evt.getValue());
                    return this.applyValues(data);
                }
                case 249: {
                    data = evt.getValue();
                    if (data == null) {
                        throw new IllegalStateException("EVT_EXTERNAL in ControllerStateSynevelQuestion requires EventData object of type ExternalEventData: " + trigger + " " + evt);
                    }
                    if (data instanceof ExternalEventData) {
                        final ExternalEventData externalData = (ExternalEventData)data;
                        this.changed = true;
                        this.handleExternal(externalData);
                        this.checkNavigation();
                    }
                    return this;
                }
                case 252: {
                    if (evt != null) {
                        return this.exitWithData(evt.getValue(), null);
                    }
                    break;
                }
                case 255: {
                    // Exits into a finalized state only when the logout time has run down to 1 or
                    // less and the session belongs to the current synevel's short name.
                    if (this.context.getLogoutTime() <= 1L && this.context.isSessionFor(this.dataAccess.getSynevel().getShortName())) {
                        return this.exitWithData(null, new FinalizedState(this.synevelState, false));
                    }
                    return this;
                }
                case 235: {
                    data = evt.getValue();
                    if (data == null || !(data instanceof TextValueData)) {
                        throw new IllegalStateException("EVT_SEARCH only processes SearchEvent objects: " + trigger + " " + evt);
                    }
                    this.changed = true;
                    return this.handleSearch((TextValueData)data);
                }
                case 236: {
                    data = evt.getValue();
                    if (data == null || !(data instanceof StateChangeData)) {
                        throw new IllegalStateException("EVT_SORT only processes StateChangeData objects: " + trigger + " " + evt);
                    }
                    this.changed = true;
                    return this.handleSort((StateChangeData)data);
                }
                // A positive timeout submits through case 240 when allValid passes and otherwise
                // waits. A zero or negative timeout is treated as back navigation through case
                // 241. The recursive call runs resetScreens a second time.
                case 230: {
                    if (this.timeout > 0) {
                        if (this.allValid()) {
                            return this.handleEvent(240, evt);
                        }
                        return this;
                    }
                    return this.handleEvent(241, evt);
                }
                case 231: {
                    // A logout timer fired for another synevel's session is ignored, or rejected
                    // when the log flag is set.
                    if (!this.context.isSessionFor(this.dataAccess.getSynevel().getShortName())) {
                        if (this.log) {
                            throw new IllegalStateException("Logout timer was triggered for incorrect namespace");
                        }
                        return this;
                    }
                    if (this.log) {
                        this.context.getLogoutTime();
                    }
                    this.context.triggerLogout();
                    return this.exitWithData(evt.getValue(), new FinalizedState(this.synevelState, false));
                }
                case 242: {
                    return this.exitWithData(evt.getValue(), new FinalizedState(this.synevelState, false));
                }
                // Forward request: pending navigation flags are cleared first. Without a payload
                // the state waits unless allValid passes, while a non-null payload is submitted as
                // it is.
                case 233:
                case 240: {
                    this.resetNavigation();
                    if (!this.allValid() && (evt == null || evt.getValue() == null)) {
                        return this;
                    }
                    data = ((evt == null) ? null : evt.getValue());
                    return this.finishQuestions(data, true);
                }
                case 243: {
                    data = evt.getValue();
                    if (data == null || !(data instanceof HotkeyEventData)) {
                        throw new IllegalStateException("EVT_HOTKEY only processes HotkeyEventData objects: " + trigger + " " + evt);
                    }
                    return this.handleHotkey((HotkeyEventData)data);
                }
                // Edit events are told apart by payload type. A payload of any other type is
                // accepted without effect and leaves changed as false.
                case 244: {
                    data = evt.getValue();
                    if (data == null) {
                        throw new IllegalStateException("EVT_CHANGE in ControllerStateSynevelQuestion requires EventData object of type ScreenValueChangeData or ToggleViewEventData: " + trigger + " " + evt);
                    }
                    if (data instanceof ScreenValueChangeData) {
                        final ScreenValueChangeData screenChange = (ScreenValueChangeData)data;
                        this.changed = true;
                        // Only screen-value changes re-check pending back or ok requests, because
                        // they can change whether navigation is allowed.
                        this.handleScreenChange(screenChange);
                        this.checkNavigation();
                    }
                    else if (data instanceof ClickData) {
                        final ClickData valueChange = (ClickData)data;
                        this.changed = true;
                        this.handleValueChange(valueChange);
                    }
                    else if (data instanceof FocusChangeData) {
                        final FocusChangeData choiceChange = (FocusChangeData)data;
                        this.changed = true;
                        this.applyChoice(choiceChange);
                    }
                    return this;
                }
                case 232:
                case 241: {
                    break;
                }
                default: {
                    return this;
                }
            }
            // back navigation, only if the first screen allows it
            this.resetNavigation();
            if (this.screens[0].isBackEnabled()) {
                data = ((evt == null) ? null : evt.getValue());
                return this.moveOn(data, true);
            }
            // When back navigation is blocked, the device vibrates and the state stays.
            ScannerUtils.vibrate(ZenlaroClientProxy.getInstance().getAppContext());
            return this;
        }
        catch (Exception ex) {
            throw new ProtocolException((short)201, trigger + "/" + evt, ex, (byte)4);
        }
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    /**
     * Returns four optional slots, with null meaning unset. They are the timeout in milliseconds
     * (a timeout of -30 gives 30000), the logout time when the session is for this synevel, and 50
     * for a pending back and 50 for a pending ok.
     */
    @Override
    public Integer[] getLevels() {
        final Integer secs = (this.timeout != 0) ? new Integer(1000 * Math.abs(this.timeout)) : null;
        final Integer mins = (this.context.isSessionFor(this.dataAccess.getSynevel().getShortName())) ? new Integer((int)this.context.getLogoutTime()) : null;
        return new Integer[] { secs, mins, this.backPending ? new Integer(50) : null, this.okPending ? new Integer(50) : null };
    }

    @Override
    public boolean needsReset() {
        return false;
    }

    /**
     * Builds change records from screen edits, or null when nothing changed since the last reset.
     * A single screen yields its record, or an empty tracker when that record reports no change.
     * Groups are resolved so one answered screen wins, and the records are returned in sorted
     * order.
     */
    @Override
    public ChangeTracker getPendingAction() {
        if (!this.changed) {
            return null;
        }
        final int numScreens = this.screens.length;
        final ChangeRecord[] changes = new ChangeRecord[numScreens];
        if (numScreens == 1) {
            final ChangeRecord chg = this.screens[0].buildChangeEvent();
            if (chg.isChanged()) {
                changes[0] = chg;
                return new CompositeChangeTracker(changes);
            }
            return new CompositeChangeTracker(new ChangeRecord[0]);
        }
        else {
            // Each screen's position is paired with its change state and sorted, and the later
            // passes visit screens in that order rather than in index order.
            final ComplexPosition[] posArr = new ComplexPosition[numScreens];
            Vector list = null;
            for (int i = 0; i < numScreens; ++i) {
                final ScreenBase sb = this.screens[i];
                final ComplexPosition cp = new ComplexPosition(i, sb.getChangeState());
                posArr[i] = cp;
            }
            Sorter.sortArray(posArr);
            final Hashtable tab = new Hashtable();
            int firstAnswered = -1;
            int firstSelected = -1;
            // Whether the group shares one main scrollbar is read from screen 0 alone.
            final boolean mainScrollbar = this.screens[0].getChangeState().isMainScrollbar();
            for (int j = 0; j < numScreens; ++j) {
                final ComplexPosition pos = posArr[j];
                final int pageIndex = pos.getPosition();
                final ScreenBase current = this.screens[pageIndex];
                final ComplexInfo ci = current.getChangeState();
                final Byte group = new Byte(ci.getScreenDataGroupId());
                // Groups screen indices by screen data group id for the per-group pass below.
                if (tab.containsKey(group)) {
                    list = (Vector)tab.get(group);
                }
                else {
                    list = new Vector();
                    tab.put(group, list);
                }
                list.add(new Integer(pageIndex));
                if (firstAnswered == -1 && current.hasAnyAnswer()) {
                    firstAnswered = pageIndex;
                }
                if (firstSelected == -1 && current.isSelectionPending()) {
                    firstSelected = pageIndex;
                }
            }
            for (int k = 0; k < numScreens; ++k) {
                final ComplexPosition pos2 = posArr[k];
                final int pageIndex2 = pos2.getPosition();
                final ScreenBase current2 = this.screens[pageIndex2];
                // The first answered screen in sorted order keeps its answers and every other
                // screen is reset. For example, with sorted order [2,0,1] and only screen 0
                // answered, screens 2 and 1 are reset. A shared scrollbar only re-initializes
                // them; otherwise everything is reset.
                if (firstAnswered != -1 && firstAnswered != pageIndex2) {
                    if (mainScrollbar) {
                        current2.initScreen();
                    }
                    else {
                        current2.resetAll();
                    }
                }
                // With a shared scrollbar, a pending selection survives only on the first screen
                // that has one.
                if (firstSelected != -1 && mainScrollbar && firstSelected != pageIndex2) {
                    current2.clearNextAnswer();
                }
            }
            // without a shared scrollbar, answers and selections are reset per screen data group
            if (!mainScrollbar && firstSelected != -1) {
                for (final Enumeration e = (Enumeration)tab.elements(); e.hasMoreElements();) {
                    list = (Vector) e.nextElement();
                    final int size = list.size();
                    int groupAnswered = -1;
                    int groupSelected = -1;
                    for (int l = 0; l < size; ++l) {
                        final Integer index = (Integer)list.get(l);
                        final ScreenBase current3 = this.screens[index];
                        if (groupAnswered == -1 && current3.hasAnyAnswer()) {
                            groupAnswered = index;
                        }
                        if (groupSelected == -1 && current3.isSelectionPending()) {
                            groupSelected = index;
                        }
                    }
                    for (int l = 0; l < size; ++l) {
                        final Integer index = (Integer)list.get(l);
                        final ScreenBase current3 = this.screens[index];
                        if (groupAnswered != -1 && groupAnswered != index) {
                            current3.initScreen();
                        }
                        else if (groupSelected != -1 && groupSelected != index) {
                            current3.clearNextAnswer();
                        }
                    }
                }
            }
            boolean hasChange = false;
            // Records are built from the last sorted position back to the first, but each is
            // stored at its sorted slot j. A change in any record returns the whole array,
            // unchanged entries included.
            for (int j = numScreens - 1; j >= 0; --j) {
                final ComplexPosition pos = posArr[j];
                final int pageIndex = pos.getPosition();
                final ScreenBase current = this.screens[pageIndex];
                changes[j] = current.buildChangeEvent();
                if (!hasChange && changes[j].isChanged()) {
                    hasChange = true;
                }
            }
            if (hasChange) {
                return new CompositeChangeTracker(changes);
            }
            return new CompositeChangeTracker(new ChangeRecord[0]);
        }
    }

    @Override
    public Step2 handleUnknown(final int code, final ControllerEvent evt) {
        switch (code) {
            case 230:
            case 231:
            case 232:
            case 233:
            case 255: {
                return this.handleEvent(code, evt);
            }
            default: {
                // any other event restarts a running logout timer
                if (this.context.isLogoutTimerRunning()) {
                    this.context.restartLogoutTimer(this.dataAccess.getSynevel().getShortName());
                }
                return this.handleEvent(code, evt);
            }
        }
    }

    /**
     * Offers the message to each screen in order until one consumes it, skipping suspended
     * screens. The consumed flag is checked before each screen, so later screens never see a
     * consumed message.
     */
    @Override
    public void onMessage(final EventMessage msg) {
        for (int i = 0, l = this.screens.length; i < l; ++i) {
            if (!msg.isConsumed()) {
                final ScreenBase s = screens[i];
                if (!s.getStateTracker().isSuspended()) {
                    screens[i].handleAnswerEvent(msg);
                }
            }
        }
    }

    @Override
    public Boolean getAcknowledged() {
        return Boolean.TRUE;
    }

    @Override
    public void release() {
    }

    /**
     * Starts with no screens, so the first advance builds them from the question definitions. When
     * the log flag is set, the cycle state must be present.
     */
    public MultiScreenQuestionState(final SynevelState synevelState, final boolean back) {
        super(synevelState);
        this.backPending = false;
        this.okPending = false;
        this.timeout = 0;
        this.changed = false;
        if (this.log) {
            Objects.requireNonNull(synevelState.getCycleState(), "CycleState is null");
            if (synevelState.getPreviousQuestionNum() == 0) {
                throw new IllegalArgumentException("prevQNum must not be null!");
            }
        }
        this.back = back;
        this.results = new Vector();
    }

    /**
     * Loads the current question and builds the screens or reloads the existing ones, then walks
     * them in order. Type 41 and report-branch questions may leave early; otherwise the state
     * stays unless the logout time has run out. Exceptions are rethrown as code 200 with the
     * synevel state's text.
     */
    @Override
    public Step2 advance() {
        try {
            short num = this.synevelState.getQuestionNum();
            this.firstQuestion = this.dataAccess.getDefinition(num);
            // With a group, this value is later overwritten by each grouped question, so the last
            // one's position decides the timeout.
            this.timeout = ((this.firstQuestion.getQuestionType() != 20) ? ((int)this.firstQuestion.getPosition()) : 0);
            int screenCount = 0;
            if (this.screens == null) {
                final byte navType = this.firstQuestion.getNavigationType();
                // following questions with the same navigation type share one screen
                if (navType != 0 && this.context.getClient().getStatus() > 0) {
                    final Question prev = this.dataAccess.getDefinition(this.synevelState.getPreviousQuestionNum());
                    // If the previous question shares this navigation type and this question has
                    // random order, a single screen is built and the step moves on at once.
                    // present is false, so it auto-advances without a user action.
                    if (prev != null && prev.getNavigationType() == navType && this.firstQuestion.hasRandomOrder()) {
                        screenCount = 1;
                        this.screens = new ScreenBase[screenCount];
                        this.screens[0] = ScreenBase.createScreen(0, false, this.context, this.monitor, this.synevelState.getCycleState(), num, this.dataAccess, this);
                        this.screens[0].reloadScreen(false);
                        return this.moveOn(null, false);
                    }
                    Question nextQuestion = this.firstQuestion;
                    screenCount = 1;
                    // Follows getCommonScore links while the navigation type matches. For example,
                    // Q5 (type 3) links to Q6 (type 3), which links to Q7 (type 1), giving two
                    // screens with the timeout taken from Q6.
                    while (true) {
                        nextQuestion = this.dataAccess.getDefinition(nextQuestion.getCommonScore());
                        if (nextQuestion == null) {
                            break;
                        }
                        if (nextQuestion.getNavigationType() != navType) {
                            break;
                        }
                        this.timeout = ((nextQuestion.getQuestionType() != 20) ? ((int)nextQuestion.getPosition()) : 0);
                        ++screenCount;
                    }
                }
                else {
                    screenCount = 1;
                }
                this.screens = new ScreenBase[screenCount];
            }
            else {
                screenCount = this.screens.length;
            }
            // Screen q+1 takes the question that the first answer of screen q's question points to
            // as its next question.
            int q = 0;
            while (q < screenCount) {
                final Question currentQuestion = this.dataAccess.getDefinition(num);
                if (this.screens[q] == null) {
                    // The broken flag tells createScreen that the screen is part of a group. Only
                    // newly created screens send the screen event.
                    final boolean broken = screenCount > 1;
                    this.screens[q] = ScreenBase.createScreen(q, broken, this.context, this.monitor, this.synevelState.getCycleState(), num, this.dataAccess, this);
                    this.screens[q].sendScreenEvent();
                    this.screens[q].reloadScreen(false);
                }
                else {
                    // Reused screens are prepared again only when earlier results exist, meaning a
                    // collection already ran on the shared vector.
                    if (this.results.size() > 0) {
                        this.screens[q].prepareScreen();
                    }
                    this.screens[q].clearTitle();
                    this.screens[q].reloadScreen(true);
                    this.screens[q].setAnswerListener(this);
                }
                final byte type = currentQuestion.getQuestionType();
                switch (type) {
                    case 41: {
                        // A type-41 question ends the walk immediately. Going back with random
                        // order moves on, and every other case submits the current answers without
                        // a user action.
                        return (this.back && currentQuestion.hasRandomOrder()) ? this.moveOn(null, true) : this.finishQuestions(null, false);
                    }
                    case 40: {
                        // The branch target comes from the report screen's id, falling back to the
                        // question's image id when that id is 0; a target of 0 does not branch.
                        int muid = ((ReportReader)this.screens[q]).id();
                        if (muid == 0) {
                            muid = currentQuestion.getImageId();
                        }
                        if (muid != 0) {
                            if (this.context.getSynevelManager().isListed(muid)) {
                                // A target already listed by the synevel manager is handed to a
                                // sync state with code 17.
                                return new SyncSynevelState(this.synevelState, (byte)17, this, -1, -1);
                            }
                            final Synevel current = this.dataAccess.getSynevel();
                            // A synevel already in the open stack is reported as code 650 and
                            // skipped. The loop then continues with the next screen.
                            if (current == null || current.getMuid() != muid) {
                                if (this.isInOpenStack(muid)) {
                                    this.errorLog.handleException(new ProtocolException((short)650, "Try to make transition to synevel id " + muid + " in quesiton " + num + " but the synevel is already in the intermovelet open stack.", null, (byte)2));
                                }
                                else {
                                    // The sequence number is taken and the synevel is prepared
                                    // before the chain loads. The chain store is closed as soon as
                                    // its synevel has been read, and only flag 0 proceeds.
                                    final int new_seq = this.dataAccess.getNextSequence();
                                    // The next sequence is taken and committed before the target's
                                    // chain entry is read.
                                    this.dataAccess.commit();
                                    final ChainStore cs = this.dataAccess.getStorage().getIndexEntry(muid);
                                    if (cs != null) {
                                        final Synevel m = cs.getSynevel();
                                        cs.close();
                                        if (m != null && m.getFlag() == 0) {
                                            try {
                                                final Step2 firstState = this.synevelState.getFirstState();
                                                // Image type 3 defers the target as a pending menu
                                                // start and submits the current answers. When going
                                                // back, it takes the back path instead.
                                                if (currentQuestion.getImageType() == 3) {
                                                    if (this.back) {
                                                        return this.handleEvent(241, null);
                                                    }
                                                    this.synevelState.setPendingState(new MenuStartSynevelState(this.context, firstState, muid));
                                                    return this.finishQuestions(null, false);
                                                }
                                                // The store's transaction, committed before the
                                                // chain loaded, is opened again for the child.
                                                this.dataAccess.rollback();
                                                SynevelState ms = this.synevelState.getChildState();
                                                // A child state is created only when none exists and
                                                // the step is not going back. The child returns
                                                // through 241 (back) when accepted and 240 (forward)
                                                // when rejected. Without a peer key the data access
                                                // is closed and no child starts.
                                                if (ms == null && !this.back) {
                                                    final DelegateState accepted = new DelegateState(this, 241, new ObjectHolder(null));
                                                    final DelegateState rejected = new DelegateState(this, 240, new ObjectHolder(null));
                                                    final DataAccessManager dam = new DataAccessManager(this.context, muid, current.getMuid(), new_seq, this.getStateFactory().getKeys());
                                                    if (dam.hasPeerKey()) {
                                                        ms = new SynevelState(this.context, firstState, accepted, rejected, this.eventOptions, dam, this.errorLog, this.monitor, currentQuestion.getImageType(), this.synevelState);
                                                    }
                                                    else {
                                                        dam.close();
                                                    }
                                                }
                                                if (ms != null) {
                                                    return new MenuStartSynevelState(this.context, ms);
                                                }
                                                // With no child state while going back, the step
                                                // takes back navigation. Otherwise it falls out of
                                                // the switch and the walk goes on to the next
                                                // screen.
                                                if (this.back) {
                                                    return this.handleEvent(241, null);
                                                }
                                            }
                                            catch (Exception ex) {
                                                throw new ProtocolException((short)207, "" + m, ex, (byte)3);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    }
                }
                ++q;
                num = currentQuestion.getAnswers()[0].getNextQuestionNo();
            }
            if (this.context.getLogoutTime() <= 1L && this.context.isSessionFor(this.dataAccess.getSynevel().getShortName())) {
                return this.exitWithData(null, new FinalizedState(this.synevelState, false));
            }
            return this;
        }
        catch (Exception ex2) {
            throw new ProtocolException((short)200, "" + this.synevelState, ex2, (byte)3);
        }
    }

    @Override
    public void setForwardEnabled(final boolean backTriggerMode) {
        this.backPending = !backTriggerMode;
        this.okPending = backTriggerMode;
        this.context.getClient().refresh();
    }

    @Override
    public int getResultCode() {
        // Answers 10 for a grouped page and 9 for a single screen, and fails if advance has not
        // built any screens yet.
        if (this.screens.length <= 0) {
            throw new IllegalStateException("No Screendata!");
        }
        return (this.screens.length > 1) ? 10 : 9;
    }

    public AnswerOptions getStateFactory() {
        return this.synevelState.getCycleState();
    }

    @Override
    public EventInfo getPayload() {
        if (this.screens.length <= 0) {
            throw new IllegalStateException("No Screendata!");
        }
        if (this.screens.length > 1) {
            // A group is shown as one survey page that takes its branch navigation and hint from
            // the first question; a single screen is its own payload.
            return new SurveyPage(this.context, this.screens, this.firstQuestion.isBranchNav(), this.firstQuestion.getHint(), this.context.getClient().getStatus());
        }
        return this.screens[0];
    }

    @Override
    public Boolean getSkippable() {
        return Boolean.TRUE;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("MSQ=[back=");
        sb.append(this.back);
        sb.append(",firstQuestion=");
        sb.append(this.firstQuestion);
        // screens is null until advance runs, so the screen list is printed only when it exists.
        if (this.screens != null) {
            for (int i = 0; i < this.screens.length; ++i) {
                sb.append(",");
                sb.append(this.screens[i]);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Creates a successor state that shares screens and results and keeps the back flag. Pending
     * flags and the timeout restart, and firstQuestion stays null until advance runs on the new
     * state.
     */
    public MultiScreenQuestionState(final MultiScreenQuestionState obj) {
        super(obj.synevelState);
        this.backPending = false;
        this.okPending = false;
        this.timeout = 0;
        this.changed = false;
        this.back = obj.back;
        this.screens = obj.screens;
        this.results = obj.results;
    }

    /**
     * Same as the copy constructor above, but the caller sets the back flag.
     */
    public MultiScreenQuestionState(final MultiScreenQuestionState obj, final boolean back) {
        super(obj.synevelState);
        this.backPending = false;
        this.okPending = false;
        this.timeout = 0;
        this.changed = false;
        this.back = back;
        this.screens = obj.screens;
        this.results = obj.results;
    }

    /**
     * Sets the focused answer on the indexed screen and clears the focused answer on every other
     * screen. An index past the last screen is ignored.
     */
    private void applyChoice(final FocusChangeData evt) {
        final int pageIndex = evt.getComplexIndex();
        if (pageIndex > screens.length - 1) {
            return;
        }
        screens[pageIndex].setSelectedAnswer(evt);
        for (int i = 0, l = screens.length; i < l; ++i) {
            if (i != pageIndex) {
                screens[i].clearFocusedAnswer();
            }
        }
    }
}
