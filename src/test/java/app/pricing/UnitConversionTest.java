package app.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

/** Condition quantities are converted between units through the material's MARM ratios. */
public class UnitConversionTest {

    private static Hashtable unit(String umrez, String umren) {
        Hashtable t = new Hashtable();
        t.put("UMREZ", umrez);
        t.put("UMREN", umren);
        return t;
    }

    @Test
    public void quantityGoesThroughTheBaseUnit() throws Exception {
        Hashtable marm = new Hashtable();
        marm.put("CAR", unit("12", "1"));
        marm.put("PAK", unit("6", "1"));
        assertEquals(4.0, HashtableUtils.convertUnit(2.0, "CAR", "PAK", "M-100", marm), 0.0);
        try {
            HashtableUtils.convertUnit(2.0, "CAR", "PAL", "M-100", marm);
            fail();
        } catch (PricingException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Target UoM PAL not maintained"));
        }
    }
}
