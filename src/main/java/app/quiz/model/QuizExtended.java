package app.quiz.model;

/**
 * Proxy configuration extended by a trusted flag and a realm.
 */
public interface QuizExtended extends QuizProxyConfig {
    boolean isTrusted();
    String getRealm();
}
