package app.ui.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    /** Mandatory fields of the form are checked by their type: e-mail, phone, URL, decimal, integer, options. */
    @Test
    public void mandatoryFieldsAreCheckedByType() {
        assertTrue(InputValidator.validate("ann@example.org", (byte) 1, true, null));
        assertFalse(InputValidator.validate("ann at example", (byte) 1, true, null));
        assertTrue(InputValidator.validate("+49 30 1234567", (byte) 3, true, null));
        assertFalse(InputValidator.validate("call me", (byte) 3, true, null));
        assertTrue(InputValidator.validate("https://example.org/a?b=1", (byte) 4, true, null));
        assertFalse(InputValidator.validate("example.org", (byte) 4, true, null));
        assertTrue(InputValidator.validate("3,5", (byte) 5, true, null));
        assertFalse(InputValidator.validate("9223372036854775808", (byte) 2, true, null));
        assertFalse(InputValidator.validate("c", (byte) 29, true, new String[] {"a", "b"}));
        // Optional fields and empty input always pass.
        assertTrue(InputValidator.validate("ann at example", (byte) 1, false, null));
        assertTrue(InputValidator.validate("", (byte) 2, true, null));
    }
}
