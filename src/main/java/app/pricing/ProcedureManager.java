/*
 * Creates, caches and runs pricing procedures, keyed by PricingProcedure.buildKey of usage type,
 * user-defined value and name. createProcedure must be called for a key before executeProcedure.
 * On each call, executeProcedure wraps the incoming maps in a new DocumentContext and hands it to
 * the cached procedure. preRun and postRun do nothing.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import java.util.Hashtable;

public class ProcedureManager {

	private final ScriptInterpreter session;
	private final Hashtable procedures;
	private DocumentContext currentDocument;

	public ProcedureManager(ScriptInterpreter session) {
		this.session = session;
		this.procedures = new Hashtable();
	}

	/**
	 * If any part of the key is null, every cached procedure is removed, not just one.
	 */
	public void removeProcedure(String docType, String userDefined, String userDefinedName) {
		if (docType == null || userDefined == null || userDefinedName == null) {
			this.procedures.clear();
		} else {
			String key = PricingProcedure.buildKey(docType, userDefined, userDefinedName);
			this.procedures.remove(key);
		}
	}

	public void preRun(String profileId, Hashtable profileData, Hashtable doctypes, Hashtable igroups, Hashtable groups) throws IllegalStateException, IllegalArgumentException {
	}

	/**
	 * The usage type must be one character: A, 3, N or G select the procedure class, and anything
	 * else, including a longer string, raises IllegalArgumentException. A procedure created again
	 * under the same key replaces the earlier one.
	 */
	public void createProcedure(String docType, String userDefined, String userDefinedName, Hashtable haccKeys, Hashtable rtypes, Hashtable itypes, Hashtable ptypes) throws IllegalStateException, IllegalArgumentException {
		String key = PricingProcedure.buildKey(docType, userDefined, userDefinedName);
		if (docType.length() != 1) {
			throw new IllegalArgumentException("Unsupported usage type");
		}
		PricingProcedure procedure;
		switch (docType.charAt(0)) {
			case 'A':
				procedure = new StunRangeHandler(this.session, docType, userDefined, userDefinedName, haccKeys, rtypes, itypes, ptypes);
				break;
			case '3':
				procedure = new CampaignProcedure(this.session, docType, userDefined, userDefinedName, haccKeys, rtypes, itypes, ptypes);
				break;
			case 'N':
				procedure = new FreeGoodsCalculator(this.session, docType, userDefined, userDefinedName, haccKeys, rtypes, itypes, ptypes);
				break;
			case 'G':
				procedure = new ConditionValidator(this.session, docType, userDefined, userDefinedName, haccKeys, rtypes, itypes, ptypes);
				break;
			default:
				throw new IllegalArgumentException("Unsupported usage type " + docType);
		}
		this.procedures.put(key, procedure);
	}

	public boolean executeProcedure(String docId, String docType, String userDefined, String userDefinedName, Hashtable documentData, Hashtable positionMap, Hashtable itemMap, Hashtable params) throws IllegalStateException, IllegalArgumentException {
		String key = PricingProcedure.buildKey(docType, userDefined, userDefinedName);
		PricingProcedure procedure = (PricingProcedure) this.procedures.get(key);
		if (procedure == null) {
			throw new IllegalStateException("Requested procedure not initialized");
		}
		// The header data becomes the context's items, the position map its fields and the item
		// map its sub-tables; the context is kept as currentDocument until the next call.
		this.currentDocument = new DocumentContext(docId);
		this.currentDocument.load(documentData, positionMap, itemMap);
		return procedure.execute(this.currentDocument, params);
	}

	public void postRun(String profileId, Hashtable profileData, Hashtable doctypes, Hashtable igroups, Hashtable groups, Hashtable haccKeys, Hashtable rtypes, Hashtable itypes, Hashtable ptypes) throws IllegalStateException, IllegalArgumentException {
	}

}
