/*
 * Adds free-goods quantities to sub-items of each document position, based on the condition
 * records of every pricing step. loadMetadata reads the session table mpe_t184 into
 * freeGoodsRules, which lookupItemCategory later uses to choose the item category of a newly
 * created free-goods item. For each ordinary position, processItems first zeroes the quantity of
 * its existing free-goods sub-items and caches them by material and unit. If the position quantity
 * is positive, it then computes a free-goods quantity for each matching record and adds it to the
 * cached item or to one made by createFreeGoodsItem. Because of that zeroing, repeated runs
 * rebuild the free-goods quantities instead of adding to old ones.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.util.NoOps;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class FreeGoodsCalculator
extends PricingProcedure
{
    public FreeGoodsCalculator(ScriptInterpreter engine,
        String type,
        String application,
        String condexName,
        Hashtable tableAccess,
        Hashtable tableSKWG,
        Hashtable stepIds,
        Hashtable tableT683S)
    { super(engine, type, application, condexName, tableAccess, tableSKWG, stepIds, tableT683S); }

    /**
     * Nested rules keyed by document type, material item category, the literal FREE, higher-level
     * item category and PSTYV; null when the session holds no mpe_t184.
     */
    public Hashtable freeGoodsRules;

    @Override
    public void loadMetadata() throws IllegalStateException
    {
        super.loadMetadata();
        // The cast expects mpe_t184 to be a Hashtable; removeEmptyValues then strips blank strings
        // and zero numbers at every level and returns quietly on null.
        this.freeGoodsRules = (Hashtable) HashtableUtils.readSessionValue(this.session, "mpe_t184");

        // trim elements
        HashtableUtils.removeEmptyValues(this.freeGoodsRules, true);
    }

    @Override
    public void resetWorkArea()
    {
        this.exitHandler.initBuffer();
        HashtableUtils.setSessionValue(this.session, "mpe_error", Boolean.FALSE);
    }

    @Override
    public void processItems()
    throws PricingException
    {
        for (int u = 0; u < this.document.positions.length; u++)
        {
            final String positionId = this.document.positions[u];
            HashtableUtils.setSessionValue(this.session, "mpe_posnr", positionId);
            Hashtable position = this.document.getSubTable(positionId);

            final double msaeg = HashtableUtils.getDouble(position, "MGAME", 0.0);
            final double mlgme = (double) HashtableUtils.getDouble(position, "PRCQTY", 0.0);
            final String stunde = HashtableUtils.getString(position, "VRKME", "");       // order quantity UoM
            final String meins = HashtableUtils.getString(position, "PRCUOM", null);     // pricing quantity UoM

            // Free-goods items are skipped here so they never generate free goods of their own.
            if (this.isFreeGoodsPosition(position))
            {
                // Already free-goods position, skip processing
                continue;
            }

            // cache existing free-goods items linked to this position
            Hashtable filgo = new Hashtable();
            // Zeroing happens before the positive-quantity check, so when a position drops to zero
            // its free-goods items are zeroed too and receive nothing. Items lacking MATNR or
            // VRKME are zeroed but not cached, so they are never refilled.
            ArrayList subitems = this.document.getPositionsByGroup(positionId);
            if (subitems != null)
                for (String subitmId : (ArrayList<String>) subitems)
                {
                    Hashtable subitemData = this.document.getSubTable(subitmId);
                    if (this.isFreeGoodsPosition(subitemData))
                    {
                        subitemData.put("MGAME", 0.0);

                        final String matnr = HashtableUtils.getString(subitemData, "MATNR", null);
                        final String vrkme = HashtableUtils.getString(subitemData, "VRKME", null);

                        if (matnr != null && vrkme != null)
                            HashtableUtils.putNested(filgo, new String[] {matnr, vrkme}, subitmId, 0);
                    }
                    
                }

            // Calculate free goods quantity
            if (msaeg <= 0.0)
                continue;   // no free goods for zero-quantity positions

            for (int i = 0; i < this.stepIds.length; i++)
            {
                NoOps.doNothingElse();
                String stunr = this.stepIds[i];
                HashtableUtils.setSessionValue(this.session, "mpe_stunr", stunr);
                Hashtable pricingStep = (Hashtable) this.schemaSteps.get(stunr);

                // Steps with no regular condition records for this position are skipped.
                Hashtable tableKONV = findRecords(positionId, stunr, pricingStep, false);
                if (tableKONV == null)
                {
                    NoOps.doNothing();
                    continue;
                }

                for (Enumeration condRecs = tableKONV.keys(); condRecs.hasMoreElements(); )
                {
                    Object konvKey = condRecs.nextElement();
                    Hashtable konvValue = HashtableUtils.getTable(tableKONV, konvKey);
                    final String konvVakey = HashtableUtils.getString(konvValue, "VAKEY", "");

                    // Table metadata is looked up with ScriptInterpreter.nthPart of VAKEY on "_"
                    // at index 0; records whose table has neither CMPGN_ID nor CMPGN_ID_MULTI
                    // apply regardless of campaign.
                    Hashtable tableInfo = this.getTableKeyInfo(ScriptInterpreter.nthPart(konvVakey, "_", 0L));
                    if (tableInfo == null ||
                        (!tableInfo.containsKey("CMPGN_ID") &&
                         !tableInfo.containsKey("CMPGN_ID_MULTI")))
                    {
                        // Free-goods record is not linked to campaign - always apply
                    }
                    else
                    {
                        // Check if the record is linked to a valid campaign id
                        boolean validCampaign = false;
                        // The position's CMPGN_ID is split on semicolons, and each id, prefixed
                        // with an underscore, must appear inside VAKEY; empty ids and ids starting
                        // with '-' never match. Example: CMPGN_ID "A1;-B2" with VAKEY "305_A1"
                        // matches through "_A1".
                        String cmpgnid = (String) this.document.getField(positionId, "CMPGN_ID");
                        if (cmpgnid != null)
                        {
                            for (Enumeration cmpgids = ScriptInterpreter.splitToTable(cmpgnid, ";").elements(); cmpgids.hasMoreElements(); ) {
                                final String cmpgid = "_" + ((String) cmpgids.nextElement());
                                if (cmpgid != null && cmpgid.length() > 1 && cmpgid.charAt(1) != '-' && konvVakey.contains(cmpgid)) { validCampaign = true; break; }
                            }
                        }
                        if (!validCampaign)
                            continue;
                    }

                    // Check quantity match
                    String knrme = HashtableUtils.getString(konvValue, "KNRME", stunde);  // condition quantity UoM
                    // KNRME defaults to the order unit, in which case no conversion happens;
                    // otherwise the quantity is converted through the position's MARM table, which
                    // throws PricingException when unit data is missing.
                    double mkomg = msaeg;                                                 // loop quantity

                    // Check if UoM has to be converted
                    if (!HashtableUtils.isSameUnit(stunde, knrme))
                        mkomg = HashtableUtils.convertUnit(mkomg, stunde, knrme,
                            HashtableUtils.getString(position, "MATNR", null),
                            HashtableUtils.getTable(position, "MARM"));

                    // Records whose minimum quantity exceeds the converted quantity are skipped.
                    double knrmm = HashtableUtils.getDouble(konvValue, "KNRMM", 0.0);   // condition quantity from
                    // Check if quantity is at least equal to the minimum quantity
                    if (mkomg < knrmm)
                        continue;

                    Double knrnm = HashtableUtils.getDouble(konvValue, "KNRNM", null);  // denominator quantity (divisor)
                    // A missing or zero divisor skips the record instead of dividing by zero.
                    if (knrnm == null || knrnm == 0.0)
                        continue;

                    double knrzm = HashtableUtils.getDouble(konvValue, "KNRZM", 0.0);   // numerator quantity (multiplicand)

                    double fgqty = 0.0;
                    Double knrrr = HashtableUtils.getDouble(konvValue, "KNRRR", 0.0);
                    // Worked example with converted quantity 25, KNRNM 10 and KNRZM 3: type 1
                    // gives 3 * 2.5 = 7.5, truncated to 7; type 2 gives 3 * 2 = 6; type 3 gives 0
                    // because 25 is not a multiple of 10. A missing KNRRR reads as 0 and reaches
                    // the default branch.
                    switch (knrrr.intValue())
                    {
                        // Calculation type
                        case 1: // Proportional, truncated to whole units
                            fgqty = knrzm * (mkomg / knrnm);
                            fgqty = (double) (int) fgqty;
                            break;
                        case 2: // Whole multiples of the base quantity only
                            fgqty = knrzm * (int) (mkomg / knrnm);
                            break;
                        case 3: // Only exact multiples of the base quantity
                            fgqty = (mkomg % knrnm == 0.0) ? knrzm * (mkomg / knrnm) : 0.0;
                            break;
                        default:
                            throw new IllegalStateException("Free Goods calculation type not supported: "+knrrr);
                    }

                    String knrez = HashtableUtils.getString(konvValue, "KNREZ", null);  // free goods unit of measure

                    Double knrdd = HashtableUtils
                        .getDouble(konvValue, "KNRDD", 0.0);          // Free goods category

                    // free-goods material, defaults to the position material
                    String knrmat = HashtableUtils.getString(konvValue, "KNRMAT", null);
                    // An empty or missing KNRMAT falls back to the position's own material.
                    if (knrmat == null || knrmat.length() == 0)
                        knrmat = HashtableUtils.getString(position, "MATNR", null);

                    // Check what to do with original quantity
                    if (knrdd.intValue() == 1)
                    {
                        // Deduct free goods quantity from the original position quantity
                        position.put("MGAME", msaeg-fgqty);
                    }

                    // Only free-goods categories 1 and 2 are supported
                    if (knrdd.intValue() != 1 && knrdd.intValue() != 2)
                        throw new IllegalStateException("Free Goods category not supported: "+knrdd);

                    // Category 1 has already set the position's MGAME to the quantity read before
                    // the step loop minus fgqty; any category other than 1 or 2 throws without
                    // touching the position. The item is then reused from the cache by free-goods
                    // material and unit, or created, and it is cached only when both are non-null.
                    String freego = (String) HashtableUtils.getNested(filgo, new String[] {knrmat, knrez}, 0);
                    if (freego == null)
                    {
                        freego = this.createFreeGoodsItem(positionId, knrmat, knrez, position);
                        if (freego != null && knrmat != null && knrez != null)
                            HashtableUtils.putNested(filgo, new String[] {knrmat, knrez}, freego, 0);
                    }

                    if (freego != null)
                    {
                        Hashtable freegoodsData = this.document.getSubTable(freego);
                        // Adding rather than setting lets several records accumulate on the same
                        // free-goods item within one run.
                        freegoodsData.put("MGAME", HashtableUtils.getDouble(freegoodsData, "MGAME", 0.0) + fgqty);
                    }
                }
                 NoOps.doNothing();
            }
        }
    }

    @Override
    public void finalizeSteps()
    throws PricingException
    { /* no operation */ }

    /**
     * Builds a new item under the key from document.nextKey(1), links it to the higher-level item
     * through UEPOS, sets PRSFD to B and copies MTPOS and MTART when present; PSTYV is set only
     * when the rules yield one. Returns the new key.
     */
    public String createFreeGoodsItem(String upItemId, String matnr, String vrkme, Hashtable upItem)
    {
        final String position = this.document.nextKey(1);
        Hashtable itemData = new Hashtable();
        itemData.put("UEPOS", upItemId);
        itemData.put("MATNR", matnr);
        itemData.put("PMATN", matnr);
        itemData.put("VRKME", vrkme);

        // Copy material item category and type from the higher-level item
        String mtpos = HashtableUtils.getString(upItem, "MTPOS", null);
        if (mtpos != null)
            itemData.put("MTPOS", mtpos);

        String mtart = HashtableUtils.getString(upItem, "MTART", null);
        if (mtart != null)
            itemData.put("MTART", mtart);

        String pstyv = this.lookupItemCategory(this.document.getItem("AUART"), mtpos, upItem.get("PSTYV"));
        if (pstyv != null)
            itemData.put("PSTYV", pstyv);

        itemData.put("PRSFD", "B");

        // Store item
        this.document.putTable(position, itemData);

        return position;
    }

    /**
     * Walks freeGoodsRules along document type, material item category, FREE, the higher-level
     * item's category and PSTYV; returns null when the rules or any step of that path are missing.
     */
    public String lookupItemCategory(Object auart, Object mtpos, Object pstyv)
    {
        if (this.freeGoodsRules != null)
        {
            Object itemKey = HashtableUtils.getNested(this.freeGoodsRules, new String[] {(String) auart, (String) mtpos, "FREE", (String) pstyv, "PSTYV"}, 0);
            if (itemKey == null)
                return null;
            else
                return itemKey.toString();
        }
        else
            return null;
    }

    /**
     * tableAccess serves here as a map from item category to a marker; only positions whose PSTYV
     * maps to "B" count as free goods.
     */
    public boolean isFreeGoodsPosition(Hashtable positionData)
    {
        String pstyv = HashtableUtils.getString(positionData, "PSTYV", null);
        return this.tableAccess instanceof Hashtable &&
            pstyv != null &&
            "B".equals(HashtableUtils.getString(this.tableAccess, pstyv, null));
    }
}
