package options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import transfer.TransferRequest;

@RunWith(RobolectricTestRunner.class)
public class OptionRowsTest {

    /** An auto-sync row as the options controller builds it: minutes with a unit, 10 selected. */
    @Test
    public void choiceRowShowsItsValuesAndHandsOnThePickedOne() {
        ChoiceOption choice = new ChoiceOption(0, "Auto sync", new Object[] {0, 5, 10}, null, 10, "min");
        assertArrayEquals(new String[] {"0 min", "5 min", "10 min"}, choice.getDisplayValues());
        assertTrue(choice.isSelected(2));
        assertEquals("10 min", choice.label());
        assertEquals(5, choice.getPossibleValue(1));
    }

    /** The proxy dialog's fields become the proxy request; an unchecked box disables it. */
    @Test
    public void proxyDialogValuesBecomeTheRequest() {
        TransferRequest none = new TransferRequest("", -1, "", "", false, true, true, true, true, true);
        AccountOption proxy = new AccountOption(11, none, "Proxy", "Proxy", "OK", "Cancel", "active", "Host", "Port", "User",
                "Password", "Enabled");
        proxy.updateAccount("proxy.local", 8080, "user", "secret", true);
        assertEquals("proxy.local", proxy.getAccount().getHost());
        assertEquals(8080, proxy.getAccount().getPort());
        assertTrue(proxy.getAccount().isValid());
        assertEquals("active", proxy.label());

        proxy.updateAccount("proxy.local", 8080, "user", "secret", false);
        assertFalse(proxy.getAccount().isValid());
    }
}
