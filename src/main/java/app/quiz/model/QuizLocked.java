package app.quiz.model;

/**
 * Proxy configuration that also reports whether it is locked now.
 */
public interface QuizLocked  extends QuizProxyConfig {


	public boolean isLockedNow();
}
