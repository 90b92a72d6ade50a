/*
 * Holds the script callbacks and lookup tables that pricing steps use to decide conditions and
 * compute values, all loaded from session values by loadRequest. The four evaluate methods run an
 * optional condition script and let a Boolean result, or a "true"/"false" string in any case,
 * override the caller's fallback. The lookup methods turn a Long code into its string form and
 * treat null, "0" and "000" as no code. They run the script registered for the code with the
 * position and document data. checkActive caches script results in a buffer that initBuffer
 * creates and shares with scripts through the session.
 */
package app.pricing;

import app.script.ScriptInterpreter;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConditionEvaluator {

	public ScriptInterpreter session;
	public String requestReference;
	public String requestId;
	public String requestType;
	public Hashtable requiredProcedures;
	public Hashtable validProcedures;
	public Hashtable amountsByKofra;
	public Hashtable amountsByKofrm;
	public Hashtable amountsByKofrs;
	public Hashtable amountsByKofrgrlnr;
	public Object accessCondition;
	public Object evalCondition;
	public Object validCondition;
	public Object activeCondition;
	/**
	 * Cache for checkActive, indexed by userDefined then code; null until initBuffer runs.
	 */
	public Hashtable buffer;

	public ConditionEvaluator(ScriptInterpreter session) {
		this.session = session;
	}

	/**
	 * Each call replaces the cache, so results cached for an earlier document are dropped; the
	 * same table is stored in the session as mpe_kobedBuffer so scripts can reach it.
	 */
	public void initBuffer() {
		this.buffer = new Hashtable();
		HashtableUtils.setSessionValue(this.session, "mpe_kobedBuffer", this.buffer);
	}

	/**
	 * Without an access condition the fallback is returned as is; a result that is neither Boolean
	 * nor "true"/"false" (for example "yes" or null) also leaves the fallback.
	 */
	public boolean evaluateAccess(Object isStunr, Object context, boolean fallback) {
		if (this.accessCondition != null) {
			Object result = HashtableUtils.invokeScript(this.session, this.accessCondition, new Object[] { isStunr, context, Boolean.valueOf(fallback) });
			if (result instanceof Boolean) {
				fallback = ((Boolean) result).booleanValue();
			} else if (result instanceof String) {
				String text = (String) result;
				if ("true".equalsIgnoreCase(text)) fallback = true;
				if ("false".equalsIgnoreCase(text)) fallback = false;
			}
		}
		return fallback;
	}

	/**
	 * Same override rule as evaluateAccess; the script gets two leading null arguments, then
	 * userDefined, haccKey, price and the fallback.
	 */
	public boolean evaluateValid(Object userDefined, Object haccKey, Object price, boolean fallback) {
		if (this.validCondition != null) {
			Object result = HashtableUtils.invokeScript(this.session, this.validCondition, new Object[] { null, null, userDefined, haccKey, price, Boolean.valueOf(fallback) });
			if (result instanceof Boolean) {
				fallback = ((Boolean) result).booleanValue();
			} else if (result instanceof String) {
				String text = (String) result;
				if ("true".equalsIgnoreCase(text)) fallback = true;
				if ("false".equalsIgnoreCase(text)) fallback = false;
			}
		}
		return fallback;
	}

	/**
	 * Same override rule as evaluateAccess, using the is-active condition with the given record
	 * and the fallback.
	 */
	public boolean evaluateActive(Object kofra, boolean fallback) {
		if (this.activeCondition != null) {
			Object result = HashtableUtils.invokeScript(this.session, this.activeCondition, new Object[] { kofra, Boolean.valueOf(fallback) });
			if (result instanceof Boolean) {
				fallback = ((Boolean) result).booleanValue();
			} else if (result instanceof String) {
				String text = (String) result;
				if ("true".equalsIgnoreCase(text)) fallback = true;
				if ("false".equalsIgnoreCase(text)) fallback = false;
			}
		}
		return fallback;
	}

	/**
	 * Same override rule as evaluateAccess, using the eval-required condition with the name and
	 * value.
	 */
	public boolean evaluateRequired(Object userDefinedName, Object userDefined, boolean fallback) {
		if (this.evalCondition != null) {
			Object result = HashtableUtils.invokeScript(this.session, this.evalCondition, new Object[] { userDefinedName, userDefined, Boolean.valueOf(fallback) });
			if (result instanceof Boolean) {
				fallback = ((Boolean) result).booleanValue();
			} else if (result instanceof String) {
				String text = (String) result;
				if ("true".equalsIgnoreCase(text)) fallback = true;
				if ("false".equalsIgnoreCase(text)) fallback = false;
			}
		}
		return fallback;
	}

	/**
	 * Looks the code up in amountsByKofra and converts the script result. A Double is returned as
	 * is, a Long is widened (7L gives 7.0), and anything else is parsed from its string form. A
	 * null result or unparsable text gives null. A Long code of 5 becomes "5" so it matches string
	 * keys.
	 */
	public Double getAmountKofra(Object kofrm, Hashtable positionData, Hashtable documentRecords) {
		if (kofrm == null) {
			return null;
		}
		if (kofrm instanceof Long) {
			kofrm = kofrm.toString();
		}
		// "0" and "000" mean no code; an unregistered code also returns null without running any
		// script.
		if (kofrm == null || "000".equals(kofrm) || "0".equals(kofrm) || !this.amountsByKofra.containsKey(kofrm)) {
			return null;
		}
		Object result = HashtableUtils.invokeScript(this.session, this.amountsByKofra.get(kofrm), new Object[] { positionData, documentRecords });
		if (result instanceof Double) {
			return (Double) result;
		} else if (result instanceof Long) {
			return Double.valueOf(((Long) result).doubleValue());
		} else if (result instanceof Object) {
			try {
				return Double.valueOf(result.toString());
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		return null;
	}

	/**
	 * Returns the string form of the script result registered in amountsByKofrgrlnr, or null for a
	 * null, zero or unregistered code.
	 */
	public String getTextValue(Object kofrgrlnr, Hashtable positionData, Hashtable documentRecords) {
		if (kofrgrlnr == null) {
			return null;
		}
		if (kofrgrlnr instanceof Long) {
			kofrgrlnr = kofrgrlnr.toString();
		}
		if (kofrgrlnr != null && !"000".equals(kofrgrlnr) && !"0".equals(kofrgrlnr) && this.amountsByKofrgrlnr.containsKey(kofrgrlnr)) {
			return HashtableUtils.asString(HashtableUtils.invokeScript(this.session, this.amountsByKofrgrlnr.get(kofrgrlnr), new Object[] { positionData, documentRecords }));
		}
		return null;
	}

	/**
	 * Defaults to true: a null, zero or unregistered code, or a script result that is not Boolean,
	 * all count as active, and only a Boolean result is ever cached.
	 */
	public boolean checkActive(Object value, String userDefined, Hashtable haccKeys) {
		if (value == null) {
			return true;
		}
		if (value instanceof Long) {
			value = value.toString();
		}
		if (value != null && !"000".equals(value) && !"0".equals(value) && this.requiredProcedures.containsKey(value)) {
			String[] bufferIndices = new String[] { userDefined, value.toString() };
			// A cached Boolean for this userDefined and code short-circuits the script.
			Object cachedValue = HashtableUtils.getNested(this.buffer, bufferIndices, (byte) 0);
			if (cachedValue instanceof Boolean) {
				return ((Boolean) cachedValue).booleanValue();
			}
			// The flag is raised before the script runs and read back afterwards; a script that
			// clears mpe_kobedBufferActive keeps its result out of the cache, so it is evaluated
			// again next time.
			HashtableUtils.setSessionValue(this.session, "mpe_kobedBufferActive", Boolean.TRUE);
			Object result = this.requiredProcedures.get(value);
			result = HashtableUtils.invokeScript(this.session, result, new Object[] { userDefined, haccKeys });
			if (result instanceof Boolean) {
				Object useBuffer = HashtableUtils.readSessionValue(this.session, "mpe_kobedBufferActive");
				if (useBuffer instanceof Boolean && ((Boolean) useBuffer).booleanValue()) {
					HashtableUtils.putNested(this.buffer, bufferIndices, result, (byte) 0);
				}
				return ((Boolean) result).booleanValue();
			}
		}
		return true;
	}

	/**
	 * Runs the script registered in validProcedures with no arguments; true unless it returns
	 * Boolean false or the string "false" in any case.
	 */
	public boolean isActive(Object kofra) {
		if (kofra == null) {
			return true;
		}
		if (kofra instanceof Long) {
			kofra = kofra.toString();
		}
		if (kofra != null && !"000".equals(kofra) && !"0".equals(kofra) && this.validProcedures.containsKey(kofra)) {
			Object result = HashtableUtils.invokeScript(this.session, this.validProcedures.get(kofra), new Object[] {});
			if (result instanceof Boolean) {
				return ((Boolean) result).booleanValue();
			} else if (result instanceof String) {
				String text = (String) result;
				if ("true".equalsIgnoreCase(text)) return true;
				if ("false".equalsIgnoreCase(text)) return false;
			}
		}
		return true;
	}
	
	/**
	 * Same code handling and result conversion as getAmountKofra, using amountsByKofrs.
	 */
	public Double getAmountKofrs(Object kofrs, Hashtable positionData, Hashtable documentRecords) {
		if (kofrs == null) {
			return null;
		}
		if (kofrs instanceof Long) {
			kofrs = kofrs.toString();
		}
		if (kofrs != null && !"000".equals(kofrs) && !"0".equals(kofrs) && this.amountsByKofrs.containsKey(kofrs)) {
			Object result = HashtableUtils.invokeScript(this.session, this.amountsByKofrs.get(kofrs), new Object[] { positionData, documentRecords });
			if (result instanceof Double) {
				return (Double) result;
			} else if (result instanceof Long) {
				return Double.valueOf(((Long) result).doubleValue());
			} else if (result instanceof Object) {
				try {
					return Double.valueOf(result.toString());
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return null;
	}

	/**
	 * Same code handling and result conversion as getAmountKofrs, using amountsByKofrm.
	 */
	public Double getAmountKofrm(Object kofrm, Hashtable positionData, Hashtable documentRecords) {
		if (kofrm == null) {
			return null;
		}
		if (kofrm instanceof Long) {
			kofrm = kofrm.toString();
		}
		if (kofrm != null && !"000".equals(kofrm) && !"0".equals(kofrm) && this.amountsByKofrm.containsKey(kofrm)) {
			Object result = HashtableUtils.invokeScript(this.session, this.amountsByKofrm.get(kofrm), new Object[] { positionData, documentRecords });
			if (result instanceof Double) {
				return (Double) result;
			} else if (result instanceof Long) {
				return Double.valueOf(((Long) result).doubleValue());
			} else if (result instanceof Object) {
				try {
					return Double.valueOf(result.toString());
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		return null;
	}

	/**
	 * validProcedures is null until loadRequest runs, so this needs loadRequest first.
	 */
	public Enumeration keys() {
		return this.validProcedures.keys();
	}

	/**
	 * A session value replaces a table field only if it is a Hashtable, and a condition field only
	 * if it is non-null; otherwise the field keeps what an earlier call set. Any table still null
	 * at the end becomes empty, so the lookup methods can call containsKey without null checks.
	 * Condition fields may stay null, and the evaluate methods then return their fallback.
	 */
	public void loadRequest(String requestId, String requestType, String requestReference) {
		Object referenced;
		this.requestId = requestId;
		this.requestType = requestType;
		this.requestReference = requestReference;
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_reqkobed");
		if (referenced instanceof Hashtable) {
			this.requiredProcedures = (Hashtable) referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_reqkobev");
		if (referenced instanceof Hashtable) {
			this.validProcedures = (Hashtable) referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_formkofra");
		if (referenced instanceof Hashtable) {
			this.amountsByKofra = (Hashtable) referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_formkofrm");
		if (referenced instanceof Hashtable) {
			this.amountsByKofrm = (Hashtable) referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_formkofrs");
		if (referenced instanceof Hashtable) {
			this.amountsByKofrs = (Hashtable) referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_formgrlnr");
		if (referenced instanceof Hashtable) {
			this.amountsByKofrgrlnr = (Hashtable) referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_cbCondAccessRequired");
		if (referenced != null) {
			this.accessCondition = referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_cbEvalRequired");
		if (referenced != null) {
			this.evalCondition = referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_cbCondValid");
		if (referenced != null) {
			this.validCondition = referenced;
		}
		referenced = HashtableUtils.readSessionValue(this.session, "mpe_cbCondIsActive");
		if (referenced != null) {
			this.activeCondition = referenced;
		}
		if (this.requiredProcedures == null) {
			this.requiredProcedures = new Hashtable();
		}
		if (this.validProcedures == null) {
			this.validProcedures = new Hashtable();
		}
		if (this.amountsByKofra == null) {
			this.amountsByKofra = new Hashtable();
		}
		if (this.amountsByKofrm == null) {
			this.amountsByKofrm = new Hashtable();
		}
		if (this.amountsByKofrs == null) {
			this.amountsByKofrs = new Hashtable();
		}
		if (this.amountsByKofrgrlnr == null) {
			this.amountsByKofrgrlnr = new Hashtable();
		}
	}

}
