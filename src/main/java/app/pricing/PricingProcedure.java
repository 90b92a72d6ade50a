/*
 * Prices one document by running an ordered schema of steps over its items. The constructor reads
 * settings, picks an exit handler and loads metadata tables from the session; each execute then
 * clears the per-document work tables, loads exit flags, finds or flags condition entries for
 * every item and step, and finally evaluates step by step across all items. Condition records are
 * found through access sequences: padded access keys are built from document values and queried
 * through table handles, either in one flat batch or one access step at a time with hierarchy
 * matching. Evaluation derives a base KAWRT, an optional scale tier and a value KWERT per
 * calculation type, then adds into range totals, item subtotals and document totals that later
 * steps read. Grouped condition types are summed per group key, and the group value is spread over
 * the member entries.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import app.util.DataUtils;
import app.util.NoOps;
import app.util.StringUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All working state lives in public fields that execute replaces at its start and nulls at its
 * end. An instance therefore prices one document at a time, and the session values it writes
 * (mpe_posnr, mpe_stunr, mpe_error and the two totals tables) reflect only the run in progress.
 */
public abstract class PricingProcedure {
		
	/**
	 * The first character of the apsl argument. The value 'A' turns on the single-item rule in
	 * validateRecord, and the character also appears in buildKey output and in error texts.
	 */
	public final char kind;
	public final String application;
	public final String procedureName;
	
	/**
	 * A new logger is created at the start of each execute and set to null in its finally block.
	 * logError and validateRecord can therefore log only while a run is in progress.
	 */
	public RunLogger errorLog;
	public final ScriptInterpreter session;

	/**
	 * Looked up by condition type code, or by RKSCHL when the type has one. The Long handle found
	 * here is passed to session.invokeFunction and session.getSnapshot to read condition records.
	 */
	public final Hashtable keyFieldTable; 	// KSCHL => table handle (Long)
	/**
	 * The constructor reads GLOBAL_NAMESPACE and EXIT_IMPLEMENTATION from this table.
	 */
	public final Hashtable settings; 		// key => value
	/**
	 * loadFlags fills this table from the exit handler. A KOBED key that is absent here counts as
	 * true wherever it is checked, so only checkActive can then switch the step off.
	 */
	public Hashtable stepFlags; 			// key => boolean
	
	/**
	 * Metadata loaded by {@link #loadMetadata()}.
	 */
	public Hashtable schemaSteps; 		// step key => step definition
	public Hashtable conditionTypes; 	// KSCHL => condition type
	public Hashtable accessSequences;	// KOZGF => access sequence steps
	public Hashtable accessFields; 		// KOZGF => KOLNR => field descriptors
	public Hashtable tableKeyInfo; 		// table => field name => key information (LENG)
	/**
	 * accumulateRangeValues reads this table. A step with no entry here adds to no range total.
	 */
	public Hashtable subtotalKeys; 		// step key => range keys
	public Hashtable tableAccess; 		// loaded from mpe_tvap
	/**
	 * Built by loadMetadata. buildAccessKey replaces these fields with a wildcard in hierarchical
	 * searches.
	 */
	public Hashtable hierarchyFields;	// KOZGF => vector of ZIFNA names of fields with FSTST A
	/**
	 * Unlike the other metadata, this table is taken without removeEmptyValues. When it is null,
	 * roundToCurrency uses two places.
	 */
	public Hashtable decimalPlaces;  	// currency key => number of decimal places
	
	/**
	 * Ascending, as given by DataUtils.sortedKeys; updateDocumentTotals parses the first one as
	 * an integer.
	 */
	public String[] stepIds; 			// sorted step keys
		
	/**
	 * The current document, set by {@link #execute(DocumentContext, Hashtable)}
	 */
	public DocumentContext document;
	
	/**
	 * Range totals
	 */
	public Hashtable rangeValues; 	// item key => range key => totals
	
	/**
	 * Totals are nested per item under WORKD to WORKK, as chosen by updateSubtotal codes 13 to 20.
	 */
	public Hashtable workTotals; 	// item key => work totals
	
	/**
	 * Accumulated records of conditions that are grouped
	 * by the same group key
	 */
	public Hashtable conditionsByKey; // GKEY => accumulated record
	
	/**
	 * When no class is named, or loading, instantiating or casting it fails, a plain
	 * ConditionEvaluator is used instead. Every access, evaluation, validity and formula decision
	 * goes through this object.
	 */
	public ConditionEvaluator exitHandler; 	// set through EXIT_IMPLEMENTATION setting
	
	/**
	 * Rebuilt at the start of processItems. An item without CMPGN_ID gets no entry.
	 */
	public Hashtable campaignIds; // item number => campaign ID
	
	/**
	 * Holds every member entry of a group, possibly from several items, so that finalizeEntries
	 * can write the shared rate and its share back to each of them.
	 */
	public Hashtable entriesByKey; // GKEY => vector of grouped records
	
	
	/**
	 * Prepares a procedure run for the given metadata and settings.
	 * @param session The session.
	 * @param apsl Kind letter in its first character
	 * @param application Application code
	 * @param procedureName Procedure code
	 * @param environmentData Not used here.
	 * @param keyFieldTable Table handles by condition type.
	 * @param settings Object settings.
	 * @param pricingAssignments Not used here.
	 * @throws IllegalStateException
	 */
	public PricingProcedure(ScriptInterpreter session, String apsl, String application, String procedureName, 
							Hashtable environmentData, Hashtable keyFieldTable, Hashtable settings,
							Hashtable pricingAssignments)
		throws IllegalStateException {
		
		this.session = session;
		// apsl must hold at least one character; otherwise charAt throws before any field is set.
		this.kind = apsl.charAt(0);
		this.application = application;
		this.procedureName = procedureName;
		
		this.keyFieldTable = keyFieldTable;
		this.settings = settings;
		
		// scope is static, so the most recently constructed procedure sets it for every user of
		// HashtableUtils.
		String globalNmsp = HashtableUtils.getString(settings, "GLOBAL_NAMESPACE", null);
		// An empty namespace resets scope to null, just like an absent one. A previous procedure's
		// value is therefore never kept.
		if (globalNmsp != null && globalNmsp.length() > 0) {
			HashtableUtils.scope = globalNmsp;
		} else {
			HashtableUtils.scope = null;
		}
		
		// Any failure to load, instantiate or cast the named class is swallowed here. exitHandler
		// then stays null, which makes the default handler below take over.
		try {
			String implClassname = HashtableUtils.getString(settings,"EXIT_IMPLEMENTATION", null);
			if (!StringUtil.isBlank(implClassname)) {
				exitHandler = (ConditionEvaluator)Class.forName(implClassname).newInstance();
			}
		} catch (Exception e) {
			// ignore
		}
		if (exitHandler == null) {
			exitHandler = new ConditionEvaluator(session);
		}
		if (exitHandler != null) {
			// loadRequest receives the full apsl string, not only the kind letter.
			exitHandler.loadRequest(apsl, application, procedureName);
		}
		
		// Runs last, after session and exitHandler are set. It throws IllegalStateException when a
		// step, condition type or access sequence descriptor is absent, and that exception aborts
		// construction.
		loadMetadata();
	}
	
	
	/**
	 * Constructs the key that identifies the given procedure.
	 * @param kind Kind letter
	 * @param application Application number
	 * @param procedureName Procedure name
	 * @return Key string
	 */
	public static String buildKey(String kind, String application, String procedureName) 
		throws IllegalArgumentException {
		
		// Each part is trimmed and the parts are joined with underscores. For example, kind "A ",
		// application "10" and procedure " P1" give "A_10_P1".
		if (kind == null || application == null || procedureName == null) {
			throw new IllegalArgumentException("Invalid procedure");
		}
		return kind.trim()+"_"+application.trim()+"_"+procedureName.trim();
	}
	
	
	/**
	 * Marks the session as failed, then writes one message with the procedure key, the document
	 * name, and the step and item last stored under mpe_stunr and mpe_posnr. A dash stands in for
	 * any of these that was never set. The method needs document and errorLog, so it can be called
	 * only inside execute.
	 */
	public void logError(Exception ex) {
		HashtableUtils.setSessionValue(session, "mpe_error", Boolean.TRUE);
		Object t = HashtableUtils.readSessionValue(session, "mpe_stunr");
		if (t == null) {
			t = "-";
		}
		Object p = HashtableUtils.readSessionValue(session, "mpe_posnr");
		if (p == null) {
			p = "-";
		}
		String message = "MPE ERROR "+buildKey(""+kind,application,procedureName)+" / V:3 / D:"+document.getName()+" / S:"+t.toString()+" / P:"+p.toString()+" / "+ex.getMessage();
		session.writeErrorMessage(message, null);
		errorLog.logException(ex);
	}
	
	
	/**
	 * Only the presence of the KOZGF key counts; its value is not checked.
	 */
	public boolean hasAccessSequence(Hashtable conditionType) {
		if (conditionType == null) {
			return false;
		}
		return conditionType.containsKey("KOZGF");
	}
	
	
	/**
	 * A step counts as having a condition type whenever KSCHL is present, even if no such type
	 * exists in conditionTypes.
	 */
	public boolean hasConditionType(Hashtable stepDef) {
		if (stepDef == null) {
			return false;
		}
		return stepDef.containsKey("KSCHL");
	}
	
	
	/**
	 * Loads all references to data objects that will be required
	 * at different stages of the procedure.
	 * @throws IllegalStateException
	 */
	public void loadMetadata() 
		throws IllegalStateException {
		
		// Each metadata table is read from the session and passed through removeEmptyValues with
		// flag true before use.
		schemaSteps = (Hashtable) HashtableUtils.readSessionValue(session, "mpe_kalsm");
		HashtableUtils.removeEmptyValues(schemaSteps,true);
		conditionTypes = (Hashtable) HashtableUtils.readSessionValue(session, "mpe_kschl");
		HashtableUtils.removeEmptyValues(conditionTypes,true);
		accessSequences = (Hashtable) HashtableUtils.readSessionValue(session, "mpe_kozgf");
		HashtableUtils.removeEmptyValues(accessSequences,true);
		accessFields = (Hashtable) HashtableUtils.readSessionValue(session, "mpe_kozgffield");
		HashtableUtils.removeEmptyValues(accessFields,true);
		tableKeyInfo = (Hashtable) HashtableUtils.readSessionValue(session, "mpe_tabkeyinfo");
		HashtableUtils.removeEmptyValues(tableKeyInfo,true);
		tableAccess = (Hashtable) HashtableUtils.readSessionValue(session, "mpe_tvap");
		HashtableUtils.removeEmptyValues(tableAccess,true);
		decimalPlaces = (Hashtable) HashtableUtils.readSessionValue(session, "mpe_tcurx");
		
		// This key order drives processItems, finalizeSteps and the first-step test in
		// updateDocumentTotals.
		stepIds = DataUtils.sortedKeys(schemaSteps,true,null,null);
			
		// Rebuilt on every call, so a reload does not keep fields from earlier metadata.
		hierarchyFields = new Hashtable();
		for (int i=0; i<stepIds.length; i++) {
			String key = stepIds[i];
			Hashtable stepDef = HashtableUtils.getTable(schemaSteps,key);
			// A step key whose value is not a table stops loading at once.
			if (stepDef == null) {
				throw new IllegalStateException("Descriptor missing for step "+key);
			}
			// Steps without KSCHL need no access data and are skipped.
			if (!hasConditionType(stepDef)) {
				continue;
			}
			Hashtable conditionType = getConditionType(stepDef);
			if (conditionType == null) {
				throw new IllegalStateException("Descriptor missing for condition "+getConditionTypeCode(stepDef));
			}
			if (!hasAccessSequence(conditionType)) {
				continue;
			}
			String accessKey = HashtableUtils.getString(conditionType, "KOZGF", null);
			Vector v;
			// Only the first step that reaches a given KOZGF fills its field list. Later condition
			// types sharing that KOZGF get v set to null: they are still marked HIERARCHICAL
			// below, but they add no fields.
			if (!hierarchyFields.containsKey(accessKey)) {
				v = new Vector();
				hierarchyFields.put(accessKey, v);
			} else {
				v = null;
			}
			Hashtable accessSequence = getAccessSequence(conditionType);
			if (accessSequence == null) {
				throw new IllegalStateException("Descriptor missing for access sequence "+getAccessSeqKey(conditionType));
			}
			String[] accessSeqKeys = DataUtils.sortedKeys(accessSequence,true,null,null);
			for (int p=0; p<accessSeqKeys.length; p++) {
				String accessSeqKey = accessSeqKeys[p];
				Hashtable accessSeqItem = getSubHashtable(accessSequence, accessSeqKey);
				if (!(accessSeqItem instanceof Hashtable)) {
					continue;
				}
				if (!HashtableUtils.getBoolean(accessSeqItem,"HIERARCHICAL",Boolean.FALSE)) {
					continue;
				}
				// The mark is written into the condition type table itself. findRecords later
				// reads it from there to choose the hierarchical search.
				conditionType.put("HIERARCHICAL",Boolean.TRUE);
				if (v == null) {
					continue;
				}
				Enumeration e = getFieldDescriptor(accessKey, accessSeqKey).elements();
				while (e.hasMoreElements()) {
					try {
						Hashtable fieldDescriptor = (Hashtable)e.nextElement();
						// Only fields with FSTST A become hierarchy fields, and a ZIFNA already
						// listed is not added again. Elements that are not tables are skipped
						// through the ClassCastException catch.
						if (!"A".equals(HashtableUtils.getString(fieldDescriptor,"FSTST",null))) {
							continue;
						}
						String zifna = HashtableUtils.getString(fieldDescriptor,"ZIFNA",null);
						if (zifna == null || v.contains(zifna)) {
							continue;
						}
						v.add(zifna);
					} catch (ClassCastException ex) {
						// ignore
					}
				}
			}
		}
	
	}
	
	/**
	 * Returns the amount multiplied by ten to the power of the currency's decimal places, rounded
	 * to a whole number. Two places are used when there is no table or no entry for the currency.
	 * Example: 3.456 with 2 places gives 345.6, which rounds to 346.0; with 0 places the amount is
	 * only rounded.
	 */
	public Double roundToCurrency(String currency, Double amount) {
		if (decimalPlaces == null) {
			return  Double.valueOf((double)Math.round(amount.doubleValue()*100.0));
		}
		Integer ndp = HashtableUtils.getInteger(decimalPlaces,currency,null);
		if (ndp == null) {
			return (double)Math.round(amount.doubleValue()*100.0);
		}
		double k = amount.doubleValue();
		for (int i=0; i<ndp.intValue(); i++) {
			k *= 10.0;
		}
		return (double)Math.round(k);
	}
	
	/**
	 * Clears any temporary data referenced by this instance, 
	 * that is required for a single document only.
	 */
	public void resetWorkArea() {
		
		// Called at the start of each execute, so every table here starts empty for the new
		// document.
		exitHandler.initBuffer();

		// Range values (subtotals) are keyed by the document item key
		rangeValues = new Hashtable();
		HashtableUtils.setSessionValue(session, "mpe_stunrRangeValue", rangeValues);

		// Work totals are keyed by the document item key
		workTotals = new Hashtable();
		HashtableUtils.setSessionValue(session, "mpe_work", workTotals);
		
		stepFlags = new Hashtable();
		entriesByKey = new Hashtable();
		conditionsByKey = new Hashtable();
		// The error flag starts false for each document, and logError sets it to true.
		HashtableUtils.setSessionValue(session, "mpe_error", Boolean.FALSE);
		
		// Without a document, only the tables are reset.
		if (document == null) {
			return;
		}
		// document.fields is used only for its keys. Each key is looked up as an item sub-table,
		// and keys without one are skipped.
		Hashtable items = document.fields;
		if (items != null) {
			Enumeration e = items.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				Hashtable item = document.getSubTable((String) key);
				if (item == null) {
					continue;
				}
				// Subtotals to be updated
				item.remove("BRTWR");

				// updateSubtotal and updateDocumentTotals add onto these fields, so stale values
				// from an earlier run would be summed again. Removing them lets the 0.0 defaults
				// in those methods start each sum from zero.
				item.remove("KZWI1");
				item.remove("KZWI2");
				item.remove("KZWI3");
				item.remove("KZWI4");
				item.remove("KZWI5");
				item.remove("KZWI6");

				item.remove("BONBA");

				item.remove("CMPRE");
				item.remove("MWSBP");
				item.remove("NETWR");				
			}
		}
	}
	

	/**
	 * Runs the procedure for the given document.
	 * @param document Document to process
	 * @return false if an error occurred
	 */
	public boolean execute(DocumentContext document, Hashtable environmentData) {
		
		// A fresh logger is created for each run. It dumps the document, is finalized and is
		// dropped in the finally block, whatever the outcome.
		errorLog = new RunLogger(kind, application, procedureName, environmentData, session);
		
		this.document = document;
		
		// The order matters. resetWorkArea creates the stepFlags table that loadFlags fills.
		// processItems creates or flags entries for every item. finalizeSteps can then evaluate
		// each step with all items and all group members present.
		try {
			resetWorkArea();
			loadFlags();
			processItems();
			finalizeSteps();
		} catch (PricingException pex) {
			logError(pex);
			return false;
		} catch (Exception ex) {
			logError(ex);
			return false;
		} finally {
			
			// The per-document tables are dropped after success too. The next execute creates them
			// anew, while the results stay in the document.
			entriesByKey = null;
			conditionsByKey = null;
			
			stepFlags = null;
			workTotals = null;
			rangeValues = null;
			
			errorLog.dumpDocument(document);
			errorLog.finalize();
			errorLog = null;
		}
		// Reached only when no exception occurred. It says nothing about whether any condition
		// records were found.
		return true;
		
	}
	
	
	/**
	 * Processes all items. Condition entries of the items are
	 * created or flagged for re-evaluation here.
	 */
	public void processItems() 
		throws PricingException {
		
		// Runs over every item before any step is evaluated. Condition entries, group keys and
		// group members are therefore complete when finalizeSteps starts.
		campaignIds = new Hashtable();
				
		for (int j=0; j<document.positions.length; j++) {
			
			String posnr = document.positions[j];
			
			// The current item, and below it the current step, are stored in the session so
			// logError can name them if something throws.
			HashtableUtils.setSessionValue(session, "mpe_posnr", posnr);
			Hashtable doctab = document.getSubTable(posnr);
			
			double mgame = HashtableUtils.getDouble(doctab, "MGAME", 0.0);
			double prcQty = HashtableUtils.getDouble(doctab, "PRCQTY", 0.0);
			String uom = HashtableUtils.getString(doctab, "VRKME", "");
			String pri_uom = HashtableUtils.getString(doctab, "PRCUOM", null);
			String campaignId = HashtableUtils.getString(doctab, "CMPGN_ID", null);
			if (campaignId != null) {
				campaignIds.put(posnr, campaignId);
			}
			
			// The item is re-evaluated when MGAME differs from PRCQTY or VRKME differs from
			// PRCUOM. Because a string never equals null, an item without PRCUOM is always
			// re-evaluated. For example, MGAME 5, PRCQTY 5 and VRKME EA with no PRCUOM still gives
			// true.
			boolean reevalItem = ((mgame != prcQty) || !(uom.equals(pri_uom)));
			
			// The item's table under subTables holds its existing condition entries per step.
			// hasConds is false for an item with none, which sends every step of that item down
			// the search path.
			Object subcopy = HashtableUtils.getNested(document.subTables, new String[] {posnr}, 0);
			
			boolean hasConds = ((subcopy instanceof Hashtable) && ((Hashtable)subcopy).size() > 0);
			
			for (int i=0; i<stepIds.length; i++) {
				
				String key = stepIds[i];
				
				HashtableUtils.setSessionValue(session, "mpe_stunr", key);
				Hashtable stepDef = (Hashtable) schemaSteps.get(key);
				
				Hashtable conditionType = getConditionType(stepDef);
				// NO-COPY forces a fresh search even when the item already holds entries.
				boolean noCopy = HashtableUtils.getBoolean(stepDef,"NO-COPY", Boolean.FALSE);
				boolean grouped = 
					(conditionType != null ? HashtableUtils.getBoolean(conditionType,"KGRPE",Boolean.FALSE) : false);
				
				// Search path: records are looked up afresh, and each becomes a new entry marked
				// RE-EVAL. The resulting table, or null when nothing was found, then replaces
				// whatever the step held for the item.
				if (noCopy || !hasConds) {
					
					NoOps.doNothingElse();
					Hashtable found;
					Hashtable conds = null;
					// The search is skipped when the step has no condition type or checkAccessMode
					// refuses access. The keys of found are the running numbers assigned by
					// findHierarchicalRecords or findFlatRecords, and those numbers, not the
					// record's VAKEY, become the entry keys.
					if ((conditionType != null) && checkAccessMode(posnr,stepDef)
						&& (found = findRecords(posnr, key, stepDef, false)) != null && found.size() > 0) {
						for (Enumeration e=found.keys(); e.hasMoreElements(); ) {
							Object vakey = e.nextElement();
							Object o = found.get(vakey);
							if (!(o instanceof Hashtable)) {
								continue;
							}
							Hashtable record = createConditionEntry(posnr, key, stepDef, (Hashtable)o, vakey);
							record.put("RE-EVAL",Boolean.TRUE);
							// A grouped type gets a group key, and the entry is registered so that
							// finalizeEntries can reach every member across all items.
							if (grouped) {
								Object gkey = computeGroupKey(stepDef,conditionType,doctab,record);
								record.put("GKEY",gkey);
								registerCondition(posnr, key, gkey, record);
							}
							if (conds == null) {
								conds = new Hashtable();
							}
							conds.put(vakey, record);
						}
					}
					HashtableUtils.putNested(document.subTables,new String[] {posnr, key},conds,0);
					NoOps.doNothing();
					
				} else {
					
					// Copy path: existing entries are kept and only flagged for re-evaluation.
					Object o = HashtableUtils.getNested((Hashtable)subcopy,new String[]{key},0);
					if (o instanceof Hashtable) {
						// Setting reevalItem here lasts for the rest of this item's steps. Every
						// later step of the item is then re-evaluated too, grouped or not.
						if (grouped) {
							reevalItem = true;
						}
						if (reevalItem) {
							Hashtable conds = (Hashtable)o;
							for (Enumeration e=conds.keys(); e.hasMoreElements(); ) {
								Object vakey = e.nextElement();
								Hashtable record = HashtableUtils.getTable(conds,vakey);
								if (record instanceof Hashtable) {
									record.put("RE-EVAL",Boolean.TRUE);
									if (grouped) {
										Object gkey = computeGroupKey(stepDef,conditionType,doctab,record);
										record.put("GKEY",gkey);
										registerCondition(posnr, key, gkey, record);
									}
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Processes all steps, then removes the entries of steps
	 * without condition type from all items.
	 */
	public void finalizeSteps()
		throws PricingException {
		
		// processStep collects the keys of steps without a condition type here. Their entries stay
		// readable by later steps during the loop and are removed from every item afterwards.
		Vector sharedSteps = new Vector();
		
		for (int i=0; i<stepIds.length; i++) {
			String key = stepIds[i];
			HashtableUtils.setSessionValue(session, "mpe_stunr", key);
			// Steps run in stepIds order, each across all items. A step can therefore read the
			// values of lower steps for any item.
			processStep(key,sharedSteps);
		}
		
		for (Enumeration e=sharedSteps.elements(); e.hasMoreElements(); ) {
			String key = e.nextElement().toString();
			for (int j=0; j<document.positions.length; j++) {
				String posnr = document.positions[j];
				HashtableUtils.putNested(document.subTables,new String[] {posnr, key},null,0);
			}
		}
		
	}
	
	
	/**
	 * Evaluates one step for one item. With an access sequence, only entries found in processItems
	 * are evaluated. Without one, a single entry keyed "1" is created when none exists. Either
	 * way, ungrouped active entries then add into range totals, document totals and subtotals.
	 */
	public void processCondition(String key, String posnr, Hashtable stepDef, Hashtable conditionType, Hashtable accessSequence, Vector sharedRecords) 
		throws PricingException {

		Object subentry = HashtableUtils.getNested(document.subTables,new String[] {posnr,key},0);
		// An empty table is removed so that it counts as no entry at all.
		if (subentry != null && ((Hashtable)subentry).size() == 0) {
			HashtableUtils.putNested(document.subTables,new String[] {posnr,key},null,0);
			subentry = null;
		}
		
		// An access-sequence step with nothing found for the item stops here and leaves no entry.
		if (accessSequence != null && subentry == null) {
			return;
		}
		
		
		// A step that must not be evaluated loses its entry for the item, so it adds nothing to
		// any total.
		if (!isEvaluable(posnr, key, stepDef)) {
			if (subentry != null) {
				HashtableUtils.putNested(document.subTables,new String[] {posnr, key},null,0);
			}
			return;
		}
			
		// With an access sequence, only the condition records found before are processed
		if (accessSequence != null) {
			
			if (subentry instanceof Hashtable) {
				Hashtable records = (Hashtable)subentry;
				// Entries are handled in sorted key order.
				String[] recordKeys = DataUtils.sortedKeys(records,true,null,null);
				for (int i=0; i<recordKeys.length; i++) {
					String recordKey = recordKeys[i];
					Hashtable record = HashtableUtils.getTable(records, recordKey);
					if (record == null) {
						continue;
					}
					boolean grouped = HashtableUtils.getBoolean(conditionType,"KGRPE",Boolean.FALSE);
					// The campaign check runs before KINAK and RE-EVAL are read, because it may
					// switch KINAK and set RE-EVAL itself.
					updateCampaignStatus(posnr, key, record);
					boolean kinak = HashtableUtils.getBoolean(record,"KINAK",Boolean.FALSE);
					
					boolean reevaluate = false;
					// RE-EVAL is consumed: it is read and then removed. An entry is therefore
					// computed again only when something flags it anew.
					if (record.containsKey("RE-EVAL")) {
						reevaluate = HashtableUtils.getBoolean(record,"RE-EVAL",Boolean.FALSE);
						record.remove("RE-EVAL");
					}
					if (reevaluate) {
						computeBaseValue(posnr, key, stepDef, record);
					}
					// An active grouped entry only adds its base to the group here. Its value and
					// its totals come later, from finalizeEntries, which is why grouped entries
					// skip the updates below.
					if (reevaluate && grouped && !kinak) {
						Object gkey = record.get("GKEY");
						accumulateGroup(gkey, posnr, key, stepDef, record);
						if (!sharedRecords.contains(gkey)) {
							sharedRecords.addElement(gkey);
						}
					}
					if (reevaluate && !grouped && !kinak) {
						calculateValue(posnr, key, stepDef, record, false);
					}
					// Inactive (KINAK) and grouped entries add to no total at this point.
					if (grouped || kinak) {
						continue;
					}
					accumulateRangeValues(posnr, key, record);
					// A KSTAT step still feeds range totals and subtotals, but not NETWR or MWSBP.
					if (!HashtableUtils.getBoolean(stepDef,"KSTAT", Boolean.FALSE)) {
						updateDocumentTotals(posnr, key, stepDef, record);
					}
					updateSubtotal(posnr, key, stepDef, record);
				}
			}
		} else {
			// For a step without an access sequence, an entry "1" with no condition record is made
			// and marked for evaluation.
			if (!(subentry instanceof Hashtable) || (((Hashtable)subentry).size() < 1)) {
				subentry = new Hashtable();
				Hashtable record = createConditionEntry(posnr, key, stepDef, null, "1");
				record.put("RE-EVAL",Boolean.TRUE);
				((Hashtable)subentry).put("1",record);
				HashtableUtils.putNested(document.subTables,new String[] {posnr,key},subentry,0);
			}
			if (subentry instanceof Hashtable && (((Hashtable)subentry).size() > 0)) {
				Hashtable records = (Hashtable)subentry;
				for (Enumeration e=records.keys(); e.hasMoreElements(); ) {
					Object recordKey = e.nextElement();
					Hashtable record = HashtableUtils.getTable(records,recordKey);
					if (record == null) {
						continue;
					}
					boolean reevaluate = false;
					if (record.containsKey("RE-EVAL")) {
						reevaluate = HashtableUtils.getBoolean(record,"RE-EVAL",Boolean.FALSE);
						record.remove("RE-EVAL");
					}
					if (reevaluate) {
						computeBaseValue(posnr, key, stepDef, record);
						// For a step without a condition type, computeBaseValue sets KRECH 12 and
						// the quantity base. calculateValue then takes KWERT from the referenced
						// step or NETWR.
						calculateValue(posnr, key, stepDef, record, false);
					}
					accumulateRangeValues(posnr, key, record);
					// Here document totals also require a condition type. A step without one feeds
					// only range totals and subtotals.
					if (!HashtableUtils.getBoolean(stepDef,"KSTAT", Boolean.FALSE) && conditionType != null) {
						updateDocumentTotals(posnr, key, stepDef, record);
					}
					updateSubtotal(posnr, key, stepDef, record);
				}
			}
		}
	}
	

	/**
	 * Processes a single step for all items.
	 * @param key Key of the step
	 * @param sharedRecords Vector collecting the keys of steps
	 * without condition type.
	 */
	public void processStep(String key, Vector sharedRecords) 
		throws PricingException {
		
		// Evaluates one step for every item. It then prices each group met along the way, once all
		// items have added their members to it.
		Hashtable stepDef = (Hashtable) schemaSteps.get(key);
		Hashtable conditionType = getConditionType(stepDef);
		Hashtable accessSequence = getAccessSequence(conditionType);
		
		if (conditionType == null) {
			sharedRecords.add(key);
		}
		
		// Passed to processCondition as sharedRecords, where it receives each group key once.
		Vector instanceGroups = new Vector();
		
		for (int j=0; j<document.positions.length; j++) {
			String posnr = document.positions[j];
			HashtableUtils.setSessionValue(session, "mpe_posnr", posnr);
			processCondition(key, posnr, stepDef, conditionType, accessSequence, instanceGroups);
		}
		
		if (instanceGroups.size() > 0) {
			Enumeration igroups = instanceGroups.elements();
			while (igroups.hasMoreElements()) {
				Object gkey = igroups.nextElement();
				// The group record was built by accumulateGroup from its members' summed bases.
				Hashtable record = (Hashtable) conditionsByKey.get(gkey);
				finalizeEntries(gkey, key, stepDef, record);
			}
		}
		
	}
	
	
	/**
	 * Copies the isActive result for each exit-handler key into stepFlags, so it must run after
	 * resetWorkArea creates that table. When keys() returns null, stepFlags stays empty and every
	 * KOBED check then rests on checkActive alone.
	 */
	public void loadFlags() {
		
		Enumeration e = exitHandler.keys();
		if (e == null) {
			return;
		}
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			boolean active = exitHandler.isActive(key);
			stepFlags.put(key,Boolean.valueOf(active));
		}
		
	}
	

	/**
	 * Uses the absolute net value, so a negative base uses the same tiers as a positive one. Type
	 * 10 returns the first tier, in sortedKeys order with flag false, whose KSTBM the value
	 * reaches; when none does, it returns a zero tier. Type 11 returns the first tier in ascending
	 * key order whose KSTBM the value does not exceed, or null. For type 11 with tiers of 100 and
	 * 500, a value of 250 gets the 500 tier. A null or non-positive type returns null, and any
	 * other type throws.
	 */
	public Hashtable findScaleTier(String posnr, String stepkey, Hashtable stepDef, Hashtable scaleEntries, Double nwrt, Double stfkz) {
		
		Hashtable result = null;
		if (nwrt == null) {
			return null;
		}
		double net = nwrt.doubleValue();
		if (net < 0.0) {
			net *= -1.0;
		}
		
		if (stfkz == null || stfkz.intValue() <= 0) {
			return result;
		}
		switch (stfkz.intValue()) {
		case 10: // From X to infinity
			if (scaleEntries != null && scaleEntries.size() > 0) {
				String[] scaleKeys = DataUtils.sortedKeys(scaleEntries,false,null,null);
				for (int i=0; i<scaleKeys.length; i++) {
					Hashtable scaleEntry = HashtableUtils.getTable(scaleEntries, scaleKeys[i]);
					Double scaleGTE = HashtableUtils.getDouble(scaleEntry, "KSTBM", null);
					if ((scaleGTE == null) || (net < scaleGTE.doubleValue())) {
						continue;
					}
					return scaleEntry;
				}
			}
			result = new Hashtable();
			result.put("KBETR", Double.valueOf(0.0));
			result.put("KSTBM", Double.valueOf(0.0));
			break;
		case 11: // To X
			if (scaleEntries != null && scaleEntries.size() > 0) {
				String[] scaleKeys = DataUtils.sortedKeys(scaleEntries,true,null,null);
				for (int i=0; i<scaleKeys.length; i++) {
					Hashtable scaleEntry = HashtableUtils.getTable(scaleEntries, scaleKeys[i]);
					Double scaleLTE = HashtableUtils.getDouble(scaleEntry, "KSTBM", null);
					if (scaleLTE != null && net <= scaleLTE.doubleValue()) {
						result = scaleEntry;
						break;
					}
				}
			}
			break;
		default:
			throw new IllegalStateException("Scale type "+stfkz.toString()+" of step "+stepkey+" not supported.");
		}
		return result;
	}
	
	/**
	 * Returns the scale (KONM) of the entry. If the entry has none, it is
	 * taken from the items (KONP) of the condition record and stored in the entry.
	 */
	public Hashtable findConditionByKonm(String stepkey, String posnr, Hashtable stepDef, String knumh, String vakey, Hashtable entry) {
		
		// A KONM already on the entry is reused, so the record is read at most once per entry.
		Hashtable konmTable = HashtableUtils.getTable(entry,"KONM");
		if (konmTable != null) {
			return konmTable;
		}
		Hashtable konmRecord = findCondition(stepDef,vakey,knumh);
		if (konmRecord != null) {
			// search through KONP 
			Hashtable konpTable = HashtableUtils.getTable(konmRecord,"KONP");
			if (konpTable != null) {
				// When several KONP items carry a KONM, Hashtable order decides which one is used
				// and cached on the entry.
				for (Enumeration e=konpTable.keys(); e.hasMoreElements(); ) {
					Object kofpKey = e.nextElement();
					Hashtable konpEntry = HashtableUtils.getTable(konpTable, kofpKey);
					if (konpEntry == null) {
						continue;
					}
					konmTable = HashtableUtils.getTable(konpEntry,"KONM");
					if (konmTable == null) {
						continue;
					}
					entry.put("KONM",konmTable);
					break;
				}
			}
		}
		return konmTable;
	}
	

	/**
	 * Determines the scale tier of the entry and takes its KBETR.
	 */
	public void applyScale(String stepkey, String posnr, Hashtable stepDef, Hashtable entry) {
		
		// Does nothing unless the entry has VAKEY, KNUMH, a KSTBM base and a condition type.
		String vakey = HashtableUtils.getString(entry,"VAKEY",null);
		if (vakey == null) {
			return;
		}
		String knumh = HashtableUtils.getString(entry,"KNUMH",null);
		if (knumh == null) {
			return;
		}
		Double nwrt = HashtableUtils.getDouble(entry,"KSTBM",null);
		if (nwrt == null) {
			return;
		}
		
		Hashtable conditionType = getConditionType(stepDef);
		if (conditionType == null) {
			return;
		}
		
		// The entry's own positive STFKZ wins. The condition type's STFKZ is only the fallback,
		// and with neither no tier is applied.
		Double stfkz = HashtableUtils.getDouble(entry,"STFKZ",null);
		if (stfkz == null || stfkz.intValue() <= 0) {
			stfkz = HashtableUtils.getDouble(conditionType,"STFKZ",null);
		}
		if (stfkz == null || stfkz.intValue() <= 0) {
			return;
		}
		
		Hashtable scaleEntry = findConditionByKonm(stepkey,posnr,stepDef,knumh,vakey,entry);
		
		// When no KONP item carried a KONM, a KONM key directly inside the record's KONP table is
		// tried.
		if (scaleEntry == null || scaleEntry.size() == 0) {
			Hashtable upKonmHead = findCondition(stepDef,vakey,knumh);
			if (upKonmHead != null) {
				Hashtable upKonpTable = HashtableUtils.getTable(upKonmHead,"KONP");
				if (upKonpTable != null) {
					scaleEntry = HashtableUtils.getTable(upKonpTable, "KONM");
				}
			}
		}
		
		if (scaleEntry == null) {
			return;
		}
		
		// Only a tier that holds a KBETR changes the entry; otherwise the record's rate stays.
		scaleEntry = findScaleTier(posnr, stepkey, stepDef, scaleEntry, nwrt, stfkz);
		if (scaleEntry != null) {
			Object o = scaleEntry.get("KBETR");
			if (o != null) {
				entry.put("KBETR",o);
			}
		}
		
	}

	
	/**
	 * Determines KAWRT and the scale base value KSTBM.
	 */
	public void computeBaseValue(String posnr, String stepkey, Hashtable stepDef, Hashtable entry)
		throws PricingException {
		
		// Fills KAWRT, plus KSTBM when a scale base is set, from the item data, the condition type
		// and any referenced steps. A KOFRA formula from the exit handler can override KAWRT at
		// the end.
		Hashtable tType = getConditionType(stepDef);
		if (tType != null) {
			// KSCHL and KRECH come from the condition type only when the entry lacks one of them.
			// In that case, both are written from the type wherever it has a value.
			if (!entry.containsKey("KSCHL") || !entry.containsKey("KRECH")) {
				String type = HashtableUtils.getString(tType,"KSCHL",null);
				if (type != null) {
					entry.put("KSCHL",type);
				}
				Double recH = HashtableUtils.getDouble(tType,"KRECH",null);
				if (recH != null) {
					entry.put("KRECH",recH);
				}
			}
			Hashtable doctab = document.getSubTable(posnr);
			// KRECH defaults to 0, which throws in the per-type switch below; only the grouped
			// path avoids that switch.
			Double krc = HashtableUtils.getDouble(entry, "KRECH", Double.valueOf(0.0));
			Double scalaBase = HashtableUtils.getDouble(entry,"KZBZG",null);
			String pein = HashtableUtils.getString(entry,"KMEIN", null);
			String vrkme = HashtableUtils.getString(doctab, "VRKME", null);
			// Scale base 11 takes KSTBM from the item, or the item's NETWR when KSTBM is absent or
			// zero. Scale base 12 takes the item's KSTBM or MGAME, converted to the entry's KONMS
			// unit when that differs from VRKME. Any other positive value throws.
			if (scalaBase != null && scalaBase.intValue() > 0) {
				switch (scalaBase.intValue()) {
				case 11: // Scale base: value
					Double nwrt = HashtableUtils.getDouble(doctab, "KSTBM", null);
					entry.put("KSTBM", nwrt == null || nwrt.doubleValue() == 0.0 ? HashtableUtils.getDouble(doctab, "NETWR", Double.valueOf(0.0)) : nwrt);
					break;
				case 12: // Scale base: quantity
					Double mgame = HashtableUtils.getDouble(doctab, "KSTBM", null);
					String konms = HashtableUtils.getString(entry, "KONMS", null);
					if ((mgame == null) || (mgame.doubleValue() == 0.0)) {
						mgame = HashtableUtils.getDouble(doctab, "MGAME", Double.valueOf(0.0));
					}
					entry.put("KSTBM",(konms == null || HashtableUtils.isSameUnit(vrkme, konms)) ? mgame : HashtableUtils.convertUnit(mgame, vrkme, konms, HashtableUtils.getString(doctab, "MATNR",null), HashtableUtils.getTable(doctab, "MARM")));
					break;
				default:
					String knumh = HashtableUtils.getString(entry,"KNUMH", stepkey);
					throw new IllegalStateException("Scale base indicator " + scalaBase.toString() + " of condition " + knumh + " not supported.");
				}
			}
			// Main value determination: base value KAWRT
			if (HashtableUtils.getBoolean(tType, "KGRPE", Boolean.FALSE) &&
				((scalaBase == null) || (scalaBase.doubleValue() < 10.0))) {
				// sumConditionValues returns null when STUNB is 0 or absent; the item's NETWR is
				// then the base.
				Double cEntryValue = sumConditionValues(posnr, stepkey, stepDef);
				if (cEntryValue == null) {
					if (doctab == null) {
						cEntryValue = Double.valueOf(0.0);
					} else {
						cEntryValue = HashtableUtils.getDouble(doctab, "NETWR", Double.valueOf(0.0));
					}
				}
				// Types other than 10 and 17 pass through roundToCurrency, which scales by the
				// currency's places. For example, NETWR 19.99 in a currency with 2 places gives
				// KAWRT 1999.0.
				if ((krc.doubleValue() != 10.0) && (krc.doubleValue() != 17.0)) {
					cEntryValue = roundToCurrency(HashtableUtils.getString(entry, "WAERS", null), cEntryValue);
				}
				entry.put("KAWRT", cEntryValue);
				// Type 12 then replaces the base with the quantity MGAME, converted to KMEIN when
				// KMEIN is set and differs from VRKME.
				if ((krc.doubleValue() == 12.0) && (doctab != null)) {
					Double cVolume = HashtableUtils.getDouble(doctab, "MGAME", null);
					if (cVolume != null) {
						if ((pein != null) && !HashtableUtils.isSameUnit(vrkme, pein)) {
							cVolume = HashtableUtils.convertUnit(cVolume, vrkme, pein, HashtableUtils.getString(doctab, "MATNR", null), HashtableUtils.getTable(doctab, "MARM"));
						}
						entry.put("KAWRT", HashtableUtils.toDouble(cVolume));
					}
				}
			} else {
				Double netValue;
				switch (krc.intValue()) {
				// Types 10 and 17 take the referenced step value or range total. When STUNB is
				// unset, KAWRT keeps whatever it held.
				case 10:
				case 17:
					netValue = sumConditionValues(posnr, stepkey, stepDef);
					if (netValue != null) {
						entry.put("KAWRT", HashtableUtils.toDouble(netValue));
					}
					break;
				case 11: // Calculation type Fixed amount
					netValue = sumConditionValues(posnr, stepkey, stepDef);
					if (netValue == null) {
						if (doctab == null) {
							netValue = Double.valueOf(0.0);
						} else {
							netValue = HashtableUtils.getDouble(doctab, "NETWR", Double.valueOf(0.0));
						}
					}
					netValue = roundToCurrency(HashtableUtils.getString(entry, "WAERS", null), netValue);
					entry.put("KAWRT", netValue);
					break;
				// Type 12 takes the item quantity, converted to KMEIN when the units differ. With
				// no MGAME, KAWRT is left untouched.
				case 12:
					Double volume;
					if ((doctab != null) && ((volume = HashtableUtils.getDouble(doctab, "MGAME", null)) != null)) {
						if ((pein != null) && !HashtableUtils.isSameUnit(vrkme, pein)) {
							volume = HashtableUtils.convertUnit(volume, vrkme, pein, HashtableUtils.getString(doctab, "MATNR", null), HashtableUtils.getTable(doctab, "MARM"));
						}
						entry.put("KAWRT", HashtableUtils.toDouble(volume));
					}
					break;
				case 16: // Calculation type Quantity
					if (doctab != null) {
						Object itemsQuantity = doctab.get("MGAME");
						if (itemsQuantity != null) {
							entry.put("KAWRT", HashtableUtils.toDouble(itemsQuantity));
						}
					}
					break;
				// Any other type throws, and execute turns that into a false result.
				default:
					throw new IllegalStateException("Calculation type " + krc + " not supported for step " + stepkey + " of " + kind + "/" + application + "/" + procedureName);
				}
			}
		} else {
			// Step without condition type
			entry.put("KRECH", Double.valueOf(12.0));
			Hashtable doctab = document.getSubTable(posnr);
			if (doctab != null) {
				Object mgame = doctab.get("MGAME");
				if (mgame != null) {
					entry.put("KAWRT",mgame);
				}
			}
		}
		// KOFRA applies to every entry, including steps without a condition type. A non-null
		// result replaces KAWRT.
		if (stepDef.containsKey("KOFRA")) {
			Double formValue = exitHandler.getAmountKofra(stepDef.get("KOFRA"),stepDef,entry);
			if (formValue != null) {
				entry.put("KAWRT", formValue);
			}
		}
	}


	/**
	 * KZWIW chooses the target. Codes 1 to 6 add KWERT to KZWI1 to KZWI6, 7 to BONBA, 8 to PREVA
	 * and 9 to BRTWR. Codes 13 to 19 add KWERT to work totals WORKD to WORKJ, and 20 adds KBETR to
	 * WORKK. KZWIW 0 or absent does nothing, while 12 and values above 20 throw.
	 */
	public void updateSubtotal(String posnr, String stepkey, Hashtable stepDef, Hashtable entry) {
		
		int kzwiw = HashtableUtils.getDouble(stepDef, "KZWIW", Double.valueOf(0.0)).intValue();
		if (kzwiw <= 0) {
			return;
		}
		
		Hashtable doctab = document.getSubTable(posnr);
		if (doctab == null) {
			return;
		}
		
		Double t1;
		switch (kzwiw) {
		case 1:
			t1 = HashtableUtils.getDouble(doctab,"KZWI1",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("KZWI1", t1);
			break;
		case 2:
			t1 = HashtableUtils.getDouble(doctab,"KZWI2",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("KZWI2", t1);
			break;
		case 3:
			t1 = HashtableUtils.getDouble(doctab,"KZWI3",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("KZWI3", t1);
			break;
		case 4:
			t1 = HashtableUtils.getDouble(doctab,"KZWI4",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("KZWI4", t1);
			break;
		case 5:
			t1 = HashtableUtils.getDouble(doctab,"KZWI5",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("KZWI5", t1);
			break;
		case 6:
			t1 = HashtableUtils.getDouble(doctab,"KZWI6",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("KZWI6", t1);
			break;
		case 7:
			t1 = HashtableUtils.getDouble(doctab,"BONBA",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("BONBA", t1);
			break;
		case 8:
			t1 = HashtableUtils.getDouble(doctab,"PREVA",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("PREVA", t1);
			break;
		case 9:
			t1 = HashtableUtils.getDouble(doctab,"BRTWR",Double.valueOf(0.0)).doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("BRTWR", t1);
			break;
		// Codes 10 and 11 set, rather than add, CMPRE or WAVWR as KWERT times 10 divided by MGAME.
		// For example, KWERT 30 and MGAME 4 give 75.0. Nothing is written when MGAME is absent or
		// zero.
		case 10:
			t1 = HashtableUtils.getDouble(doctab,"MGAME",null);
			if (t1 != null && t1.doubleValue() != 0.0) {
				double cmpre = HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue() * 10.0 / t1.doubleValue();
				doctab.put("CMPRE",cmpre);
			}
			break;
		case 11:
			t1 = HashtableUtils.getDouble(doctab,"MGAME",null);
			if (t1 != null && t1.doubleValue() != 0.0) {
				double wavwr = HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue() * 10.0 / t1.doubleValue();
				doctab.put("WAVWR",wavwr);
			}
			break;
		case 13: // Work total
			// Work totals live in workTotals, the table also stored in the session, rather than on
			// the item.
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKD"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKD"},t1,0);
			break;
		case 14: // Work total
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKE"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKE"},t1,0);
			break;
		case 15: // Work total
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKF"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKF"},t1,0);
			break;
		case 16: // Work total
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKG"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKG"},t1,0);
			break;
		case 17: // Work total
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKH"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKH"},t1,0);
			break;
		case 18: // Work total
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKI"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKI"},t1,0);
			break;
		case 19: // Work total
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKJ"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KWERT",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKJ"},t1,0);
			break;
		case 20: // Work total
			t1 = HashtableUtils.toDouble(HashtableUtils.getNested(workTotals,new String[]{posnr,"WORKK"},0));
			t1 = Double.valueOf(t1.doubleValue() + HashtableUtils.getDouble(entry,"KBETR",Double.valueOf(0.0)).doubleValue());
			HashtableUtils.putNested(workTotals,new String[]{posnr,"WORKK"},t1,0);
			break;
		default:
			throw new IllegalStateException("Subtotal "+kzwiw+" not supported for step "+stepkey+" of "+kind+"/"+application+"/"+procedureName);
		}
	}
	
	
	/**
	 * Adds KWERT and KBETR of the entry to the range totals
	 * that the step belongs to.
	 */
	public void accumulateRangeValues(String posnr, String stepkey, Hashtable entry) {
		
		// subtotalKeys maps a step to the range keys it belongs to. Each range total of the item
		// gains the entry's KWERT and KBETR. Example: two entries with KWERT 10 and 5 in range
		// 100_200 leave KWERT 15 there, which sumConditionValues later reads for STUNB 100 and
		// STUN2 200.
		Hashtable stepTotals = HashtableUtils.getTable(subtotalKeys,stepkey);
		if (stepTotals == null) {
			return;
		}
		for (Enumeration e=stepTotals.keys(); e.hasMoreElements(); ) {
			Object stepNo = e.nextElement();
			Object tableEntry = HashtableUtils.getNested(rangeValues,new Object[] {posnr,stepNo},0);
			if (!(tableEntry instanceof Hashtable)) {
				tableEntry = new Hashtable();
				HashtableUtils.putNested(rangeValues,new Object[] {posnr,stepNo},tableEntry,0);
			}
			Hashtable totalEntry = (Hashtable)tableEntry;
			totalEntry.put("KWERT", HashtableUtils.getDouble(totalEntry,"KWERT",0.0) + HashtableUtils.getDouble(entry,"KWERT",0.0));
			totalEntry.put("KBETR", HashtableUtils.getDouble(totalEntry,"KBETR",0.0) + HashtableUtils.getDouble(entry,"KBETR",0.0));
		}
		
	}	

	
	/**
	 * Builds the query key for one access step: KOTAB, an underscore, then each field value padded
	 * with spaces to the field's LENG, with the whole key trimmed at the end. Example: KOTAB A005
	 * with fields of LENG 4 and 6 holding 1000 and 42 gives A005_1000 followed by 42 padded to six
	 * characters. Returns null when the table has no key info or a required field has no value, so
	 * the caller skips the step.
	 */
	public Hashtable buildAccessKey(String posnr, Hashtable tType, Hashtable accessSequence, String accessSeqKey, boolean kzVoll) {

		Hashtable result = new Hashtable();
		Hashtable multies = new Hashtable();
		
		String accessKey = getAccessSeqKey(tType);
		String koTab = HashtableUtils.getString(accessSequence,"KOTAB",null);
		boolean hierarchical = HashtableUtils.getBoolean(accessSequence,"HIERARCHICAL",Boolean.FALSE);
		
		Hashtable tGrpDef = getTableKeyInfo(koTab);
		if (tGrpDef == null || tGrpDef.size() == 0) {
			return null;
		}
		
		String chc = koTab+"_";
		
		Hashtable stepFields = getFieldDescriptor(accessKey, accessSeqKey);
		String[] fieldKeys = DataUtils.sortedKeys(stepFields, true, null, null);
		boolean asterisk = false;
		
		for (int k=0; k<fieldKeys.length; k++) {
			
			String fldKeyK = fieldKeys[k];
			Hashtable field = HashtableUtils.getTable(stepFields,fldKeyK);
			
			String kv = "";
			String part01 = HashtableUtils.getString(field,"QUSTR","");
			String part02 = HashtableUtils.getString(field,"QUFNA","");
			String part03 = HashtableUtils.getString(field,"ZIFNA",null);
			String part04 = HashtableUtils.getString(field,"FSTST",null);
			Boolean multi = HashtableUtils.getBoolean(field,"MULTI",Boolean.FALSE);
			Boolean initial = HashtableUtils.getBoolean(field,"KZINI",Boolean.FALSE);
			// FSTST B or C fields, and the DATBI field, take no part in the key.
			if ("B".equals(part04) || "C".equals(part04) || "DATBI".equals(part03)) {
				continue;
			}
			Hashtable tGrpEntry = HashtableUtils.getTable(tGrpDef,part03);
			if (tGrpEntry == null) {
				throw new IllegalStateException("Table key information not available. Access Sequence "+accessKey+"/"+accessSeqKey);
			}
			Long llen = HashtableUtils.getLong(tGrpEntry,"LENG",null);
			Vector criteria;
			// Hierarchy fields apply only to a hierarchical access step whose KOZGF has a list in
			// hierarchyFields.
			criteria =	(hierarchical && hierarchyFields.containsKey(accessKey)) ?
				((Vector) hierarchyFields.get(accessKey)) :
				null;
			// In a hierarchical search without kzVoll, a hierarchy field becomes "*". A run of
			// adjacent hierarchy fields shares one "*", and any other field ends the run.
			if (hierarchical && !kzVoll && (criteria != null) && criteria.contains(part03)) {
				// consecutive hierarchy fields share one wildcard
				if (asterisk) {
					continue;
				}
				kv = "*";
				asterisk = true;
			} else {
				// KOMK and KOMKG read header values. KOMP and KOMPG read item fields, except in a
				// kzVoll search. An empty source and field name take the fixed QUDIW value.
				if ("KOMK".equals(part01) || "KOMKG".equals(part01)) {
					Object subtotal = document.getItem(part02);
					if (subtotal != null) {
						kv = subtotal.toString();
					} else {
						kv = null;
					}
				} else if (("KOMP".equals(part01) || "KOMPG".equals(part01)) && !kzVoll) {
					Object subtotal = document.getField(posnr, part02);
					if (subtotal != null) {
						kv = subtotal.toString();
					} else {
						kv = null;
					}
				} else if ("".equals(part01) && "".equals(part02)) {
					kv = HashtableUtils.getString(field,"QUDIW",null);
					if (kv == null) {
						kv = null;
					}
				} else {
					// With kzVoll, fields from any other source are left out of the key entirely.
					if (kzVoll) {
						asterisk = false;
						continue;
					}
					kv = null;
				}
				asterisk = false;
			}
			// An empty value, or a lone ";" in a multi field, aborts the key. An empty value
			// passes as blank padding only on a KZINI field that is not multi.
			if ((kv == null || "".equals(kv)) || (";".equals(kv) && multi == Boolean.TRUE)) {
				if (!((kv == null || "".equals(kv)) && initial.booleanValue() && !multi.booleanValue())) {
					return null;
				}
				// empty value allowed for initial fields
				kv = "";
			}
			String par = null;
			// A multi value is split on ";". Empty parts are dropped, a leading "-" and then a
			// leading "+" are removed, and each part is padded. The alternatives are stored under
			// the placeholder __ZIFNA__, which stays in the key text.
			if (multi) {
				par = "__"+part03+"__";
				Hashtable tmp = new Hashtable();
				
				// Load all parts of the multi-field access entry (to be separated by semicolons)
				for (Enumeration mp=ScriptInterpreter.splitToTable(kv, ";").elements(); mp.hasMoreElements(); ) {
					String ent = (String) mp.nextElement();
					
					// Determine if the key part is blank
					if ((ent != null) && (ent.length() != 0)) {
						
						// Remove leading signs
						if (ent.charAt(0) == '-' && ent.length() > 1) {
							ent = ent.substring(1);
						}
						if (ent.charAt(0) == '+' && ent.length() > 1) {
							ent = ent.substring(1);
						}
						
						// Align part to length of access step field
						ent = HashtableUtils.pad(ent, " ", llen.doubleValue(), false);

						// Store aligned part
						tmp.put(ent, ent);
						
					}
					
				}
				
				multies.put(par, tmp);
				
			} else {
				par = HashtableUtils.pad(kv, " ", llen.doubleValue(), false);
			}
			chc = chc+par;
		}
		
		chc = chc.trim();
		if (multies.size() > 0) {
			// With multi fields, the key text and its placeholder alternatives are handed to
			// session.nestUnderKey. Otherwise the single key maps to itself.
			result = session.nestUnderKey(multies,chc);
		} else {
			result.put(chc,chc);
		}
		return result;
	}
	
	/**
	 * Gives the same result as buildAccessKey; findHierarchicalRecords and findFlatRecords call
	 * this method.
	 */
	public Hashtable buildAccessKeyEntry(String posnr, Hashtable tType, Hashtable accessSequence, String accessSeqKey, boolean kzVoll) {
		return buildAccessKey(posnr, tType, accessSequence, accessSeqKey, kzVoll);
	}
	
	/**
	 * Appends the record to its group's list, creating the list for a new key, so a record
	 * registered twice appears twice. POSNR and STUNR are stamped on the record so that
	 * finalizeEntries can route its totals, and are removed there again.
	 */
	public void registerCondition(Object posnr, Object stepkey, Object gkey, Hashtable record) {
		Object index;
		record.put("POSNR",posnr);
		record.put("STUNR",stepkey);
		if (!entriesByKey.containsKey(gkey)) {
			index = new Vector();
			entriesByKey.put(gkey,index);
		} else {
			index = entriesByKey.get(gkey);
		}
		((Vector)index).add(record);
	}
	
	/**
	 * The group key is the record's KNUMH, unless the type has GRLNR and the exit handler returns
	 * non-blank text for it; that text is then used trimmed. With neither, the key is null, and
	 * Hashtable.put throws NullPointerException when it is stored.
	 */
	public Object computeGroupKey(Hashtable stepDef, Hashtable tType, Hashtable doctab, Hashtable record)
	{
		if (!(record instanceof Hashtable))
			return null;
 
		String gkf = HashtableUtils.getString(record, "KNUMH", null);

		if ((tType != null) && tType.containsKey("GRLNR"))
		{
			Object code = tType.get("GRLNR");
			String grlnr = exitHandler.getTextValue(code, stepDef, record);
			if (grlnr != null)
			{
				String t = grlnr.trim();
				if (t.length() > 0)
					gkf = t;
			}
		}
		return gkf;
	}

  /**
   * The first member seeds the group with its rate, pricing unit, unit, VAKEY and KNUMH, plus
   * KSCHL and KRECH from the type. Later members only add their KAWRT and, with a scale base,
   * their KSTBM. For example, members with KAWRT 100 and 50 give a group KAWRT of 150. STFKZ and a
   * non-empty KONM come from whichever member set them last.
   */
  public Hashtable accumulateGroup(Object gkey, String posnr, String stepkey, Hashtable stepDef, Hashtable record)
  {
    Hashtable tType = getConditionType(stepDef);
    Hashtable lkRecord = HashtableUtils.getTable(conditionsByKey, gkey);
    Double zero = Double.valueOf(0);
    if (lkRecord == null)
    {
      lkRecord = new Hashtable();
      lkRecord.put("GKEY", gkey);
      conditionsByKey.put(gkey, lkRecord);
      lkRecord.put("KBETR", record.get("KBETR"));
      lkRecord.put("KPEIN", record.get("KPEIN"));
      lkRecord.put("KMEIN", record.get("KMEIN"));
      lkRecord.put("VAKEY", record.get("VAKEY"));
      lkRecord.put("KNUMH", record.get("KNUMH"));
      if (tType != null)
      {
        lkRecord.put("KSCHL", HashtableUtils.getString(tType, "KSCHL", ""));
        lkRecord.put("KRECH", HashtableUtils.getDouble(tType, "KRECH", zero));
      }
    }
    // sum up the base values
    if (tType != null)
    {
      // KRECH was stored when the group was created. A type without it seeded 0, which falls to
      // the throwing default, as does 16.
      Double krechObj = (Double)lkRecord.get("KRECH");
      int krech = krechObj.intValue();
      switch (krech)
      {
        case 10:
          lkRecord.put("KAWRT", HashtableUtils.getDouble(lkRecord, "KAWRT", zero) + HashtableUtils.getDouble(record, "KAWRT", zero));
          break;
        case 11: //Calculation type Fixed amount
          lkRecord.put("KAWRT", HashtableUtils.getDouble(lkRecord, "KAWRT", zero) + HashtableUtils.getDouble(record, "KAWRT", zero));
          break;
        case 12:
          lkRecord.put("KAWRT", HashtableUtils.getDouble(lkRecord, "KAWRT", zero) + HashtableUtils.getDouble(record, "KAWRT", zero));
          break;
        case 17:
          lkRecord.put("KAWRT", HashtableUtils.getDouble(lkRecord, "KAWRT", zero) + HashtableUtils.getDouble(record, "KAWRT", zero));
          break;
        default:
          throw new IllegalStateException("Calculation type " + krechObj + " not supported for step " + stepkey + " of " + kind + "/" + application + "/" + procedureName);
      }
      Double scale = HashtableUtils.getDouble(record, "KZBZG", null);
      if (scale != null && scale.intValue() > 0)
      {
        lkRecord.put("KZBZG", scale);
        switch (scale.intValue())
        {
          case 11: // Scale base: value
            lkRecord.put("KSTBM", HashtableUtils.getDouble(lkRecord, "KSTBM", zero) + HashtableUtils.getDouble(record, "KSTBM", zero));
            break;
          case 12: // Scale base: quantity
            lkRecord.put("KSTBM", HashtableUtils.getDouble(lkRecord, "KSTBM", zero) + HashtableUtils.getDouble(record, "KSTBM", zero));
            break;
          default:
            String knumh = HashtableUtils.getString(record, "KNUMH", stepkey);
            throw new IllegalStateException("Scale base indicator " + scale.toString() + " of condition " + knumh + " not supported.");
        }
      }
      Double scaleType = HashtableUtils.getDouble(record, "STFKZ", null);
      if (scaleType != null && scaleType.intValue() > 0)
      {
        lkRecord.put("STFKZ", scaleType);
      }
      Hashtable konm = HashtableUtils.getTable(record,"KONM");
      if (konm != null && konm.size() > 0)
      {
        lkRecord.put("KONM",konm);
      }
    } else
    {
      // sum up the base value
      lkRecord.put("KAWRT",  HashtableUtils.getDouble(lkRecord, "KAWRT", zero) + HashtableUtils.getDouble(record, "KAWRT", zero) );
    }
    return lkRecord;
  }


	/**
	 * Creates the condition entry of an item and step, stores it in the document
	 * and fills it from the step definition and the given condition record.
	 */
	public Hashtable createConditionEntry(String posnr, String stepkey, Hashtable stepDef, Hashtable insertEntry, Object vkey) 
		throws PricingException {
		
		// The entry is stored in the document under item, step and vkey before it is filled, so
		// callers and the document share the same object.
		Hashtable entry = new Hashtable();
	
		HashtableUtils.putNested(document.subTables,new String[] {posnr, stepkey, vkey.toString()},entry,0);
		
		
		Boolean linkedIsManual = HashtableUtils.getBoolean(stepDef, "KOBLI", Boolean.FALSE);
		if (linkedIsManual != null) {
			entry.put("KOBLI",linkedIsManual);
		}
		
		String printIdent = HashtableUtils.getString(stepDef, "DRUKZ", null);
		if (printIdent != null) {
			entry.put("DRUKZ",printIdent);
		}
				
		// An entry without a condition record carries only the step's KOBLI and DRUKZ values.
		if (insertEntry == null) {
			return entry;
		}
	
		String knumh = HashtableUtils.getString(insertEntry,"KNUMH",null);
		if (knumh != null) {
			entry.put("KNUMH",knumh);
		}
		
		
		String vakey = HashtableUtils.getString(insertEntry,"VAKEY",null);
		if (vakey != null) {
			entry.put("VAKEY",vakey);
		}
		
		
		Hashtable konpEntries = HashtableUtils.getTable(insertEntry,"KONP");
		Object valKey;
		// Only the first KONP item in Hashtable order is copied.
		if (konpEntries != null) {
			// only the first item is used
			for (Enumeration konpKeys=konpEntries.keys(); konpKeys.hasMoreElements(); ) {
				valKey = konpKeys.nextElement();
				Hashtable konpRecord = HashtableUtils.getTable(konpEntries,valKey);
				if (konpRecord == null) {
					continue;
				}
				Object code = konpRecord.get("KBETR");
				if (code != null) {
					entry.put("KBETR",HashtableUtils.toDouble(code));
				}
				code = konpRecord.get("KMEIN");
				if (code != null) {
					entry.put("KMEIN",code);
				}
				code = konpRecord.get("KPEIN");
				if (code != null) {
					entry.put("KPEIN",code);
				}
				entry.put("KRECH",HashtableUtils.getDouble(konpRecord,"KRECH",null));
				Double zero = HashtableUtils.getDouble(konpRecord,"KZBZG",null);
				if (zero != null) {
					entry.put("KZBZG", zero);
				}
				Double zero2 = HashtableUtils.getDouble(konpRecord,"STFKZ",null);
				if (zero2 != null) {
					entry.put("STFKZ",zero2);
				}
				code = konpRecord.get("KONMS");
				if (code != null) {
					entry.put("KONMS",code);
				}
				break;
			}
			
		}
		
		return entry;
		
	}
	
	
	public Hashtable searchConditions(String posnr, Hashtable stepDef, String date, Hashtable subrecords, Hashtable indexKeys, boolean kzVoll, boolean hasHierarchy, Hashtable accessSequence) {
		
		// A null or empty key set returns null before any query is made.
		if (subrecords == null || subrecords.size() == 0) {
			return null;
		}
		
		// RKSCHL of the condition type, when present, replaces the type code for choosing the
		// table handle. Records of one type can thus be read from another type's table.
		String criteria = getConditionTypeCode(stepDef);									
		criteria = HashtableUtils.getString(getConditionType(stepDef), "RKSCHL", criteria);
		
		Long databaseHandle = HashtableUtils.getLong(keyFieldTable, criteria, null);
		if (databaseHandle == null) {
			return null;
		}
		
		// Prepare key query
		Hashtable field = new Hashtable();
		Hashtable key = new Hashtable();
		// The filtered column is filter1 for kzVoll, filter2 for a hierarchy search, and key
		// otherwise. A hierarchy search first asks for keys only.
		if (kzVoll) {
			field.put("col","filter1");
		} else if (hasHierarchy) {
			field.put("col","filter2");
		} else {
			field.put("col","key");
		}
		field.put("op","in");
		Hashtable wheres = new Hashtable();
		wheres.put("0",field);
		key.put("and",wheres);
		
		// Prepare table query
		Hashtable opts = new Hashtable();
		if (hasHierarchy) {
			opts.put("result","key");
		} else {
			opts.put("result","all");
		}
		
		Hashtable result = null;
		
		int dataSize = subrecords.size();
		// More than 500 keys are sent in batches. Keys move into part2 until it holds 500 or only
		// 500 remain, and the rest go in a last call. Example: 1200 keys give calls of 500, 200
		// and 500. subrecords is emptied as it is sent; a single query that returns no table
		// leaves it as it was.
		if (dataSize > 500) {
			// Query in sections of 500 keys each
			result = new Hashtable();
			Hashtable part2 = new Hashtable();
			// The keys are copied first because subrecords is changed while they are walked.
			Enumeration keys = DataUtils.copyEnumeration(subrecords.keys());
			while (dataSize > 500) {
				
				Object code = keys.nextElement();
				part2.put(code,subrecords.get(code));
				subrecords.remove(code);
				dataSize--;
				if ((part2.size() >= 500) || (dataSize <= 500)) {
					field.put("val",part2);
					Object dataByParts = session.invokeFunction(databaseHandle, null, key, opts);
					if (dataByParts instanceof Hashtable) {
						Hashtable intermediate = (Hashtable) dataByParts;
						DataUtils.copyInto(intermediate, result);
						intermediate.clear();
					}
					part2.clear();
				}
			}
			if (subrecords.size() > 0) {
				field.put("val",subrecords);
				Object dataByParts = session.invokeFunction(databaseHandle, null, key, opts);
				if (dataByParts instanceof Hashtable) {
					Hashtable intermediate = (Hashtable) dataByParts;
					DataUtils.copyInto(intermediate, result);
					intermediate.clear();
				}
				subrecords.clear();
			}
		} else {
			field.put("val",subrecords);
			Object o = session.invokeFunction(databaseHandle, null, key, opts);
			if (!(o instanceof Hashtable)) {
				return null;
			}
			result = (Hashtable)o;
			subrecords.clear();
		}
		
		if (result == null || result.size() == 0) {
			return null;
		}
		
		// The key-only hits are narrowed by selectMatchingRecords, and the full records are then
		// read for the chosen keys only.
		if (hasHierarchy) {
			
			// Select the best matching keys and read their full records
			result = selectMatchingRecords(posnr, stepDef, accessSequence, result);
			
			if (result == null || result.size() == 0) {
				return null;
			}
			
			opts.put("result","all");
			
			field.put("col","key");
			field.put("val", result);
			
			Object o = session.invokeFunction(databaseHandle, null, key, opts);
			if (!(o instanceof Hashtable)) {
				return null;
			}
			result = (Hashtable)o;
			if (result == null || result.size() == 0) {
				return null;
			}
			
		}
		
		Hashtable sorted = new Hashtable();
		
		for (Enumeration records = result.keys(); records.hasMoreElements(); ) {
			
			// Determine raw condition access key applied
			String rawKey = records.nextElement().toString();
			
			Hashtable hashtable = HashtableUtils.getTable((Hashtable) result.get(rawKey), "data");
			String step = null;
			// indexKeys maps each access key to the access step that built it, so hits can be
			// grouped per step. With kzVoll, the hit's filter1 value is looked up instead when it
			// has one.
			if (indexKeys instanceof Hashtable) {
				step = (String)indexKeys.get(rawKey);
				if (kzVoll) {
					String key2 = HashtableUtils.getString((Hashtable) result.get(rawKey),"filter1",null);
					if (key2 != null && key2.length() > 0) {
						step = (String) indexKeys.get(key2);
					}
				}
			}
			
			// COUNT tells how many records share one access key. A String or a Long is read;
			// anything else, or a parse error, is treated as a single record.
			int instances = 0;
			try {
				Object count = null;
				count = hashtable.get("COUNT");
				instances = (count instanceof String ? Integer.parseInt((String)count) : 0);
				if (count instanceof Long) {
					instances = ((Long)count).intValue();
				}
			} catch (Exception e) {
				// ignore
			}
			hashtable.remove("COUNT");
			// The part of the raw key before the first "_" is the table name, used for key info
			// and for the validity checks.
			String tableKey = ScriptInterpreter.nthPart(rawKey, "_", 0L);
			// With several records, the data table maps keys to records, and each record is
			// stamped with the raw key. With one record, the data table is the record itself and
			// its KNUMH becomes the result key. Records that fail validateRecord are left out.
			if (instances > 1) {
				// Several records for the same access key
				for (Enumeration e=hashtable.keys(); e.hasMoreElements(); ) {
					String vakey = (String) e.nextElement();
					Hashtable record = (Hashtable) hashtable.get(vakey);
					record.put("VAKEY", rawKey);
					if (!validateRecord(criteria, tableKey, date, record)) {
						continue;
					}
					if (step != null) {
						HashtableUtils.putNested(sorted,new String[] {step, vakey},record,0);
					} else {
						HashtableUtils.putNested(sorted,new String[] {vakey},record,0);
					}
				}
			} else {
				boolean match = validateRecord(criteria, tableKey, date, hashtable);
				String code = HashtableUtils.getString(hashtable,"KNUMH",null);
				hashtable.put("VAKEY",rawKey);
				if (match) {
					if (step != null) {
						HashtableUtils.putNested(sorted,new String[] {step, code},hashtable,0);
					} else {
						HashtableUtils.putNested(sorted,new String[] {code},hashtable,0);
					}
				}
			}
		}
		return sorted;
		
	}
	
	
	/**
	 * Selects the access keys that match the item's values in the hierarchy fields.
	 * Fields are grouped by their MBWRT value; if several keys remain, those with
	 * the highest weight of matching groups are returned.
	 */
	public Hashtable selectMatchingRecords(String posnr, Hashtable stepDef, Hashtable accessSequence, Hashtable rawAccessKeys) {
		
		// Fields with FSTST A are grouped by MBWRT, and each access key is compared with the
		// item's values group by group. A key whose non-blank part differs from the item is
		// dropped, while a blank part acts as a wildcard. Keys that survive gain weight bits for
		// the groups in which they really matched.
		Hashtable result = new Hashtable();
		
		Hashtable winners = new Hashtable();
		
		String accKey = HashtableUtils.getString(accessSequence,"KOZGF",null);
		String seqKey = HashtableUtils.getString(accessSequence,"KOLNR",null);
		String tabKey = HashtableUtils.getString(accessSequence,"KOTAB",null);
		
		Hashtable stepFields = getFieldDescriptor(accKey, seqKey);
		Hashtable tabData = getTableKeyInfo(tabKey);
		
		Hashtable rootGroups = new Hashtable();
		
		String[] fieldKeys = DataUtils.sortedKeys(stepFields,true,null,null);
		// Field offsets start after the table name and the underscore, and each field's LENG moves
		// the offset on. With KOTAB A005, the first field starts at 5, and with LENG 4 the next
		// one starts at 9.
		double pos = tabKey.length()+1;
		
		for (int i=0; i<fieldKeys.length; i++) {
			
			String key = fieldKeys[i];
			
			Hashtable field = (Hashtable) stepFields.get(key);
			String cat = HashtableUtils.getString(field,"FSTST",null);
			String zei = HashtableUtils.getString(field,"ZIFNA",null);
			
			Hashtable tElem = HashtableUtils.getTable(tabData, zei);
			
			Long llen = HashtableUtils.getLong(tElem,"LENG",null);
			// The first field without LENG, or KFRST, DATBI or KBSTAT, ends the scan. Fields after
			// it are neither grouped nor compared.
			if (llen == null || "KFRST".equals(zei) || "DATBI".equals(zei) || "KBSTAT".equals(zei)) {
				break;
			}
			
			if ("A".equals(cat)) {
				
				Double bwrt = HashtableUtils.getDouble(field,"MBWRT",null);
				if (bwrt != null) {
					Hashtable selected;
					if (rootGroups.containsKey(bwrt)) {
						selected = (Hashtable) rootGroups.get(bwrt);
					} else {
						selected = new Hashtable();
						rootGroups.put(bwrt, selected);
					}
					selected.put(key, field);
				}
				
			}
			
			// position of the field within the access key
			field.put("OFFSET", Double.valueOf(pos));
			pos = pos+((double)llen.intValue());
			
		}
		
		Vector providers = new Vector();
		Hashtable bestBranch = new Hashtable(); // access key => weight
	
		// Groups are visited in the order that sortedKeysInRange gives for their MBWRT values.
		Double[] branchKeys = HashtableUtils.sortedKeysInRange(rootGroups, true, null, null);
		
		Vector userTables = null;
		Vector excl = null;
		
		for (int i=0; i<branchKeys.length; i++) {
					
			Hashtable currentBranch = (Hashtable)rootGroups.get(branchKeys[i]);	
			
			userTables = new Vector();
			
			// Iterate over the access keys
			Enumeration copiedAccessKeys = DataUtils.copyEnumeration(rawAccessKeys.keys());
			while (copiedAccessKeys.hasMoreElements()) {
				
				String fullKey = (String) copiedAccessKeys.nextElement();
				
				// In the first group, every key starts as a provider, meaning a key that has not
				// yet matched any non-blank part.
				if (i == 0) {
					providers.add(fullKey);
				}
				
				// Iterate over all fields of the group
				for (Enumeration fields = currentBranch.keys(); fields.hasMoreElements(); ) {
					
					String rawFieldKey = (String) fields.nextElement();
					Hashtable stepInfo = (Hashtable) currentBranch.get(rawFieldKey);
					
					String transmissionStatus = HashtableUtils.getString(stepInfo, "FSTST", null);
					String fieldName = HashtableUtils.getString(stepInfo, "ZIFNA", null);
					String sourceType = HashtableUtils.getString(stepInfo, "QUSTR", null);
					String source = HashtableUtils.getString(stepInfo, "QUFNA", null);
										
					Hashtable tElem = HashtableUtils.getTable(tabData, fieldName);
					Long llen = HashtableUtils.getLong(tElem,"LENG",null);
					Double tableOffset = HashtableUtils.getDouble(stepInfo,"OFFSET",null);
					
					// A key too short to hold the field is kept for the group without gaining any
					// weight.
					if (fullKey.length() >= (tableOffset.intValue() + llen.intValue())) {
						
						String substrKey = fullKey.substring(tableOffset.intValue(), tableOffset.intValue() + llen.intValue());
						if (substrKey != null) {
							substrKey = substrKey.trim();
						}
						
						String rawKey = null;
						if ("KOMK".equals(sourceType) || "KOMKG".equals(sourceType)) {
							Object value = document.getItem(source);
							if (value != null) {
								rawKey = value.toString();
							}
						} else if ("KOMP".equals(sourceType) || "KOMPG".equals(sourceType)) {
							Object value = document.getField(posnr, source);
							if (value != null) {
								rawKey = value.toString();
							}
						}
						
						if ("A".equals(transmissionStatus)) {
							
							if (!StringUtil.isBlank(substrKey)) {
								
								// A mismatch removes the key from every list and from
								// rawAccessKeys, and skips the group's remaining fields for that
								// key.
								if (!substrKey.equals(rawKey)) {
									// key does not match the item
									providers.removeElement(fullKey);
									userTables.removeElement(fullKey);
									if (excl != null && excl.contains(fullKey)) {
										excl.removeElement(fullKey);
									}
									rawAccessKeys.remove(fullKey);
									break;
								}
								
								providers.removeElement(fullKey);
								if (!userTables.contains(fullKey)) {
									userTables.add(fullKey);
								}
								
								// Weights are bit flags: with n groups, group i sets 2 to the
								// power n-i. An earlier group therefore outweighs all later ones
								// together. With three groups, matches in groups 0 and 2 give 8|2
								// = 10, which beats 4|2 = 6 from groups 1 and 2.
								int weight;
								if (!bestBranch.containsKey(fullKey)) {
									weight = (int) Math.pow(2.0, branchKeys.length - i);
								} else {										
									weight = (((Integer)bestBranch.get(fullKey)).intValue()) | ((int) Math.pow(2.0, branchKeys.length - i));
								}
								bestBranch.put(fullKey, new Integer(weight));
								
							} else if (!userTables.contains(fullKey)) {
								userTables.add(fullKey);
							}
							
						}
						
					} else if (!userTables.contains(fullKey)) {
						userTables.add(fullKey);
					}
					
				}
				
			}
								
			// When a group keeps some keys, the previous group's keys that this group lacks are
			// removed from rawAccessKeys, and excl then holds this group's keys.
			if (userTables.size() > 0) {
				
				if (excl != null) {
					for (Enumeration rm = excl.elements(); rm.hasMoreElements(); ) {
						Object tmp = rm.nextElement();
						if (!userTables.contains(tmp)) {
							rawAccessKeys.remove(tmp);
						}
					}
				}
				excl = userTables;
				
			}
			
		}
		
		// If the last group kept keys, they form the result, and keys with no non-blank match
		// anywhere are removed from rawAccessKeys. Otherwise the keys of the last group that kept
		// any are used, and failing that the providers.
		if (userTables != null && userTables.size() > 0) {
			if (providers.size() > 0) {
				for (Enumeration f=providers.elements(); f.hasMoreElements(); ) {
					rawAccessKeys.remove(f.nextElement());
				}
			}
			for (Enumeration finsi=userTables.elements(); finsi.hasMoreElements(); ) {
				Object tmp = finsi.nextElement();
				result.put(tmp, tmp);
			}
		} else if (excl != null && excl.size() > 0) {	
			for (Enumeration ex=excl.elements(); ex.hasMoreElements(); ) {
				Object tmp = ex.nextElement();
				result.put(tmp, tmp);
			}
		} else if (providers.size() > 0) {
			for (Enumeration ex=providers.elements(); ex.hasMoreElements(); ) {
				Object tmp = ex.nextElement();
				result.put(tmp, tmp);
			}
		}
		
		// Among several keys, the highest weight wins and ties are all kept; keys without any
		// weight are ignored. If no key has a weight, the whole result is returned.
		if (result.size() > 1) {
			
			// Keep the keys with the highest weight
			int maxWeight = 0;
			for (Enumeration enu=result.keys(); enu.hasMoreElements(); ) {
				Object tmp = enu.nextElement();
				if (!bestBranch.containsKey(tmp)) {
					continue;
				}
				int p = ((Integer) bestBranch.get(tmp)).intValue();
				if (maxWeight == p) {
					winners.put(tmp, tmp);
				}
				if (maxWeight < p) {
					winners.clear();
					winners.put(tmp, tmp);
					maxWeight = p;
				}
			}
			
		}
				
		if (winners.size() > 0) {
			return winners;
		}
		return result;
		
	}
	
	
	/**
	 * Checks if the condition records of the given step are to be searched, considering
	 * the step's access mode and its condition flag. 
	 * @param posnr
	 * @param stepDef
	 * @return True if the step is active, false otherwise.
	 */
	public boolean checkAccessMode(String posnr, Hashtable stepDef) {
		
		// A blank mode grants access only with an access sequence, and N or "-" never do. With C,
		// the exit handler decides, given the access-sequence default. Any other mode, null
		// included, asks the exit handler with a default that is false for KSTAT steps and
		// otherwise follows the access sequence.
		Boolean access = Boolean.TRUE;
		Hashtable conditionType = getConditionType(stepDef);
		
		String mode = HashtableUtils.getString(stepDef,"ACCESS_MODE",null);
		
		if ("".equals(mode) || " ".equals(mode)) {
			
			// Default
			access = hasAccessSequence(conditionType) ? Boolean.TRUE : Boolean.FALSE;
			
		} else if ("N".equals(mode)) {
			
			// Never access
			access = Boolean.FALSE;
			
		} else if ("-".equals(mode)) {
			
			access = Boolean.FALSE;
			
		} else if ("C".equals(mode)) {
			
			Boolean defaultAccess = hasAccessSequence(conditionType) ? Boolean.TRUE : Boolean.FALSE;
			
			// STUNR is read from the step definition itself, not taken from the step key.
			access = exitHandler.evaluateAccess(posnr, stepDef.get("STUNR"), defaultAccess);
			
		} else {
			
			// Statistical steps (KSTAT) are not accessed by default
			Boolean defaultAccess = HashtableUtils.getBoolean(stepDef, "KSTAT", Boolean.FALSE) ? Boolean.FALSE : Boolean.TRUE;
			defaultAccess = (defaultAccess == Boolean.TRUE ? (hasAccessSequence(conditionType) ? Boolean.TRUE : Boolean.FALSE) : defaultAccess);
			
			access = exitHandler.evaluateAccess(posnr, stepDef.get("STUNR"), defaultAccess);
			
		}
		
		// Even when access is granted, a KOBED condition that is switched off in stepFlags, or
		// rejected by checkActive, denies it.
		if (access && stepDef.containsKey("KOBED")) {
			Object key = stepDef.get("KOBED");
			if (!HashtableUtils.getBoolean(stepFlags, key.toString(), Boolean.TRUE)) {
				access = false;
			} else if (!exitHandler.checkActive(key, posnr, stepDef)) {
				access = false;
			}
		}
		
		return access;
	}
	
	
	/**
	 * Used for item count and date validity validation.
	 */
	public boolean validateRecord(String stepKey, String tKey, String defDate, Hashtable priceRec) {

		// Kind A demands exactly one KONP item per record. Each failure reason is logged with the
		// same level value that the validity message uses.
		Boolean check = Boolean.TRUE;
		
		String knumh = HashtableUtils.getString(priceRec,"KNUMH","");
		
		// Records of kind A must have exactly one item
		if (kind == 'A') {
			String errMsg = null;
			if (!priceRec.containsKey("KONP")) {
				check = Boolean.FALSE;
				errMsg = "Condition record "+knumh+" found but has no items (1).";
			} else {
				Hashtable subitems = HashtableUtils.getTable(priceRec,"KONP");
				if (subitems == null) {
					check = Boolean.FALSE;
					errMsg = "Condition record "+knumh+" found but has no items (2).";
				} else if (subitems.size() < 1) {
						check = Boolean.FALSE;
						errMsg = "Condition record "+knumh+" found but has no items (3).";
				} else if (subitems.size() > 1) {
						check = Boolean.FALSE;
						errMsg = "Condition record "+knumh+" found but has invalid number of items ("+subitems.size()+").";
				}
			}
			if (errMsg != null) {
				errorLog.log((byte) 10, errMsg);
			}
		}
			
		// Check the validity period if the table uses the date key field
		if ((check == Boolean.TRUE) && getTableKeyInfo(tKey).containsKey("DATBI")) {
			
			int vdv = Integer.parseInt(defDate);
			check = Boolean.FALSE;
			Hashtable validityTable = HashtableUtils.getTable(priceRec,"VALIDITY");
			if (validityTable != null) {
				for (Enumeration vrs=validityTable.keys(); (check == Boolean.FALSE) && vrs.hasMoreElements(); ) {
					Hashtable datesEntry = HashtableUtils.getTable(validityTable,vrs.nextElement());
					if (datesEntry == null) {
						continue;
					}
					int err = Integer.parseInt(HashtableUtils.getString(datesEntry,"DATAB","99991231"));
					int i = Integer.parseInt(HashtableUtils.getString(datesEntry,"DATBI","19700101"));
					if (vdv >= err && vdv<=i) {
						check = Boolean.TRUE;
					}
				}
			}
			if (check == Boolean.FALSE) {
				errorLog.log((byte) 10, "Condition record "+knumh+" found but is not valid on "+defDate+".");
			}
		}
				
		if (check == Boolean.TRUE) {
			getTableKeyInfo(tKey).containsKey("KFRST");
		}
		
		// The exit handler gets the final say and receives the computed verdict.
		return exitHandler.evaluateValid(tKey, defDate, priceRec, check.booleanValue());
	}

	
	/**
	 * Finds the condition records of a step, searching hierarchically
	 * or flat depending on the condition type's hierarchical flag.
	 */
	public Hashtable findRecords(String posnr, String stepkey, Hashtable stepDef, boolean kzVoll) {
		
		// HIERARCHICAL is set on the condition type by loadMetadata when any of its access steps
		// is hierarchical.
		Hashtable conditionType = getConditionType(stepDef);
		if ((conditionType == null) || (posnr == null)) {
			return null;
		}
		
		if (HashtableUtils.getBoolean(conditionType, "HIERARCHICAL", Boolean.FALSE)) {
			return findHierarchicalRecords(posnr, stepkey, stepDef, kzVoll);
		}
		return findFlatRecords(posnr, stepkey, stepDef, kzVoll);
		
	}
	
	/**
	 * Reads one condition record by VAKEY through getSnapshot on the type's table handle. With
	 * COUNT above one, the data table holds records keyed by KNUMH. Otherwise the data itself is
	 * the record, and it is returned only when its KNUMH matches.
	 */
	public Hashtable findCondition(Hashtable stepDef, String code, String knumh) {
		
		if (code == null) {
			return null;
		}
		
		String stepKey = getConditionTypeCode(stepDef);									
		stepKey = HashtableUtils.getString(getConditionType(stepDef), "RKSCHL", stepKey);
		Long l = HashtableUtils.getLong(keyFieldTable, stepKey, null);
		if (l == null) {
			return null;
		}
		Hashtable result = session.getSnapshot(l,code);
		if (!(result instanceof Hashtable)) {
			return null;
		}
		Hashtable dataTable = HashtableUtils.getTable(result, "data");
		if (dataTable == null) {
			return null;
		}
		
		int instances = 0;
		try {
			Object g = dataTable.get("COUNT");
			dataTable.remove("COUNT");
			
			if (g instanceof String) {
				instances = Integer.parseInt((String)g);
			}
			if (g instanceof Long) {
				instances = ((Long)g).intValue();
			}
			
		} catch (Exception e) {
			// ignore
		}
		if (instances > 1) {
			return HashtableUtils.getTable(dataTable, knumh);
		}
		if (knumh.equals(HashtableUtils.getString(dataTable,"KNUMH",null))) {
			return dataTable;
		}
		return null;
	}
	
	
	/**
	 * Queries each access step in turn, skipping a step whose KOBED is off or whose key cannot be
	 * built. Hits are keyed by KNUMH and numbered 1, 2 and so on across steps in sorted order. The
	 * first exclusive (KZEXL) step with hits discards the earlier ones and returns only its own,
	 * numbered again from 1.
	 */
	public Hashtable findHierarchicalRecords(String posnr, String stepkey, Hashtable stepDef, boolean kzVoll) {

		Hashtable result = new Hashtable();
		
		Hashtable conditionType = getConditionType(stepDef);
		Hashtable accessSequence = getAccessSequence(conditionType);
		
		if ((conditionType == null) || (accessSequence == null) || (posnr == null)) {
			return null;
		}
		// Iterate through access sequence steps in ascending order
		String[] accessSeqKeys = DataUtils.sortedKeys(accessSequence,true,null,null);
		
		// The item's PRSDT is the date checked by validateRecord; without it nothing is searched.
		String date = HashtableUtils.getString(document.getSubTable(posnr),"PRSDT",null);
		if (date == null) {
			return null;
		}
		
		int exclusiveCount = 0;
		int n = 0;
		for (int i=0; i<accessSeqKeys.length; i++) {
			
			String accessSeqKey = accessSeqKeys[i];
			
			Hashtable accessSeq = getSubHashtable(accessSequence,accessSeqKey);
			boolean hierarchical = HashtableUtils.getBoolean(accessSeq,"HIERARCHICAL",Boolean.FALSE);
			String bedigung = HashtableUtils.getString(accessSeq,"KOBED",null);
			if ((bedigung != null) &&
				(!HashtableUtils.getBoolean(stepFlags,bedigung,Boolean.TRUE) ||
				!exitHandler.checkActive(bedigung, posnr, stepDef))) {
				
				continue;
			}
			
			
			Hashtable accessKey = buildAccessKeyEntry(posnr, conditionType, accessSeq, accessSeqKey, kzVoll);
			if (accessKey == null || accessKey.size() <= 0) {
				continue;
			}
			
			
			// The hierarchy flag of this access step, not of the condition type, chooses the
			// key-only query and the matching step.
			Hashtable records = searchConditions(posnr, stepDef, date, accessKey, null, kzVoll, hierarchical, accessSeq);
			
			if ((records == null) || (records.size() <= 0)) {
				continue;
			}
		
			// An exclusive access step ends the search with its own records only
			boolean isExclusive = HashtableUtils.getBoolean(accessSeq,"KZEXL",Boolean.FALSE);
			if (isExclusive) {
				result = new Hashtable();
				String[] searchKeys = DataUtils.sortedKeys(records,true,null,null);
				for (int k=0; k<searchKeys.length; k++) {
					String searchKey = searchKeys[k];
					Object searchResult = records.get(searchKey);
					result.put(""+(++exclusiveCount), searchResult);
				}
				return result;
			}
			String[] searchKeys = DataUtils.sortedKeys(records,true,null,null);
			for (int k=0; k<searchKeys.length; k++) {
				String searchKey = searchKeys[k];
				Object searchResult = records.get(searchKey);
				result.put(""+(++n), searchResult);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Builds the keys for all active access steps first and sends a single combined search.
	 * baseKeys tells which step each key came from, so hits come back grouped per step. A key
	 * built by two steps is credited to the later one.
	 */
	public Hashtable findFlatRecords(String posnr, String stepkey, Hashtable stepDef, boolean kzVoll) {
		
		Hashtable result = new Hashtable();
		
		Hashtable conditionType = getConditionType(stepDef);
		Hashtable accessSequence = getAccessSequence(conditionType);
		
		if ((conditionType == null) || (accessSequence == null) || (posnr == null)) {
			return null;
		}
		
		// Iterate through access sequence steps in ascending order,
		// collecting all access keys for a single search
		String[] accessSeqKeys = DataUtils.sortedKeys(accessSequence,true,null,null);
		
		String date = HashtableUtils.getString(document.getSubTable(posnr),"PRSDT",null);
		if (date == null) {
			return null;
		}

		Hashtable searchKeys = new Hashtable();
		Hashtable baseKeys = new Hashtable(); // access key => access sequence step
		
		int exclusiveCount = 0;
		for (int h=0; h<accessSeqKeys.length; h++) {
			
			String accessSeqKey = accessSeqKeys[h];
			
			Hashtable accessSeq = getSubHashtable(accessSequence,accessSeqKey);
			String bedigung = HashtableUtils.getString(accessSeq,"KOBED",null);
			if ((bedigung != null) &&
				(!HashtableUtils.getBoolean(stepFlags,bedigung,Boolean.TRUE) ||
				!exitHandler.checkActive(bedigung, posnr, stepDef))) {
				
				continue;
			}
			
			Hashtable accessKey = buildAccessKeyEntry(posnr, conditionType, accessSeq, accessSeqKey, kzVoll);
			
			if (accessKey == null || accessKey.size() <= 0) {
				continue;
			}
			
			for (Enumeration e=accessKey.keys(); e.hasMoreElements(); ) {
				baseKeys.put(e.nextElement(), accessSeqKey);
			}
			DataUtils.copyInto(accessKey, searchKeys);
		}
			
		if (searchKeys.size() > 0) {
			
			Hashtable resultRecords = searchConditions(posnr, stepDef, date, searchKeys, baseKeys, kzVoll, false, null);
			
			if ((resultRecords == null) || (resultRecords.size() <= 0)) {
				return result;
			}
			
			int n = 0;
			for (int i=0; i<accessSeqKeys.length; i++) {
				
				String accessSeqKey = accessSeqKeys[i];
				Hashtable accessSeq = getSubHashtable(accessSequence,accessSeqKey);
				
				// Steps are walked again in sorted order, so numbering and exclusivity follow the
				// access sequence rather than the order of the hits.
				if (!resultRecords.containsKey(accessSeqKey)) {
					continue;
				}
				
				// An exclusive access step ends the search with its own records only
				boolean isExclusive = HashtableUtils.getBoolean(accessSeq,"KZEXL",Boolean.FALSE);
				
				if (isExclusive) {
					result = new Hashtable();
					Hashtable exResultRecords = (Hashtable) resultRecords.get(accessSeqKey);
					String[] rKeys = DataUtils.sortedKeys(exResultRecords,true,null,null);
					for (int v=0; v<rKeys.length; v++) {
						String rKey = rKeys[v];
						Object t = exResultRecords.get(rKey);
						result.put(""+(++exclusiveCount), t);
					}
					return result;
					
				}
				
				Hashtable r2 = (Hashtable) resultRecords.get(accessSeqKey);
				String[] rKeys = DataUtils.sortedKeys(r2,true,null,null);
				for (int v=0; v<rKeys.length; v++) {
					String rKey = rKeys[v];
					Object t = r2.get(rKey);
					result.put(""+(++n), t);
				}
				
			}
			
			return result;
			
		}
		
		return result;
		
	}
	
	/**
	 * Prices one group after all its members are gathered. It applies the group's scale tier,
	 * computes the group total from the summed base, and gives each member a share of that total.
	 * The rounding difference goes to the active member with the largest base. Each member then
	 * feeds range totals, document totals and subtotals for its own item.
	 */
	public void finalizeEntries(Object gkey, String stepkey, Hashtable stepDef, Hashtable parameters)
		throws PricingException {
		
		// DECIMAL32 keeps seven significant digits when the group total's text is turned into a
		// BigDecimal.
		MathContext mathContext = MathContext.DECIMAL32;
		new BigDecimal(0,mathContext);
		
		Double zero = Double.valueOf(0);
		
		double kawrt = HashtableUtils.getDouble(parameters,"KAWRT",zero).doubleValue();
		// KPEIN defaults to 1 when the group has none.
		double kpein = HashtableUtils.getDouble(parameters,"KPEIN",Double.valueOf(1.0)).doubleValue();
		
		Hashtable tType = getConditionType(stepDef);
		
		Double stfkzD = HashtableUtils.getDouble(parameters,"KZBZG",null);
		
		
		Double stfkzV = null;
		// With a scale base, the group's summed KSTBM, or a KOFRS formula result, drives a single
		// scale lookup, so every member gets the tier of the group total.
		if (stfkzD != null && stfkzD.intValue() > 0) {
			stfkzV = HashtableUtils.getDouble(parameters,"KSTBM",zero);
			
			if (tType != null && tType.containsKey("KOFRS")) {
				Double forms = exitHandler.getAmountKofrs(tType.get("KOFRS"), stepDef, parameters);
				if (forms != null) {
					parameters.put("KSTBM", forms);
					stfkzV = forms;
				}
			}
			
			applyScale(stepkey, null, stepDef, parameters);
		}
	
		double kbetr = HashtableUtils.getDouble(parameters,"KBETR",zero).doubleValue();
		
		// Total value of the group
		BigDecimal sub7 = null;
		// The group total per type, rounded to two places. Type 10 is KAWRT*KBETR/1000, 17 is
		// KAWRT*KBETR/(KBETR+1000), 12 is KAWRT*KBETR, and any other type is KBETR itself. Example
		// for type 10: KAWRT 300 and KBETR 50 give 15.00.
		if ((tType != null) && HashtableUtils.getDouble(tType,"KRECH",zero).intValue() == 10) {
			BigDecimal sub5 = new BigDecimal(Double.toString(kawrt*kbetr/1000.0),mathContext);
			BigDecimal sub6 = new BigDecimal(HashtableUtils.roundTo(2, sub5.doubleValue()));
			sub7 = sub6;
		} else if ((tType != null) && HashtableUtils.getDouble(tType,"KRECH",zero).intValue() == 17) {
			BigDecimal sub5 = new BigDecimal(Double.toString(kawrt*kbetr/(kbetr+1000.0)),mathContext);
			BigDecimal sub6 = new BigDecimal(HashtableUtils.roundTo(2, sub5.doubleValue()));
			sub7 = sub6;
		} else if ((tType != null) && HashtableUtils.getDouble(tType,"KRECH",zero).intValue() == 12) {
			BigDecimal sub5 = new BigDecimal(Double.toString(kawrt*kbetr),mathContext);
			BigDecimal sub6 = new BigDecimal(HashtableUtils.roundTo(2, sub5.doubleValue()));
			sub7 = sub6;
		} else {
			BigDecimal sub5 = new BigDecimal(Double.toString(kbetr),mathContext);
			BigDecimal sub6 = new BigDecimal(HashtableUtils.roundTo(2, sub5.doubleValue()));
			sub7 = sub6;
		}
		
		double total;
		
		Object index = entriesByKey.get(gkey);
		Hashtable entry = null;
		if (index != null) {
			for (Enumeration rs = ((Vector)index).elements(); rs.hasMoreElements(); ) {
				
				Hashtable record = (Hashtable) rs.nextElement();
				int krech = HashtableUtils.getDouble(tType, "KRECH", zero).intValue();
				boolean kinak = HashtableUtils.getBoolean(record, "KINAK", Boolean.FALSE);
				
				// Every member takes the group's rate and, with a scale base, the group's KSTBM.
				if (stfkzV != null) {
					record.put("KSTBM", stfkzV);
				}
				record.put("KBETR",kbetr);
				
				// A member replaces the current pick only when it is active and its absolute KAWRT
				// is strictly larger. Among equal bases the first one listed stays, and inactive
				// members are never picked.
				double wertk = HashtableUtils.getDouble(record,"KAWRT",zero).doubleValue();
				// remember the active record with the largest base value
				entry = ((entry != null && !(Math.abs(wertk) > Math.abs(HashtableUtils.getDouble(entry,"KAWRT",zero).doubleValue()))) || kinak) ? entry : record;
				
				// Scaled groups other than type 11 price each member on its own through
				// calculateValue and set the difference to zero, so no rounding share is added.
				if (stfkzD != null && stfkzD.intValue() > 0 && krech != 11) {
					
					applyScale(stepkey, null, stepDef, record);
					calculateValue(null, stepkey, stepDef, record, true);
					
					sub7 = new BigDecimal(0, mathContext);
					
				} else {
				
					switch (krech) {
					// Each share is the member's part of the group value: type 10 gives
					// KBETR*KAWRT_member/1000, 11 gives KBETR*KAWRT_member/KAWRT_group, 12 gives
					// KBETR*KAWRT_member/KPEIN, and 17 gives KBETR*KAWRT_member/(KBETR+1000). Each
					// share is subtracted from the group total to leave the rounding difference.
					// Type 10 also subtracts inactive members, while the others do not.
					case 10:
						if (kawrt != 0.0) {
							total = HashtableUtils.roundTo(2, kawrt * kbetr * wertk / (kawrt*1000.0));
							BigDecimal r2 = new BigDecimal(Double.toString(total), mathContext);
							sub7 = sub7.subtract(r2);
						} else {
							total = 0.0;
						}
						record.put("KWERT", total);
						break;
					// Example: a fixed KBETR of 10 over three members with KAWRT 1 each gives 3.33
					// per member, 9.99 in all. The difference of 0.01 then goes to the first
					// member, which ends at 3.34.
					case 11:
						if (kawrt != 0.0) {
							total = HashtableUtils.roundTo(2, wertk * kbetr / kawrt);
							if (!kinak)
							{
							  BigDecimal r2 = new BigDecimal(Double.toString(total), mathContext);
							  sub7 = sub7.subtract(r2);
							}
						} else {
							total = 0.0;
						}
						record.put("KWERT", total);
						break;
					case 12:
						if (kawrt != 0.0) {
							total = HashtableUtils.roundTo(2, (kbetr*kawrt/(kawrt/wertk))/kpein);
							if (!kinak)
							{
								BigDecimal r2 = new BigDecimal(Double.toString(total), mathContext);
								sub7 = sub7.subtract(r2);
							}
						} else {
							// When the group KAWRT is zero, type 12 still prices each member from
							// its own KAWRT but leaves the difference untouched.
							total = HashtableUtils.roundTo(2, (wertk*kbetr/kpein));
						}
						record.put("KWERT", total);
						break;
					case 17:
						if (kawrt != 0.0) {
							total = HashtableUtils.roundTo(2, kawrt * kbetr * wertk / ((kbetr+1000.0)*kawrt));
							if (!kinak)
							{
								BigDecimal r2 = new BigDecimal(Double.toString(total), mathContext);
								sub7 = sub7.subtract(r2);
							}
						} else {
							total = 0.0;
						}
						record.put("KWERT", total);
						break;
					default:
						throw new IllegalStateException("Calculation type " + krech + " not supported for step " + stepkey + " of " + kind + "/" + application + "/" + procedureName);
					}
				}
				
			}
		}
		
		// Add the rounding difference to the record with the largest base value
		boolean failed = sub7.equals(new BigDecimal(0));
		
		// BigDecimal.equals also compares scale, so a zero difference that carries a decimal place
		// still goes through the addition, which adds nothing. The difference is rounded to two
		// places before it is added to the chosen member.
		if (!failed && entry != null) {
			double d = HashtableUtils.getDouble(entry, "KWERT", zero);
			BigDecimal d_r = new BigDecimal(HashtableUtils.roundTo(2, sub7.doubleValue()));
			BigDecimal d_sum = d_r.add(new BigDecimal(d));
			entry.put("KWERT", HashtableUtils.roundTo(2, d_sum.doubleValue()));
		}

		// The session's current item is switched to each member's item while its totals are
		// updated, then restored to the value it held before.
		Object positionNumber = HashtableUtils.readSessionValue(session,"mpe_posnr");
		if (index != null) {
			for (Enumeration e=((Vector)index).elements(); e.hasMoreElements(); ) {
				
				Object o = e.nextElement();
				Hashtable record = (Hashtable) o;
				Object posnr = record.get("POSNR");
				Object sn = record.get("STUNR");
				record.remove("POSNR");
				record.remove("STUNR");
				
				HashtableUtils.setSessionValue(session, "mpe_posnr", posnr);
				
				// KOFRM can override each member's share after the rounding difference has been
				// applied.
				if (stepDef.containsKey("KOFRM")) {
					Double formVal = exitHandler.getAmountKofrm(stepDef.get("KOFRM"), stepDef, record);
					if (formVal != null) {
						record.put("KWERT", formVal);
					}
				}
				accumulateRangeValues(posnr.toString(), sn.toString(), record);
				if (!HashtableUtils.getBoolean(stepDef,"KSTAT", Boolean.FALSE)) {
					updateDocumentTotals(posnr.toString(), sn.toString(), stepDef, record);
				}
				
				updateSubtotal(posnr.toString(), sn.toString(), stepDef, record);
				
			}
		}
		
		HashtableUtils.setSessionValue(session, "mpe_posnr", positionNumber);
		
	}

	/**
	 * Computes KWERT for one entry from its KRECH, KAWRT and KBETR, rounded to two places. When
	 * isKpf_p is true, finalizeEntries has already applied the group tier, so no scale lookup is
	 * done here.
	 */
	public void calculateValue(String posnr, String stepKey, Hashtable stepDef, Hashtable record, boolean isKpf_p)
			throws PricingException {
		
		Double zero = Double.valueOf(0);
		
		// The calculation type comes from the entry's KRECH, which was copied from the KONP item
		// or the condition type.
		Double kawrtObj = HashtableUtils.getDouble(record,"KRECH",zero);
		
		Hashtable conditionType = getConditionType(stepDef);
		
		if (conditionType != null) {
			
			double result;
			double awrt;
			double kbetr;
			
			if (!isKpf_p) {
				Double stfkzD = HashtableUtils.getDouble(record,"KZBZG",null);
				if ((stfkzD != null) && stfkzD.intValue() > 0) {
					// Scale determination
					applyScale(stepKey, posnr, stepDef, record);
				}
			}
			switch (kawrtObj.intValue()) {
			// Type 10 is KAWRT*KBETR/1000; 250 and 30 give 7.50. Type 11 takes KBETR as it is.
			// Type 12 is KAWRT*KBETR/KPEIN; 4 units at 12.5 per 1 give 50.00. Type 16 leaves KWERT
			// unchanged. Type 17 is KAWRT*KBETR/(KBETR+1000); 1190 and 190 give 190.00.
			case 10:
				awrt = HashtableUtils.getDouble(record,"KAWRT",zero).doubleValue();
				kbetr = HashtableUtils.getDouble(record,"KBETR",zero).doubleValue();
				result = awrt * kbetr / 1000.0;
				record.put("KWERT", HashtableUtils.roundTo(2, result));
				break;
			case 11:
				result = HashtableUtils.getDouble(record,"KBETR",zero).doubleValue();
				record.put("KWERT", HashtableUtils.roundTo(2, result));
				break;
			case 12:
				awrt = HashtableUtils.getDouble(record,"KAWRT",zero).doubleValue();
				kbetr = HashtableUtils.getDouble(record,"KBETR",zero).doubleValue();
				double kpein = HashtableUtils.getDouble(record,"KPEIN",Double.valueOf(1.0)).doubleValue();

				result = awrt * kbetr / kpein;
				record.put("KWERT", HashtableUtils.roundTo(2, result));
				break;
			case 16:
				break;
			case 17:
				awrt = HashtableUtils.getDouble(record,"KAWRT",zero).doubleValue();
				kbetr = HashtableUtils.getDouble(record,"KBETR",zero).doubleValue();

				result = awrt * kbetr / (kbetr+1000.0);
				record.put("KWERT", HashtableUtils.roundTo(2, result));
				break;
			default:
				throw new IllegalStateException("Calculation type " + kawrtObj + " not supported for step " + stepKey + " of " + kind + "/" + application + "/" + procedureName);
			}
		} else {
			
			// Without a condition type, KRECH is normally 12 as set by computeBaseValue. KWERT
			// becomes the STUNB value or range total, or else the item's NETWR, and KBETR that
			// value per unit of KAWRT. Example: NETWR 50 and MGAME 4 give KWERT 50 and KBETR 12.5.
			// Any other KRECH gives 0 for both.
			double nwert;
			if (kawrtObj.intValue() == 12) {
				Double n = sumConditionValues(posnr, stepKey, stepDef);
				if (n != null) {
					nwert = n.doubleValue();
				} else {
					Hashtable t = document.getSubTable(posnr);
					if (t != null) {
						nwert  = HashtableUtils.getDouble(t, "NETWR", zero).doubleValue();
					} else {
						nwert = 0.0;
					}
				}
			} else {
				nwert = 0.0;
			}
			record.put("KWERT", nwert);
			
			double gframt = HashtableUtils.getDouble(record,"KAWRT",zero).doubleValue();
			if (nwert != 0.0 && gframt != 0.0) {
				record.put("KBETR", HashtableUtils.roundTo(2, nwert / gframt));
			} else {
				record.put("KBETR", zero);
			}
			
		}
				
		// KOFRM is applied here for ungrouped entries; finalizeEntries applies it for group
		// members.
		if (stepDef.containsKey("KOFRM")) {
			Double formVal = exitHandler.getAmountKofrm(stepDef.get("KOFRM"), stepDef, record);
			if (formVal != null) {
				record.put("KWERT", formVal);
			}
		}
		
	}
	
	public boolean isEvaluable(String posnr, String stepkey, Hashtable stepDef) {
		
		// A blank mode evaluates, and N never does. With C, the exit handler decides with a
		// default of true. Any other mode, null included, asks the exit handler with a default
		// that is false for KSTAT steps.
		Boolean evaluate = Boolean.TRUE;
		
		String mode = HashtableUtils.getString(stepDef,"EVAL_MODE",null);
		if ("".equals(mode) || " ".equals(mode)) {
			
			evaluate = Boolean.TRUE;
			
		} else if ("N".equals(mode)) {
			
			// Never evaluate
			evaluate = Boolean.FALSE;
			
		} else if ("C".equals(mode)) {

			evaluate = exitHandler.evaluateRequired(posnr, stepkey, true);

		} else {
			
			// Statistical steps (KSTAT) are not evaluated by default
			Boolean defaultAccess = HashtableUtils.getBoolean(stepDef, "KSTAT", Boolean.FALSE) ? Boolean.FALSE : Boolean.TRUE;
			
			evaluate = exitHandler.evaluateRequired(posnr, stepkey, defaultAccess);
			
		}
		
		// KOBED is checked here only for steps without a condition type or access sequence. Steps
		// with an access sequence have it checked by checkAccessMode during the search.
		if (evaluate) {
						
			Hashtable conditionType = getConditionType(stepDef);
			
			if ((conditionType == null) || (getAccessSequence(conditionType) == null)) {
				
				String conditionKey;
				
				if ((conditionKey = HashtableUtils.getString(stepDef,"KOBED",null)) != null) {
					
					if (!HashtableUtils.getBoolean(stepFlags,conditionKey, Boolean.TRUE)) {
						evaluate = Boolean.FALSE;
					} else if (!exitHandler.checkActive(conditionKey, posnr, stepDef)) {
						evaluate = Boolean.FALSE;
					}
					
				}
				
			}
			
		}
		
		return evaluate;
	}
	
	
	/**
	 * Sets a record of a campaign table inactive (KINAK) unless the item
	 * has a campaign ID contained in the record's access key.
	 */
	public void updateCampaignStatus(String posnr, String stunr, Hashtable record)
	{
		if (!(record instanceof Hashtable))
			return;
		// A record's table counts as a campaign table when its key info has CMPGN_ID or
		// CMPGN_ID_MULTI. Such a record is inactive unless one of the item's ";"-separated
		// campaign IDs, prefixed with "_", occurs in its VAKEY; IDs that start with "-" and empty
		// ones are ignored. For example, CMPGN_ID "C1;-C2" keeps a record active whose VAKEY
		// contains "_C1". Only a change of state sets KINAK and RE-EVAL.
		boolean usub = HashtableUtils.getBoolean(record, "KINAK", Boolean.FALSE);
		String vakey_t = HashtableUtils.getString(record, "VAKEY", "");
		Hashtable ktabel = getTableKeyInfo(ScriptInterpreter.nthPart(vakey_t, "_", 0L));
		boolean zwtab = false;
		if (ktabel != null && (ktabel.containsKey("CMPGN_ID") || ktabel.containsKey("CMPGN_ID_MULTI")))
		{
			zwtab = true;
			String cid = (String)document.getField(posnr, "CMPGN_ID");
			if (cid != null)
			{
				for (Enumeration e = ScriptInterpreter.splitToTable(cid, ";").elements(); e.hasMoreElements(); )
				{
					String code = "_"+ (String)e.nextElement();
					if ((code == null || code.length() <= 1) || code.charAt(1) == '-')
						continue;
					if (vakey_t.contains(code))
					{
						zwtab = false;
						break;
					}
				}
			}
		}
		if (zwtab != usub)
		{
			record.put("KINAK", Boolean.valueOf(zwtab));
			record.put("RE-EVAL", Boolean.TRUE);
		}
		return;
	}


	/**
	 * Accumulates a positive or negative value change to the document's totals fields.
	 */
	public void updateDocumentTotals(String posnr, String stepkey, Hashtable stepDef, Hashtable record) {
		
		// Get KOAID of condition type to be updated
		Hashtable conditionType = getConditionType(stepDef);
		// KOAID D adds KWERT to MWSBP. B replaces NETWR with KWERT, clears MWSBP and marks every
		// entry of the item's lower steps inactive. C changes nothing. Any other value, null
		// included, adds KWERT to NETWR. D and the default case round to two places; for example,
		// NETWR 100 with KWERT -5 gives 95.00.
		String valueType = HashtableUtils.getString(conditionType,"KOAID",null);
		Hashtable doctab = document.getSubTable(posnr);
		if (doctab == null) {
			return;
		}
		
		if ("D".equals(valueType)) {
			double tax = HashtableUtils.getDouble(doctab,"MWSBP",Double.valueOf(0.0)).doubleValue();
			tax = tax+HashtableUtils.getDouble(record,"KWERT",Double.valueOf(0.0)).doubleValue();
			tax = HashtableUtils.roundTo(2, tax);
			doctab.put("MWSBP",Double.valueOf(tax));
		} else if ("B".equals(valueType)) {
			
			double netw = HashtableUtils.getDouble(record,"KWERT",Double.valueOf(0.0)).doubleValue();
			doctab.put("NETWR",Double.valueOf(netw));
			doctab.put("MWSBP",Double.valueOf(0.0));
			
			// Records of all previous steps are set inactive
			int currentStep = Integer.parseInt(stepkey);
			
			Object stepsTable = document.subTables.get(posnr);
			
			if (stepsTable instanceof Hashtable && (currentStep>Integer.parseInt(stepIds[0]))) {
				
				for (Enumeration e=((Hashtable)stepsTable).keys(); e.hasMoreElements(); ) {
					
					Object el = e.nextElement();
					
					if (Integer.parseInt(el.toString()) < currentStep) {
						
						Object o = HashtableUtils.getNested(document.subTables,new String[] {posnr, el.toString()}, 0);
						if (o instanceof Hashtable) {
							Hashtable condRecords = (Hashtable) o;
							for (Enumeration vakeys=condRecords.keys(); vakeys.hasMoreElements(); ) {
								Hashtable rec = HashtableUtils.getTable(condRecords, vakeys.nextElement());
								if (rec != null) {
									rec.put("KINAK", Boolean.TRUE);
								}
							}
						}
						
					}
					
				}
				
			}
			
		} else if (!"C".equals(valueType)) {
			double netw = HashtableUtils.getDouble(doctab,"NETWR",Double.valueOf(0.0)).doubleValue();
			double tax = HashtableUtils.getDouble(record,"KWERT",Double.valueOf(0.0)).doubleValue();
			netw += tax;
			tax = HashtableUtils.roundTo(2, netw);
			doctab.put("NETWR",Double.valueOf(tax));
		}
		
		return;		
	}

	
	
	/**
	 * Returns null for anything that is not a table.
	 */
	public Hashtable getSubHashtable(Hashtable record, String key) {
		Object o = HashtableUtils.getTable(record,key);
		if (!(o instanceof Hashtable)) {
			return null;
		}
		return (Hashtable) o;
	}
	
	public String getAccessSeqKey(Hashtable conditionType) {
		if (conditionType == null) {
			return null;
		}
		return HashtableUtils.getString(conditionType,"KOZGF",null);
	}
	
	/**
	 * Null when the type has no KOZGF or no access sequence is loaded for it.
	 */
	public Hashtable getAccessSequence(Hashtable conditionType) {
		String key = getAccessSeqKey(conditionType);
		if (key == null) {
			return null;
		}
		return HashtableUtils.getTable(accessSequences,key);
	}
	
	/**
	 * A two-level lookup into accessFields, first by KOZGF, then by KOLNR. It returns null when
	 * either level is not a table.
	 */
	public Hashtable getFieldDescriptor(String key, String key2) {
		Object c = HashtableUtils.getTable(accessFields,key);
		if (!(c instanceof Hashtable)) {
			return null;
		}
		Object t = HashtableUtils.getTable((Hashtable) c,key2);
		if (!(t instanceof Hashtable)) {
			return null;
		}
		return (Hashtable) t;
	}
	
	/**
	 * Looks up the condition type by the KSCHL of the given table, and returns null when the
	 * table, the code or the type is absent.
	 */
	public Hashtable getConditionType(Hashtable accessSequence) {
		if (accessSequence == null) {
			return null;
		}
		String key = getConditionTypeCode(accessSequence);
		if (key == null) {
			return null;
		}
		return HashtableUtils.getTable(conditionTypes,key);
	}
	
	public String getConditionTypeCode(Hashtable accessSequence) {
		if (accessSequence == null) {
			return null;
		}
		return HashtableUtils.getString(accessSequence,"KSCHL",null);
	}
	

	/**
	 * Sums the condition values of step STUNB, or returns the range total
	 * of STUNB to STUN2. Returns null if no step is given.
	 */
	public Double sumConditionValues(String posnr, String stepkey, Hashtable stepDef) {
		
		// STUNB alone (STUN2 0) sums KWERT over the item's entries of that step. STUNB together
		// with STUN2 reads the range total under "STUNB_STUN2". STUNB 0 or absent returns null.
		// The raw strings form the range key, so "010" and "10" name different ranges, and both
		// values must parse as integers.
		String stunb = HashtableUtils.getString(stepDef,"STUNB","000");
		String stun2 = HashtableUtils.getString(stepDef,"STUN2","000");
		
		int fromStep = Integer.parseInt(stunb);
		int toStep = Integer.parseInt(stun2);
		
		double nwert = 0.0;
		
		Double zero = Double.valueOf(0.0);
		
		if ((fromStep > 0) && (toStep == 0)) {
			
			Object o = HashtableUtils.getNested(document.subTables,new String[] {posnr, stunb},0);
			if (o instanceof Hashtable) {
				Hashtable cCopy = (Hashtable)o;
				for (Enumeration countingUnit=cCopy.keys(); countingUnit.hasMoreElements(); ) {
					Hashtable datasets = (Hashtable) cCopy.get(countingUnit.nextElement());
					nwert = nwert+HashtableUtils.getDouble(datasets,"KWERT",zero);
				}
			}
			
		} else if ((fromStep > 0) && (toStep > 0)) {
			
			// Looking for range entry
			String rangeKey = stunb+"_"+stun2;
			
			Object o = HashtableUtils.getNested(rangeValues,new String[] {posnr, rangeKey},0);
		
			if (o instanceof Hashtable) {
				Hashtable rlEntry = (Hashtable) o;
				nwert = nwert+HashtableUtils.getDouble(rlEntry,"KWERT",zero);
			}
			
		} else {
			return null;
		}
		
		return Double.valueOf(nwert);
		
	}
	
	
	/**
	 * Returns null for an unknown table. validateRecord and updateCampaignStatus test its keys for
	 * DATBI and campaign fields.
	 */
	public Hashtable getTableKeyInfo(String key) {
		
		Object o = HashtableUtils.getTable(tableKeyInfo,key);
		if (!(o instanceof Hashtable)) {
			return null;
		}
		return (Hashtable) o;
	}
	

}
