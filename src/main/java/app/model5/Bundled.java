package app.model5;

/**
 * Capability of a chart model; the charts call their members through QuizItemModel.
 */
public interface Bundled {
}
