package app.state;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.bus.EventBus;
import app.data.DataAccessManager;
import app.events2.ChangeTracker;
import app.events2.FocusChangeData;
import app.events2.ScreenValueChangeData;
import app.events2.StateChangeData;
import app.events2.TextValueData;
import app.events3.EventOptions;
import app.form4.AnswerRecord;
import app.form4.FormItem;
import app.form4.FormViewOptions;
import app.manager.AppEnvironment;
import app.manager.ManagerFactory;
import app.mel.SynevelMelRunner;
import app.model2.Color2;
import app.reply.AnswerOptions;
import app.reply.PreparedAnswer;
import app.reply.ReplyMap;
import app.survey2.ComplexInfo;
import app.survey2.SurveyListener;
import app.synevel.Question;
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
     * the model to (QuizHint, QuizBlock, QuizReview, ...). Types 12, 31 and 32/34 (QuizStatus,
     * QuizLocked, QuizContext) have no model of their own and get the general one.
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
            case 30:
                return "app.session4.SecureSession";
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

    public Question getQuestion() {
        return question;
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

    // What each model does for its page.

    public abstract void reloadScreen(boolean reload);

    public abstract void prepareScreen();

    public abstract void initScreen();

    public abstract void resetAll();

    public abstract void clearAnswers();

    public abstract void clearNextAnswer();

    public abstract void clearFocusedAnswer();

    public abstract void clearTitle();

    public abstract void refreshItems();

    public abstract boolean hasAnyAnswer();

    public abstract boolean isSelectionPending();

    public abstract boolean isJumpEnabled();

    public abstract boolean isAnswerEnabledAlt();

    public abstract boolean isScreenReady();

    public abstract boolean isSelectionEnabled();

    public abstract boolean hasLongKey(long key);

    public abstract boolean hasValue(String value);

    public abstract boolean hasNumericScreen();

    public abstract boolean isAvailable();

    public abstract ComplexInfo getChangeState();

    public abstract void setComplexInfo(ComplexInfo info);

    public abstract Object getSystemImage();

    public abstract Color2 getAccentColor();

    public abstract byte getTextCondition();

    public abstract String getTitleText();

    public abstract Hashtable getAnswersTable();

    public abstract FormItem[] getFontAnswerArray();

    public abstract FormItem[] getFontAnswers();

    public abstract PreparedAnswer[][] getGroupAnswers(Enumeration answers);

    public abstract int getAnswerId(int index);

    public abstract String getAnswerTitle(int index);

    public abstract AnswerRecord getRelativeAnswer(String hotkey);

    public abstract app.synevel.AnswerRecord getDefaultAnswer();

    /** The screen runs its question's scripts itself, and the answer opcodes act on it. */
    public SynevelMelRunner getScreenActions() {
        return this;
    }

    public abstract ReplyMap getScreenContent();

    /** Hands the selected answer (or null) to the model, which adds its replies to results. */
    public abstract void resetAndNotify(Object selected, Vector results);

    public abstract void fireSelectionEvent(Object selected, Vector results, boolean present);

    public abstract void handleCommand(Object values);

    /** A value of the screen changed in its view. */
    public abstract void fireChangeEvent(byte trigger, ScreenValueChangeData change);

    public abstract void applyScreenData(TextValueData search);

    public abstract void applyLayoutData(StateChangeData change);

    public abstract void setSelectedAnswer(FocusChangeData focus);

    public abstract void setAnswerVisible(boolean visible);

    /** An external event; the model consumes it when it takes it. */
    public abstract void handleAnswerEvent(EventMessage msg);
}
