/*
 * Pricing procedure that tags each document position with the campaigns found for it. processItems
 * walks the positions in document order. For each position it visits every schema step that passes
 * checkAccessMode and builds a semicolon-separated CMPGN_ID string from the records found, with a
 * minus before each inactive campaign. It also fills one campaign table keyed by campaign id,
 * which the session shares as mpe_campaigns and which is finally stored in the document items.
 * resetWorkArea clears the per-run buffers and the error flag.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.util.NoOps;
import java.util.Enumeration;
import java.util.Hashtable;

public class CampaignProcedure extends PricingProcedure {

	public CampaignProcedure(ScriptInterpreter session, String docType, String userDefined, String userDefinedName, Hashtable haccKeys, Hashtable rtypes, Hashtable itypes, Hashtable ptypes) {
		super(session, docType, userDefined, userDefinedName, haccKeys, rtypes, itypes, ptypes);
	}

	@Override
	public void resetWorkArea() {
		// Starts a new exit-handler buffer and totals table so nothing carries over from the
		// previous document.
		this.exitHandler.initBuffer();
		this.workTotals = new Hashtable();
		HashtableUtils.setSessionValue(this.session, "mpe_error", Boolean.FALSE);
	}

	@Override
	public void processItems() throws PricingException {
		Hashtable campaigns = new Hashtable();
		// Published before the loop, so scripts run during the steps see the same table as it
		// fills.
		HashtableUtils.setSessionValue(this.session, "mpe_campaigns", campaigns);
		for (int i = 0; i < this.document.positions.length; i++) {
			String posnr = this.document.positions[i];
			HashtableUtils.setSessionValue(this.session, "mpe_posnr", posnr);
			Hashtable pos = this.document.getSubTable(posnr);
			String campaignIds = null;
			// A position that already has a non-empty CMPGN_ID is left unchanged; since the
			// fallback below writes ";", a position processed once is skipped on any later pass.
			String existing = HashtableUtils.getString(pos, "CMPGN_ID", null);
			if (existing != null && existing.length() > 0) {
				continue;
			}
			for (int j = 0; j < this.stepIds.length; j++) {
				NoOps.doNothingElse();
				String stunr = this.stepIds[j];
				HashtableUtils.setSessionValue(this.session, "mpe_stunr", stunr);
				Hashtable stepDesc = (Hashtable) this.schemaSteps.get(stunr);
				if (checkAccessMode(posnr, stepDesc)) {
					Hashtable records = findRecords(posnr, stunr, stepDesc, false);
					if (records != null) {
						Enumeration keys = records.keys();
						while (keys.hasMoreElements()) {
							Hashtable fields = HashtableUtils.getTable(records, keys.nextElement());
							String campaignId = HashtableUtils.getString(fields, "CMPGN_ID", "");
							boolean active = this.exitHandler.evaluateActive(fields, true);
							// Example: active C1 then inactive C2 give "C1;-C2;"; the order within
							// one step follows Hashtable key enumeration, which is unspecified.
							if (campaignIds == null) {
								if (active) {
									campaignIds = campaignId + ";";
								} else {
									campaignIds = "-" + campaignId + ";";
								}
							} else if (active) {
								campaignIds += campaignId + ";";
							} else {
								campaignIds += "-" + campaignId + ";";
							}
							// Only the first record seen for a campaign id supplies its TEXT and
							// CMPGN_EXTID; later records for the same id are not merged in.
							if (!campaigns.containsKey(campaignId)) {
								Hashtable campaign = new Hashtable();
								Object text = fields.get("TEXT");
								if (text != null) {
									campaign.put("TEXT", text);
								}
								Object extid = fields.get("CMPGN_EXTID");
								if (extid != null) {
									campaign.put("CMPGN_EXTID", extid);
								}
								campaigns.put(campaignId, campaign);
							}
						}
					}
					NoOps.doNothing();
				}
			}
			// No matching records leaves campaignIds null, so ";" marks the position as processed
			// with no campaigns.
			if (campaignIds == null || campaignIds.length() == 0) {
				campaignIds = ";";
			}
			pos.put("CMPGN_ID", campaignIds);
		}
		if (this.document.items != null) {
			this.document.items.put("CMPGN_ID", campaigns);
		}
	}

	@Override
	public void finalizeSteps() throws PricingException {
	}

}
