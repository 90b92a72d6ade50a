package app.mel;

import app.codec2.Codec;
import app.error.ProtocolException;
import app.events3.ErrorLog;
import app.events3.EventOptions;
import app.manager.ManagerFactory;
import app.model3.NameTimestamp;
import app.synevel.MasterdataCBO;
import app.synevel.MasterdataPool;
import app.synevel.Synevel;
import app.synevel.StoredMelVariable;
import app.script.NumberFormatter;
import app.crypto.Cipher;
import app.store4.CachedRecordStore;
import app.store4.Database;
import app.store4.FileStore;
import app.store4.ListStore;
import app.util.DataUtils;
import app.util.LikePattern;
import app.util.NumberUtil;
import app.util.StringUtil;
import dradavex.DradaVex;
import dradavex.ResultOptions;
import remote.RemoteSession;
import services.ServiceLocator;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Gives MEL access to masterdata, containers and variables of the namespace of
 * a synevel.
 */
public class MelDataAccessManager {
    private final EventOptions objectCache;
    private final Codec securityContext;
    private final ManagerFactory environment;
    private final CachedRecordStore store;
    private final Synevel session;
    private final int muid;
    private final ErrorLog errorLog;
    private FileStore container;
    private VariableDataAccess localAccessor;
    private VariableDataAccess globalAccessor;
    private final Hashtable namespaces;
    private final String namespace;
    private final Hashtable cacheMap;
    private final boolean createMissing;

    /**
     * Creates the access manager for the given destination synevel.
     * 
     * @param env      reference to the environment
     * @param dest     destination synevel whose namespace is accessed
     * @param autoOpen whether missing stores are created
     */
    public MelDataAccessManager(ManagerFactory env, Synevel dest, boolean autoOpen) {
        this.objectCache = env.getConfig();
        // The configuration is initialised here before any sequence or date is taken from it.
        this.objectCache.initialize();
        this.cacheMap = new Hashtable();

        this.environment = env;
        this.errorLog = env.getErrorLog();
        ServiceLocator platform = env.getPlatform();
        this.store = platform.getRecordStore();
        this.securityContext = platform.getCompressionCodec();
        // The destination synevel is decoded once here, before its muid and short name are read.
        dest.decodeData(securityContext, false);
        this.muid = dest.getMuid();
        this.namespaces = new Hashtable();
        this.session = dest;
        this.namespace = dest.getShortName();
        this.createMissing = autoOpen;
    }

    /**
     * Method translates stored Masterdata entry to a Hashtable
     * 
     * @param dto MasterdataCBO
     * 
     * @return Hash table with translated values
     */
    private Hashtable entryToMap(MasterdataCBO dto) {
        if (dto == null) {
            return null;
        }

        Cipher key = this.environment.cipherFor(dto);

        // A missing key is reported as error 323 and yields null rather than an exception.
        if (key == null) {
            this.errorLog.handleException(new ProtocolException((short) 323, dto.toString(), null, (byte) 2, new Integer(muid), new Long(dto.getPoolId()), null));

            return null;
        }

        // The payload must be resolved before getPayload is read below.
        dto.resolvePayload(securityContext, key);

        Hashtable resultMap = new Hashtable();

        // Group and key are put unconditionally, so a null one throws NullPointerException from
        // Hashtable. Other fields are left out when null, so callers see them as absent keys.
        resultMap.put("group", dto.getPoolGroup());
        resultMap.put("key", dto.getKey());

        if (dto.getDescription() != null) {
            resultMap.put("description", dto.getDescription());
        }

        if (dto.getFilter1() != null) {
            resultMap.put("filter1", dto.getFilter1());
        }

        if (dto.getFilter2() != null) {
            resultMap.put("filter2", dto.getFilter2());
        }

        if (dto.getFilter3() != null) {
            resultMap.put("filter3", dto.getFilter3());
        }

        if (dto.getFilter4() != null) {
            resultMap.put("filter4", dto.getFilter4());
        }

        if (dto.getFilter5() != null) {
            resultMap.put("filter5", dto.getFilter5());
        }

        if (dto.getFilter6() != null) {
            resultMap.put("filter6", dto.getFilter6());
        }

        if (dto.getPayload() != null) {
            resultMap.put("data", dto.getPayload());
        }

        return resultMap;
    }

    /**
     * Adds a numeric filter of the given type to the container table
     * 
     * @param cnt    the filter count
     * @param column the column name
     * @param mode   the comparison mode
     * @param filter the value to compare against
     * @param table  the target hashtable
     */
    private void putNumericFilter(int cnt, String column, int mode, int filter, Hashtable table) {
        table.put(Integer.toString(cnt), buildNumericFilter(column, filter, mode));
    }

    /**
     * adds a string filter of the given type to the container table
     * 
     * @param cnt    the filter count
     * @param column the column name
     * @param mode   the comparison mode
     * @param filter the key to search
     * @param table  the target hashtable
     */
    private void putStringFilter(int cnt, String column, int mode, String filter, Hashtable table) {
        table.put(Integer.toString(cnt), buildStringFilter(column, filter, mode));
    }

    /**
     * Translates the results to the given resultType
     * 
     * @param results    the container hashtable
     * @param resultType the requested result type, -1 for all fields
     * 
     * @return the result translated to the given query type
     */
    private Hashtable extractResults(Hashtable results, int resultType) {
        // Fetch-all results, null and empty tables are returned unchanged. Otherwise each key maps
        // to the one requested field, or to null where the entry lacks it.
        if (resultType == -1 || results == null || results.size() <= 0) {
            return results;
        }

        Hashtable list = new Hashtable();

        Enumeration e = results.keys();

        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Hashtable entry = (Hashtable) results.get(key);

            switch (resultType) {
            case 1:
            case 2:
            case 3:
                list.put(key, entry.get("filter" + resultType));

                break;

            default:
                list.put(key, entry.get("description"));
            }
        }

        return list;
    }

    /**
     * Method allows access to the masterdata providing the explicit search
     * parameters
     * 
     * @param pid         POOLID of the masterdata to be accessed
     * @param group       the group to access
     * @param filter      the searched description
     * @param filter1     string filter 1
     * @param filter2     string filter 2
     * @param filter3     string filter 3
     * @param page        the offset of the first fetched record
     * @param pageSize    the maximum number of fetched records
     * @param resultType  defines result's associated value
     * @param orderBy     the ordering of the fetched records, negative for descending
     * @param filter1Mode processing of string filter 1 comparison
     * @param filter2Mode processing of string filter 2 comparison
     * @param filter3Mode processing of string filter 3 comparison
     * @param filter4     numeric filter 4
     * @param filter5     numeric filter 5
     * @param filter6     numeric filter 6
     * @param filter4Mode comparison mode of filter 4, 0 for none
     * @param filter5Mode comparison mode of filter 5, 0 for none
     * @param filter6Mode comparison mode of filter 6, 0 for none
     * @return the fetched elements as dictated by the parameters
     */
    public Hashtable selectEntries(long pid, String group, String filter, String filter1, String filter2, String filter3, int page, int pageSize, int resultType, int orderBy, int filter1Mode, int filter2Mode, int filter3Mode, int filter4, int filter5, int filter6,
            int filter4Mode, int filter5Mode, int filter6Mode) {

        Hashtable conditions = new Hashtable();
        Hashtable ands = null;

        Hashtable pagingMap = new Hashtable();

        // A result type of -1 fetches all fields, 1 to 3 fetch filter1 to filter3, and any other
        // value fetches the description.
        if (resultType == -1) {
            pagingMap.put("result", "all");
        }
        else {
            switch (resultType) {
            case 1:
            case 2:
            case 3:
                pagingMap.put("result", "filter" + resultType);
                break;

            default:
                pagingMap.put("result", "description");
            }
        }

        boolean orderIsSet = false;

        Hashtable orderByHash = new Hashtable();

        String orderDirection;

        // Codes 1 to 8 order by key, description, filter1 to filter3 and filter4 to filter6. The
        // sign gives the direction. Example: -4 orders by filter2 descending. A code of 0 or above
        // 8 adds no ordering, and so does Integer.MIN_VALUE, whose absolute value stays negative.
        int ord = Math.abs(orderBy);

        if (orderBy < 0) {
            orderDirection = "D";
        }
        else {
            orderDirection = "A";
        }

        switch (ord) {
        case 2:
            orderByHash.put("description", orderDirection);
            orderIsSet = true;

            break;

        case 3:
            orderByHash.put("filter1", orderDirection);
            orderIsSet = true;

            break;

        case 4:
            orderByHash.put("filter2", orderDirection);
            orderIsSet = true;

            break;

        case 5:
            orderByHash.put("filter3", orderDirection);
            orderIsSet = true;

            break;
        case 6:
            orderByHash.put("filter4", orderDirection);
            orderIsSet = true;

            break;
        case 7:
            orderByHash.put("filter5", orderDirection);
            orderIsSet = true;

            break;
        case 8:
            orderByHash.put("filter6", orderDirection);
            orderIsSet = true;

            break;
        case 1:
            orderByHash.put("key", orderDirection);
            orderIsSet = true;

            break;
        }

        if (orderIsSet) {
            Hashtable orderContainer = new Hashtable();

            orderContainer.put("0", orderByHash);
            pagingMap.put("order", orderContainer);
        }

        pagingMap.put("limit", new Long(pageSize));
        // The page is passed unchanged as a record offset, not multiplied by the page size.
        pagingMap.put("offset", new Long(page));

        ands = new Hashtable();

        int cnt = 0;

        // Condition keys are numbered consecutively from "0", in the order description, filter1 to
        // filter6, over the filters actually set. Example: a description and a filter2 yield keys
        // "0" and "1".
        if (filter != null) {
            // The description is always matched as a case-insensitive substring (mode 1), whatever
            // modes the other filters use.
            putStringFilter(cnt++, "description", 1, filter, ands);
        }

        if (filter1 != null) {
            putStringFilter(cnt++, "filter1", filter1Mode, filter1, ands);
        }

        if (filter2 != null) {
            putStringFilter(cnt++, "filter2", filter2Mode, filter2, ands);
        }

        if (filter3 != null) {
            putStringFilter(cnt++, "filter3", filter3Mode, filter3, ands);
        }

        // Numeric filters are switched on by a non-zero mode, not by their value, so a value of 0
        // is a valid filter. A mode outside 1 to 5 makes buildNumericFilter throw.
        if (filter4Mode != 0) {
            putNumericFilter(cnt++, "filter4", filter4Mode, filter4, ands);
        }

        if (filter5Mode != 0) {
            putNumericFilter(cnt++, "filter5", filter5Mode, filter5, ands);
        }

        if (filter6Mode != 0) {
            putNumericFilter(cnt++, "filter6", filter6Mode, filter6, ands);
        }

        // With no filters set, the conditions stay empty and the query matches the whole group.
        if (ands.isEmpty() == false) {
            conditions.put("and", ands);
        }

        Hashtable results = (Hashtable) executeQuery(pid, group, conditions, pagingMap);

        return extractResults(results, resultType);
    }

    /**
     * Method returns objects based on the query defined by the given tables.
     * 
     * The conditions may hold an "and" table whose integer keys map to
     * conditions, each with the fields "col" (the column), "op" (the operator) and
     * "val" (the value compared against).
     * 
     * The result options hold the result format ("result"), the ordering
     * ("order"), whose values are "A" for ascending and "D" for descending, and
     * the fields "limit" and "offset".
     * 
     * If all fields are fetched, every returned entry is translated into a
     * Hashtable.
     * 
     * @param pid     the target pid
     * @param group   the target group
     * @param params  the query parameters
     * @param results the result options
     * 
     * @return the query results
     */
    public Object executeQuery(long pid, String group, Hashtable params, Hashtable results) {
        try {
            Database store = this.store.getSequences();

            // Without a database the query yields an empty table. Callers asking for a count
            // therefore get 0, because the result is not a Long.
            if (store == null) {
                return new Hashtable();
            }

            DradaVex filter = new DradaVex(params);
            ResultOptions order = new ResultOptions(results);
            Object result = store.query(pid, group, filter, order);

            // Only the fetch-all result holds MasterdataCBO values. Every other result format is
            // returned as delivered by the database.
            if (order.isFetchAll()) {
                Hashtable values = (Hashtable) result;
                Hashtable transform = new Hashtable();

                Enumeration e = values.keys();

                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    MasterdataCBO dto = (MasterdataCBO) values.get(key);

                    transform.put(key, entryToMap(dto));
                }

                return transform;
            }

            return result;
        }
        catch (Exception e) {
            // Any failure, including a cast of an unexpected result, is reported as error 322 with
            // pid and group.
            throw new ProtocolException((short) 322, pid + "/" + group, e, (byte) 3, new Integer(muid));
        }
    }

    /**
     * Method returns the stored object without specifying the type of
     * variable expected. This should be done by the caller.
     * 
     * @param name the stored object name
     * 
     * @return the stored object
     */
    public Object getContainerValue(String name) {
        try {
            FileStore store = getContainer();

            // A missing container or variable yields null, not an exception.
            if (store == null) {
                return null;
            }

            StoredMelVariable mo = store.open(name);

            if (mo == null) {
                return null;
            }

            // The variable must be decrypted before its value is read with the key decoded for it.
            mo.decrypt(securityContext);

            return mo.readValue(environment.cipherFor(mo));
        }
        catch (Exception e) {
            throw new ProtocolException((short) 312, name, e, (byte) 2, new Integer(muid));
        }
    }

    /**
     * Hands the given binary data for the given POOLID of this namespace to the
     * environment.
     * 
     * @param pid        the target pool
     * @param binaryData the binary data to have data from
     */
    public void setBinaryData(long pid, byte[] binaryData) {
        this.environment.startSession(namespace, pid * 1000, binaryData, muid);
    }

    /**
     * Updates the entry with the values provided
     * 
     * @param pid                the POOLID of the entry
     * @param master             the new masterdata value
     * @param generateHistoryLog whether the previous history record is merged
     * @param disableAutoGroup   passed to the history record
     * @param disableAutoClear   passed to the history record
     */
    public void updateEntry(long pid, Hashtable master, boolean generateHistoryLog, boolean disableAutoGroup, boolean disableAutoClear) {

        String key = null;
        String group = null;

        String filter1 = null;
        String filter2 = null;
        String filter3 = null;
        String description = null;

        Long filter4 = null;
        Long filter5 = null;
        Long filter6 = null;

        Object dat;
        MasterdataCBO x;
        MasterdataCBO bf = null;
        MasterdataCBO cbf = null;
        MasterdataPool data = null;
        MasterdataPool odt;
        Cipher keys = null;

        Database store = this.store.getSequences();

        // This exception is thrown outside the try block, so it is not wrapped into error 340 like
        // the ones below.
        if (store == null) {
            throw new IllegalStateException();
        }

        try {
            key = NumberFormatter.toTextOrNull(master.get("key"));

            if (StringUtil.isBlank(key)) {
                throw new IllegalStateException("Missing key");
            }

            x = store.getMasterdata(pid, key);

            if (x == null) {
                throw new IllegalStateException("Missing entry");
            }

            keys = environment.cipherFor(x);

            // The missing key is reported as error 323 before the update is aborted.
            if (keys == null) {
                errorLog.handleException(new ProtocolException((short) 323, x.toString(), null, (byte) 2, new Integer(muid), new Long(x.getPoolId()), null));
                throw new IllegalStateException("Missing password");
            }

            // The stored payload must be resolved before the comparisons below read its fields and
            // payload.
            x.resolvePayload(securityContext, keys);
            group = NumberFormatter.toTextOrNull(master.get("group"));
            description = NumberFormatter.toTextOrNull(master.get("description"));
            filter1 = NumberFormatter.toTextOrNull(master.get("filter1"));
            filter2 = NumberFormatter.toTextOrNull(master.get("filter2"));
            filter3 = NumberFormatter.toTextOrNull(master.get("filter3"));
            filter4 = NumberFormatter.toLongObject(master.get("filter4"));
            filter5 = NumberFormatter.toLongObject(master.get("filter5"));
            filter6 = NumberFormatter.toLongObject(master.get("filter6"));
            dat = master.get("data");

            // Without a history log, odt stays null, so bf and cbf are empty records. The change
            // then holds only the fields that differ from the stored entry.
            if (generateHistoryLog == true) {
                odt = this.store.getIndexes().getLatest(pid, key);
            }
            else {
                odt = null;
            }

            if (odt != null) {
                odt.deserialize(securityContext, keys, true);
            }

            bf = (odt != null) ? odt.getSecondaryRecord() : new MasterdataCBO(pid, key);

            cbf = (odt != null) ? odt.getPrimaryRecord() : new MasterdataCBO(pid, key);

            // unchanged values keep the change recorded by the previous history record
            String changedGroup = StringUtil.equalsNullSafe(group, x.getPoolGroup()) ? bf.getPoolGroup() : group;

            String changedDescription = StringUtil.equalsNullSafe(description, x.getDescription()) ? bf.getDescription() : description;

            String changedFilter1 = StringUtil.equalsNullSafe(filter1, x.getFilter1()) ? bf.getFilter1() : filter1;

            String changedFilter2 = StringUtil.equalsNullSafe(filter2, x.getFilter2()) ? bf.getFilter2() : filter2;

            String changedFilter3 = StringUtil.equalsNullSafe(filter3, x.getFilter3()) ? bf.getFilter3() : filter3;
            Long changedFilter4 = NumberUtil.equalsLong(filter4, x.getFilter4()) ? bf.getFilter4() : filter4;
            Long changedFilter5 = NumberUtil.equalsLong(filter5, x.getFilter5()) ? bf.getFilter5() : filter5;
            Long changedFilter6 = NumberUtil.equalsLong(filter6, x.getFilter6()) ? bf.getFilter6() : filter6;

            // The payload change is merged from the stored payload, the new data and, when a
            // history record exists, its earlier change.
            Object payload = DataUtils.mergeValue(x.getPayload(), dat, (odt != null) ? bf.getPayload() : null);

            MasterdataCBO dataUpdated = new MasterdataCBO(pid, key);

            dataUpdated.assignFields(changedGroup, changedFilter1, changedFilter2, changedFilter3, changedFilter4, changedFilter5, changedFilter6, changedDescription, payload, securityContext, keys);
            // Each previous value is the one the earlier history record already holds. Failing
            // that, it is the stored value, but only if the field carries a change. Example: a
            // description that changes from "A" to "B" with no earlier history gives previous "A"
            // and changed "B". An untouched field gives null in both records.
            String previousGroup = (bf.getPoolGroup() != null) ? bf.getPoolGroup() : (changedGroup != null ? x.getPoolGroup() : null);

            String previousDescription = (bf.getDescription() != null) ? bf.getDescription() : (changedDescription != null ? x.getDescription() : null);

            String previousFilter1 = (bf.getFilter1() != null) ? bf.getFilter1() : (changedFilter1 != null ? x.getFilter1() : null);

            String previousFilter2 = (bf.getFilter2() != null) ? bf.getFilter2() : (changedFilter2 != null ? x.getFilter2() : null);

            String previousFilter3 = (bf.getFilter3() != null) ? bf.getFilter3() : (changedFilter3 != null ? x.getFilter3() : null);
            Long previousFilter4 = (bf.getFilter4() != null) ? bf.getFilter4() : (changedFilter4 != null ? x.getFilter4() : null);
            Long previousFilter5 = (bf.getFilter5() != null) ? bf.getFilter5() : (changedFilter5 != null ? x.getFilter5() : null);
            Long previousFilter6 = (bf.getFilter6() != null) ? bf.getFilter6() : (changedFilter6 != null ? x.getFilter6() : null);

            Object previousData = DataUtils.mergeValue(dat, x.getPayload(), (odt != null) ? cbf.getPayload() : null);

            MasterdataCBO x2 = new MasterdataCBO(pid, key);

            x2.assignFields(previousGroup, previousFilter1, previousFilter2, previousFilter3, previousFilter4, previousFilter5, previousFilter6, previousDescription, previousData, securityContext, keys);

            long otime = this.objectCache.nextSequence();

            // the new history record needs a timestamp distinct from the previous one
            if (odt != null && odt.getTimestamp() == otime) {
                // Only one retry is made. If the sequence still returns the old timestamp, the new
                // record is stored with it, and both records then carry the same pid, key and
                // timestamp that the removal of the old record below is keyed by.
                Thread.sleep(10);
                otime = this.objectCache.nextSequence();
            }

            int owner = this.session.getMuid();

            data = new MasterdataPool(pid, key, otime, x2, dataUpdated, owner, disableAutoGroup, disableAutoClear);
            data.serialize(securityContext, keys);
            // The merged record is added before the old one is removed, so a failure in between
            // leaves both records rather than none.
            this.store.getIndexes().insert(data);

            if (odt != null) {
                this.store.getIndexes().delete(pid, key, odt.getTimestamp());
            }

            // The stored entry receives the values exactly as passed, not the merged ones. The
            // merged values go only into the history record.
            x.assignFields(group, filter1, filter2, filter3, filter4, filter5, filter6, description, dat, securityContext, keys);
            store.insertMasterdata(x);
        }
        catch (Exception e) {
            // The key and group are read again from the input map, because the local variables may
            // not be set yet when the failure happens.
            String message = "UpdateMasterdata failure for entry with key=" + NumberFormatter.toTextOrNull(master.get("key")) + ", poolId=" + pid + ", group=" + NumberFormatter.toTextOrNull(master.get("group"));

            throw new ProtocolException((short) 340, message, e, (byte) 2, new Integer(muid));
        }
    }

    /**
     * Clears the caches of the local, global and namespace accessors.
     */
    public void flush() {
        // Only caches are cleared; nothing is written or closed.
        if (this.localAccessor != null) {
            localAccessor.clearCache();
        }

        if (globalAccessor != null) {
            globalAccessor.clearCache();
        }

        Enumeration e = namespaces.elements();

        while (e.hasMoreElements()) {
            VariableDataAccess ds = (VariableDataAccess) e.nextElement();

            ds.clearCache();
        }
    }

    /**
     * Closes the variable accessors and the container.
     */
    public void close() {
        // Order is global accessor, local accessor, container flush, then namespace accessors. The
        // first failure throws at once: the failing reference is kept, and the later steps do not
        // run.
        if (globalAccessor != null) {
            try {
                globalAccessor.close();
            }
            catch (Exception e) {
                throw new ProtocolException((short) 337, this, e, (byte) 3, new Integer(muid));
            }

            globalAccessor = null;
        }

        if (localAccessor != null) {
            try {
                localAccessor.close();
            }
            catch (Exception e) {
                throw new ProtocolException((short) 337, this, e, (byte) 3, new Integer(muid));
            }

            localAccessor = null;
        }

        if (this.container != null) {
            try {
                this.container.flush();
            }
            catch (Exception e) {
                throw new ProtocolException((short) 315, this, e, (byte) 3, new Integer(muid));
            }

            this.container = null;
        }

        // Namespace accessors are closed but, unlike the others, not set to null; the table is
        // cleared only after all of them closed without error.
        if (namespaces != null) {
            Enumeration spaces = namespaces.elements();

            while (spaces.hasMoreElements()) {
                VariableDataAccess ds = (VariableDataAccess) spaces.nextElement();

                try {
                    ds.close();
                }
                catch (Exception e) {
                    throw new ProtocolException((short) 337, this, e, (byte) 3, new Integer(muid));
                }
            }

            namespaces.clear();
        }
    }

    /**
     * Commits the global and the local variable accessors.
     */
    public void commit() {
        // Only the global and the local accessors are committed; accessors of other namespaces are
        // not.
        if (globalAccessor != null) {
            try {
                globalAccessor.commit();
            }
            catch (Exception e) {
                throw new ProtocolException((short) 338, this, e, (byte) 3, new Integer(muid));
            }
        }

        if (localAccessor != null) {
            try {
                localAccessor.commit();
            }
            catch (Exception e) {
                throw new ProtocolException((short) 338, this, e, (byte) 3, new Integer(muid));
            }
        }
    }

    /**
     * Method returns the number of master data objects matching the criteria
     * 
     * @param pid       the POOLID we access
     * @param group     the GROUP to access
     * @param filter    the pattern to search description
     * @param filter1   the filter1 match pattern
     * @param filter2   the filter2 match pattern
     * @param filter3   the filter3 match pattern
     * @param likeType1 the filter1 match mode
     * @param likeType2 the filter2 match mode
     * @param likeType3 the filter3 match mode
     * @return the number of matching elements
     */
    public long count(long pid, String group, String filter, String filter1, String filter2, String filter3, int likeType1, int likeType2, int likeType3) {
        // Zero modes switch off the numeric filters 4 to 6.
        return countWithFilters(pid, group, filter, filter1, filter2, filter3, likeType1, likeType2, likeType3, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Same filter rules as selectEntries, but the query asks for the "count" result, with no
     * ordering or paging.
     */
    public long countWithFilters(long pid, String group, String filter, String filter1, String filter2, String filter3, int likeType1, int likeType2, int likeType3, int filter4, int filter5, int filter6, int likeType4, int likeType5, int likeType6) {
        int cnt = 0;
        Hashtable searchMap = new Hashtable();
        Hashtable orderByHash = new Hashtable();

        orderByHash.put("result", "count");

        Hashtable pars = new Hashtable();

        if (filter != null) {
            putStringFilter(cnt++, "description", 1, filter, pars);
        }

        if (filter1 != null) {
            putStringFilter(cnt++, "filter1", likeType1, filter1, pars);
        }

        if (filter2 != null) {
            putStringFilter(cnt++, "filter2", likeType2, filter2, pars);
        }

        if (filter3 != null) {
            putStringFilter(cnt++, "filter3", likeType3, filter3, pars);
        }

        if (likeType4 != 0) {
            putNumericFilter(cnt++, "filter4", likeType4, filter4, pars);
        }

        if (likeType5 != 0) {
            putNumericFilter(cnt++, "filter5", likeType5, filter5, pars);
        }

        if (likeType6 != 0) {
            putNumericFilter(cnt++, "filter6", likeType6, filter6, pars);
        }

        if (pars.isEmpty() == false) {
            searchMap.put("and", pars);
        }

        Object count = executeQuery(pid, group, searchMap, orderByHash);

        // Anything other than a Long, including the empty table returned without a database,
        // counts as 0.
        if (count != null && count instanceof Long) {
            return ((Long) count).longValue();
        }

        return 0l;
    }

    /**
     * Returns the current version of the masterdata repository
     * 
     * @return the repository's version
     */
    public int getVersion() {
        try {
            return this.store.count();
        }
        catch (Exception e) {
            throw new ProtocolException((short) 314, store, e, (byte) 3, new Integer(muid));
        }
    }

    /**
     * Method returns the size of the current repository where masterdata
     * information is stored
     * 
     * @return the current masterdata container size
     */
    public int getSize() {
        try {
            return this.store.size();
        }
        catch (Exception e) {
            throw new ProtocolException((short) 246, store, e, (byte) 3, new Integer(muid));
        }
    }

    /**
     * The following method stores the object 'value' under the given name. If the
     * object is passed as NULL the object is removed from the container
     * 
     * @param name   the storage name
     * @param value  the object to be stored
     * @param secure is it encrypted
     */
    public void setContainer(String name, Object value, short secure) {
        try {
            FileStore store = getContainer();
            byte type = this.session.getTypeId();
            // A fresh nonce is generated for every call and passed both to the key derivation and
            // to the stored variable.
            byte[] nonce = this.environment.generateNonce();
            Cipher key = this.environment.decodeWithKey(this.session, nonce);

            // A null value deletes the variable. An existing one is logged as error 316 before the
            // delete.
            if (value != null) {
                StoredMelVariable mo = new StoredMelVariable(muid, name, value, securityContext, key, secure, type, nonce, this.objectCache.nextDate());
                store.save(mo);
            }
            else {
                StoredMelVariable mo = store.open(name);

                if (mo != null) {
                    this.errorLog.handleException(new ProtocolException((short) 316, "Deleted container: " + mo, (byte) 1, new Integer(this.muid)));
                }

                store.delete(name);
            }
        }
        catch (Exception e) {
            throw new ProtocolException((short) 311, name + "/" + value, e, (byte) 2, new Integer(muid));
        }
    }

    /**
     * Builds the numeric filter of the given type
     * 
     * @param name   the column name
     * @param value  the filter
     * @param filter the filter type
     * 
     * @return the hashtable with the filter objects
     */
    public Hashtable buildNumericFilter(String name, int value, int filter) {
        Hashtable filt = new Hashtable();

        filt.put("col", name);
        filt.put("val", Integer.toString(value));

        // Only modes 1 to 5 are accepted. The value is passed as its decimal text.
        switch (filter) {
        case 1:
            filt.put("op", "eq");

            break;

        case 2:
            filt.put("op", "gt");

            break;

        case 3:
            filt.put("op", "ge");

            break;

        case 4:
            filt.put("op", "lt");

            break;

        case 5:
            filt.put("op", "le");

            break;

        default:
            throw new IllegalArgumentException("Illegal mode " + filter + " passed for filtering column " + name);
        }

        return filt;
    }

    /**
     * Builds the string filter of the given type
     * 
     * @param name   the column name
     * @param value  the filter
     * @param filter the filter type
     * 
     * @return the hashtable with the filter objects
     */
    public Hashtable buildStringFilter(String name, String value, int filter) {
        Hashtable filt = new Hashtable();

        filt.put("col", name);

        // Mode 1 is a case-insensitive contains match, with the value escaped and wrapped in "%".
        // Mode 2 is a prefix match on the escaped value. Any other mode compares the raw value for
        // equality.
        switch (filter) {
        case 1:
            filt.put("op", "like_ic");
            filt.put("val", "%" + LikePattern.escapeLike(value) + "%");

            break;

        case 2:
            filt.put("op", "startswith");
            filt.put("val", LikePattern.escapeLike(value));

            break;

        default:
            filt.put("op", "eq");
            filt.put("val", value);
        }

        return filt;
    }

    /**
     * Returns the container of this namespace, creating it if allowed
     * 
     * @return the container of the namespace
     */
    protected FileStore getContainer() {
        try {
            // The container is looked up only while still unset; once found or created it is
            // reused until close.
            if (container == null) {
                container = store.getFile(namespace);
            }

            // The container stays null when it is missing and creation is disabled, so callers
            // must handle a null result.
            if (container == null && this.createMissing == true) {
                container = this.store.openFile(namespace);
            }

            return container;
        }
        catch (Exception e) {
            throw new ProtocolException((short) 310, namespace, e, (byte) 3, new Integer(muid));
        }
    }

    /**
     * Method returns the muid of the destination synevel
     * 
     * @return the muid for that instance
     */
    public int getMuid() {
        return muid;
    }

    /**
     * Method is used to access the value of a stored variable.
     * 
     * @param muid the id the variable belongs to
     * @param name name of the variable to look for
     * 
     * @return the object corresponding to the value of the given variable
     */
    public Object getVariable(long muid, String name) {
        RemoteSession history = this.store.getOptions();

        // Without an options store the variable reads as null.
        if (history == null) {
            return null;
        }

        try {
            return history.readValue(muid, name);
        }
        catch (Exception e) {
            throw new ProtocolException((short) 328, muid + "/" + name, e, (byte) 2, new Integer(this.muid));
        }
    }

    /**
     * Method returns the default namespace of the symbol table for the synevel
     * 
     * @return reference to the default namespace for the synevel in use
     */
    public VariableDataAccess getGlobalAccessor() {
        try {
            if (globalAccessor == null) {
                ListStore tree = store.getTree(namespace);

                // With creation disabled, a missing tree leaves the accessor built over null.
                if (tree == null && this.createMissing == true) {
                    tree = this.store.openTree(namespace);
                }

                globalAccessor = new VariableDataAccess(tree, this.objectCache, this.securityContext, (byte) 2);
            }

            return globalAccessor;
        }
        catch (Exception e) {
            throw new ProtocolException((short) 330, namespace, e, (byte) 3, new Integer(muid));
        }
    }

    /**
     * Method returns the namespace of the symbol table matching the namespace
     * defined by the given parameter
     * 
     * @param space the namespace name
     * 
     * @return reference to the given namespace
     */
    public VariableDataAccess getNamespaceAccessor(String space) {
        try {
            if (space == null) {
                throw new IllegalArgumentException("Wrong namespace specified - null");
            }

            VariableDataAccess access = null;

            if (namespaces.containsKey(space)) {
                access = (VariableDataAccess) namespaces.get(space);
            }
            else {
                // The synevel's own namespace always resolves to the global accessor and is never
                // put into the namespace table. This keeps a single accessor for that tree.
                if (StringUtil.equalsNullSafe(space, namespace)) {
                    return getGlobalAccessor();
                }

                ListStore tree = this.store.getTree(space);

                if (tree == null && this.createMissing == true) {
                    tree = this.store.openTree(space);
                }

                // If the tree is missing and may not be created, an accessor over a null tree is
                // still built and cached for this namespace.
                access = new VariableDataAccess(tree, this.objectCache, this.securityContext, (byte) 2);
                namespaces.put(space, access);
            }

            return access;
        }
        catch (Exception e) {
            throw new ProtocolException((short) 330, namespace, e, (byte) 3, new Integer(muid));
        }
    }

    /**
     * Method returns the namespace of the symbol table that corresponds to the
     * muid of this instance
     * 
     * @return reference to the local namespace for the synevel in use
     */
    public VariableDataAccess getLocalAccessor() {
        try {
            if (localAccessor == null) {
                ListStore tree = this.store.getTreeEntry(muid);

                // The local tree is looked up by muid rather than by name; type 1 marks it as
                // local, against type 2 for namespaces.
                if (tree == null && this.createMissing == true) {
                    tree = this.store.getTreeById(muid);
                }

                localAccessor = new VariableDataAccess(tree, this.objectCache, this.securityContext, (byte) 1);
            }

            return localAccessor;
        }
        catch (Exception e) {
            throw new ProtocolException((short) 331, muid, e, (byte) 3);
        }
    }

    /**
     * Method fetches the requested masterdata entry provided the key and pid
     * 
     * @param pid   the POOLID of the entry
     * @param key   the key of the entry
     * 
     * @return the entry that corresponds to the selected key
     */
    public Hashtable getEntryMap(long pid, String key) {
        Database store = this.store.getSequences();

        if (store == null) {
            return null;
        }

        try {
            return entryToMap(store.getMasterdata(pid, key));
        }
        catch (Exception e) {
            throw new ProtocolException((short) 320, pid + "/" + key, e, (byte) 2, new Integer(muid));
        }
    }

    /**
     * Returns a text representation of the access manager
     * 
     * @return the text representation of the access manager
     */
    @Override
    public String toString() {
        return "MELDataAccessManager=[" + "_globalVariableDataaccess=" + globalAccessor + ", " + "_localVariableDataaccess=" + localAccessor + ", " + "_muid=" + muid + ", " + "_namespace=" + namespace + "]";
    }

    public Hashtable getCacheMap() {
        return this.cacheMap;
    }

    public boolean hasVariable(long pid, String variable) {
        RemoteSession history = this.store.getOptions();

        if (history == null) {
            return false;
        }

        try {
            long id = history.findId(pid, variable);

            return (id != 0L) ? true : (history.readValue(pid, "$" + variable) != null ? true : false);
        }
        catch (Exception e) {
            throw new ProtocolException((short) 327, pid + "/" + variable, e, (byte) 2, new Integer(this.muid));
        }
    }

    public boolean isAvailable() {
        return environment.isSessionFor(this.namespace) && environment.getSessionTimeRemaining() > 0;
    }

    /**
     * The following method lists the container keys starting with the given
     * prefix
     * 
     * @param prefix the key prefix to look for
     */
    public final Hashtable findKeysWithPrefix(String prefix) {
        try {
            FileStore file = getContainer();

            if (file == null) {
                return null;
            }

            String[] keys = file.list(prefix);
            final int len = keys.length;
            Hashtable result = new Hashtable();

            for (int i = 0; i < len; i++) {
                String k = keys[i];

                // The container listing is filtered again, so only keys that begin with the prefix
                // are kept.
                if (keys[i].indexOf(prefix) == 0) {
                    result.put(k, k);
                }
            }

            return result;
        }
        catch (Exception e) {
            throw new ProtocolException((short) 313, prefix, e, (byte) 3, new Integer(muid));
        }
    }

    public Hashtable listVariableNames(long pid, boolean all) {
        RemoteSession history = this.store.getOptions();

        // Without an options store the result is null, not an empty table.
        if (history == null) {
            return null;
        }

        try {
            Hashtable list = new Hashtable();
            NameTimestamp[] versions = history.fetchAttachments(pid);

            if (versions != null) {
                for (int cc = versions.length - 1; cc >= 0; cc--) {
                    NameTimestamp nt = versions[cc];
                    String key = nt.getName();

                    // Names beginning with "$" are skipped; hasVariable reads such companion
                    // entries as "$" followed by the variable name.
                    if (key.startsWith("$") == true) {
                        continue;
                    }

                    // Unless all names are requested, entries with a timestamp of 0 or below are
                    // left out.
                    if (all == false && nt.getTimestamp() <= 0) {
                        continue;
                    }

                    list.put(key, key);
                }
            }

            return list;
        }
        catch (Exception e) {
            throw new ProtocolException((short) 329, pid + "", e, (byte) 2, new Integer(this.muid));
        }
    }

    // Selection without the numeric filters 4 to 6
    public Hashtable selectEntriesSimple(long pid, String group, String filter, String filter1, String filter2, String filter3, int page, int pageSize, int resultType, int orderBy, int filter1Mode, int filter2Mode, int filter3Mode) {
        return selectEntries(pid, group, filter, filter1, filter2, filter3, page, pageSize, resultType, orderBy, filter1Mode, filter2Mode, filter3Mode, 0, 0, 0, 0, 0, 0);
    }
}
