package app.validation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Answer definitions are checked per type and constraint by AnswerFormatValidator's rules. */
public class AnswerValidatorTest {

    private static String check(byte constraint, String text, String value, String[] options) {
        return AnswerValidator.validateAnswerDefinition((byte) 5, constraint, text, value, options, false, false, true);
    }

    @Test
    public void stepperRangeMustDivideByTheStep() {
        assertNull(check((byte) 18, "Count\u00a40\u00a410\u00a42", "4", null));
        String error = check((byte) 18, "Count\u00a40\u00a410\u00a43", null, null);
        assertTrue(error, error.startsWith("The defined step size is not valid"));
    }

    @Test
    public void stepperValueOnTheStepGridOfARangeBelowZeroPasses() {
        assertNull(check((byte) 18, "Count\u00a4-3\u00a47\u00a45", "-3", null));
    }

    @Test
    public void inputBoxesMustMatchTheirWidthsInStrictMode() {
        assertNull(check((byte) 24, "PIN\u00a42\u00a43", "123\u00a4456", null));
        String error = check((byte) 24, "PIN\u00a42\u00a43", "12\u00a4456", null);
        assertTrue(error, error.startsWith("The predefined value for the input boxes item is not valid since it not strictly"));
    }

    @Test
    public void valueTagColoursAreChecked() {
        String error = check((byte) 22, "Tags", null, new String[] {"A\u00a4#00ff00", "B\u00a4green?"});
        assertTrue(error, error.contains("answerItemValue=B\u00a4green?"));
    }
}
