package app.mel;

import app.data.DataAccessManager;
import app.manager.ManagerFactory;
import app.synevel.Question;

/**
 * The runner of a question screen. The synevel transitions ask it for the question's scripts: the
 * parameter expression sent with a masked question, the restriction that picks the next question,
 * the scripts run when the screen is entered, when a value changes in it, and when it is left
 * forward (OK) or back. The answer opcodes reach the
 * screen model that subclasses it.
 */
public abstract class SynevelMelRunner extends MainMenuRunner {
	protected final DataAccessManager runnerAccess;

	public SynevelMelRunner(ManagerFactory factory, DataAccessManager dataAccess) {
		super(factory, dataAccess);
		this.runnerAccess = dataAccess;
	}

	/** The question whose scripts this runner runs. */
	public abstract Question getQuestion();

	public Question getFileManager() {
		return getQuestion();
	}

	public DataAccessManager getOptions() {
		return runnerAccess;
	}

	private static boolean hasScript(byte[] script) {
		return script != null && script.length > 0;
	}

	/** The value of the question's parameter expression, or null without one or on a failure. */
	public String runParamExpr() {
		byte[] script = getQuestion().getExpressionBytes();
		if (!hasScript(script)) return null;
		try {
			return evalToString(script);
		} catch (Exception e) {
			errorHandler.handleException(e);
			return null;
		}
	}

	/**
	 * The next question number the restriction script computes; without a script, or when it
	 * fails, the given one.
	 */
	public short runMelRestrictions(short qNum) {
		byte[] script = getQuestion().getJumpBytes();
		if (!hasScript(script)) return qNum;
		try {
			return (short) evalToLong(script);
		} catch (Exception e) {
			errorHandler.handleException(e);
			return qNum;
		}
	}

	/** Runs the script for entering the screen (QuestionState MELOnEnter), once its answers are loaded. */
	public void runMelOnEnter() {
		run(getQuestion().getEnterBytes());
	}

	/** Runs the answer script when a value of the screen changed (MELScreenValueChangeEvent). */
	public void runMelOnValueChange() {
		run(getQuestion().getAnswerBytes());
	}

	/** Runs the script for leaving the screen forward, whose changes are kept. */
	public void runMelOnLeaveOkPersist() {
		run(getQuestion().getLeaveBytes());
	}

	/** Runs the script for leaving the screen back. */
	public void runMelOnLeaveBack() {
		run(getQuestion().getExitBytes());
	}

	private void run(byte[] script) {
		if (!hasScript(script)) return;
		try {
			runBytes(script);
		} catch (Exception e) {
			errorHandler.handleException(e);
		}
	}
}
