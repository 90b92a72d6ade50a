/*
 * Pricing procedure that adds one step to the base metadata load: it reads the session map
 * mpe_stunrRangeMap into subtotalKeys and strips blank strings and zero numbers from it at every
 * level.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import java.util.Hashtable;

public class StunRangeHandler
extends PricingProcedure
{
    public StunRangeHandler(ScriptInterpreter engine,
        String type,
        String application,
        String kschema,
        Hashtable tableAccess,
        Hashtable tableSKWG,
        Hashtable stepIds,
        Hashtable tableT683S)
    { super(engine, type, application, kschema, tableAccess, tableSKWG, stepIds, tableT683S); }

    @Override
    public void loadMetadata() throws IllegalStateException
    {
        super.loadMetadata();
        this.subtotalKeys = (Hashtable) HashtableUtils.readSessionValue(this.session, "mpe_stunrRangeMap");

        // trim elements
        HashtableUtils.removeEmptyValues(this.subtotalKeys, true);
    }
}
