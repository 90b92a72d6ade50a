/*
 * Wraps QuizData getters so that a PositionException at a line and column yields a fallback
 * instead of propagating. Numeric and flag reads print the stack trace and return 0 or false, so
 * callers cannot tell a failed read from a stored zero or false. The two Border reads return a new
 * Border and print nothing.
 */
package app.ui.helpers;

import app.model2.Border;
import app.quiz.model.QuizData;
import model.PositionException;

public class SafeValueReader {

    /**
     * Only PositionException is caught; any other exception from the getter still propagates.
     */
    public static int readIntValue(QuizData fc, int line, int column) {
        try {
            return fc.getIntValue(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static byte readByteValue(QuizData fc, int line, int column) {
        try {
            return fc.getByteValue(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static byte readSecondByte(QuizData fc, int line, int column) {
        try {
            return fc.getSecondByte(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static byte readThirdByte(QuizData fc, int line, int column) {
        try {
            return fc.getThirdByte(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int readCount(QuizData fc, int line, int column) {
        try {
            return fc.getCount(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static byte readFlagByte(QuizData fc, int line, int column) {
        try {
            return fc.getFlagByte(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A failed margin read quietly gives a Border of four zeros.
     */
    public static Border readSpan(QuizData fc, int line, int column) {
        try {
            return fc.getMargins(line, column);
        } catch (PositionException e) {
            return new Border((byte) 0,
                    (byte) 0,
                    (byte) 0,
                    (byte) 0);
        }
    }

    /**
     * A failed padding read falls back to a Border built from 1, 2, 1, 2 rather than zeros, so the
     * fallback padding is nonzero.
     */
    public static Border readDefaultSpan(QuizData fc, int line, int column) {
        try {
            return fc.getPadding(line, column);
        } catch (PositionException e) {
            return new Border((byte) 1,
                    (byte) 2,
                    (byte) 1,
                    (byte) 2);
        }
    }

    public static byte readStyleByte(QuizData fc, int line, int column) {
        try {
            return fc.getStyleByte(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean readFlag(QuizData fc, int line, int column) {
        try {
            return fc.getFlag(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Failure reports false, so an unreadable position is treated as disabled.
     */
    public static boolean readEnabled(QuizData fc, int line, int column) {
        try {
            return fc.isEnabled(line, column);
        } catch (PositionException e) {
            e.printStackTrace();
            return false;
        }
    }
}
