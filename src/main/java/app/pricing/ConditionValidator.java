/*
 * Marks each document position as priceable or blocked through its PRSOK entry, and raises the
 * session flag mpe_error when any position is blocked. processItems uses import mode when
 * procedureName equals the document item KALLI and export mode when it equals KALAU; otherwise no
 * step can block and every checked position gets PRSOK TRUE. For each position with non-zero
 * quantity it walks the pricing steps in stepIds order and skips any step that checkAccessMode
 * rejects. resetWorkArea should run first because it creates the stepFlags table that
 * checkAccessMode reads.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.util.NoOps;
import java.util.Hashtable;

public class ConditionValidator
extends PricingProcedure
{
    public ConditionValidator(ScriptInterpreter engine,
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
    { super.loadMetadata(); }

    @Override
    public void resetWorkArea()
    {
        this.exitHandler.initBuffer();
        HashtableUtils.setSessionValue(this.session, "mpe_error", Boolean.FALSE);
        // A fresh, empty stepFlags makes checkAccessMode fall back to its TRUE default for every
        // KOBED key, which leaves the decision to the exit handler.
        this.stepFlags = new Hashtable();
    }

    @Override
    public void processItems()
    throws PricingException
    {
        // Check if blocking indicator has be imported
        boolean importing, exporting;
        importing = exporting = false;
        if (this.procedureName.equals(this.document.getItem("KALLI")))
        {
            // Import
            this.resolveDocumentType();
            importing = true;
        }
        else
        if (this.procedureName.equals(this.document.getItem("KALAU")))
            exporting = true;

        boolean merror = false;
        for (int u = 0; u < this.document.positions.length; u++)
        {
            final String positionId = this.document.positions[u];
            HashtableUtils.setSessionValue(this.session, "mpe_posnr", positionId);
            Hashtable position = this.document.getSubTable(positionId);

            boolean blocked = false;

            // Ignore 0 quantity
            Double msaeg = HashtableUtils.toDouble(position.get("MGAME"));
            if (msaeg != null && msaeg == 0.0)
                continue;

            for (int i = 0; i < this.stepIds.length; i++)
            {
                NoOps.doNothingElse();
                String stunr = this.stepIds[i];
                HashtableUtils.setSessionValue(this.session, "mpe_stunr", stunr);
                Hashtable pricingStep = (Hashtable) this.schemaSteps.get(stunr);

                // Check if condition can be shown / edited
                if (!this.checkAccessMode(positionId, pricingStep))
                {
                    NoOps.doNothing();
                    continue;
                }

                // Handle import / export
                if (importing)
                {
                    // Find condition records in Import table
                    Hashtable tableKONV = findRecords(positionId, stunr, pricingStep, true);

                    // Import blocks a step when the import lookup (last argument true) finds
                    // records but the regular lookup finds none; a step found in both lookups, or
                    // in neither, does not block.
                    if (tableKONV != null && tableKONV.size() > 0)
                    {
                        Hashtable tableRegular = findRecords(positionId, stunr, pricingStep, false);
                        blocked = tableRegular == null || tableRegular.size() <= 0;
                    }
                }

                if (exporting)
                {
                    // Export blocks as soon as any step has regular condition records.
                    Hashtable tableKONV = findRecords(positionId, stunr, pricingStep, false);
                    if (tableKONV != null && tableKONV.size() > 0)
                        blocked = true;
                }
                // The first blocking step ends the step loop, so later steps are not checked for
                // this position.
                if (blocked)
                    break;
                NoOps.doNothing();
            }

            if (blocked)
            {
                position.put("PRSOK", Boolean.FALSE);
                merror = true;
            }
            else
                position.put("PRSOK", Boolean.TRUE);
        }

        // The flag is only raised here; clearing it is left to resetWorkArea.
        if (merror)
            HashtableUtils.setSessionValue(this.session, "mpe_error", Boolean.TRUE);
    }

    @Override
    public void finalizeSteps()
    throws PricingException
    { /* no operation */ }

    /**
     * Returns "C" only when the session table mpe_tvak holds "C" under the document's AUART and
     * then VERLI; a missing document, a non-string AUART or a missing table gives an empty string.
     */
    public String resolveDocumentType()
    {
        if (this.document == null)
            return "";
        Object auart = this.document.getItem("AUART");
        if (!(auart instanceof String))
            return "";
        Object tvak = HashtableUtils.readSessionValue(this.session, "mpe_tvak");
        if (!(tvak instanceof Hashtable))
            return "";
        return "C".equals(HashtableUtils.getNested((Hashtable) tvak, new String[] {auart.toString(), "VERLI"}, 0)) ? "C" : "";
    }

    @Override
    public boolean checkAccessMode(String positionId, Hashtable pricingStep)
    {
        Boolean result = Boolean.TRUE;
        // Steps without KOBED are always accessible. With KOBED, an explicit FALSE in stepFlags
        // for that key denies access; a missing or non-Boolean entry counts as TRUE, and the exit
        // handler's checkActive result decides.
        if (pricingStep.containsKey("KOBED"))
        {
            Object x = pricingStep.get("KOBED");
            if (!HashtableUtils.getBoolean(this.stepFlags, x.toString(), result))
                result = Boolean.FALSE;
            else
                result = Boolean.valueOf(this.exitHandler.checkActive(x, positionId, pricingStep));
        }
        return result;
    }
}
