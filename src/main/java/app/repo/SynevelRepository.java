package app.repo;

import app.form.Question;
import app.form.SyneVel;

/**
 * One synevel of a version 14 store with its questions.
 */
public interface SynevelRepository {
    SyneVel getSynevelInfo() throws Exception;

    Question readQuestion(short questionId) throws Exception;

    short[] listQuestionNums(int synevelUid) throws Exception;
}
