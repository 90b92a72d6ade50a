/*
 * Runs one LDAP search described by a JSON config and reports the outcome as an event. When the
 * base class calls onServiceBound, a worker thread reads the config and connects over a plain, SSL
 * or StartTLS-upgraded socket. It then binds, searches the subtree under baseDN, disconnects and
 * hands result to sendEvent. result is shared state: connect sets a success object, search
 * replaces it with entries or an error, and exceptions in the worker replace it with an error, so
 * the last writer decides what is sent. Every outcome carries its fields as a JSON string under
 * extEventData.
 */
package com.zenlaro.client.android.services;

import android.util.Log;

import app.util.StringUtil;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;

import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LdapService extends ExternalServiceBase {
    private final String logTag = getClass().getSimpleName();
    private final String portKey = "port";
    private final String hostKey = "host";
    private final String bindDnKey = "bindDN";
    private final String searchFilterKey = "searchFilter";
    private final String sizeLimitKey = "searchRequestSizeLimit";
    private final String timeLimitKey = "searchRequestTimeLimitSeconds";
    private final String baseDnKey = "baseDN";
    private final String useSslKey = "useSSL";
    private final String useStartTlsKey = "useStartTLS";
    private final String bindPasswordKey = "bindPassword";
    private final String connectionTimeoutKey = "connectionTimeoutMillis";
    /**
     * Used only when the config lacks connectionTimeoutMillis.
     */
    private final int defaultTimeoutMillis = 10 * 1000;
    private int port;
    private String host;
    private String bindDN;
    private String baseDN = "";
    private String bindPassword = "";
    private String searchFilter = "";
    private int sizeLimit;
    private int timeLimitSeconds;
    private boolean useSsl = false;
    private boolean useStartTls = false;
    private LDAPConnection ldapConnection;
    private int connectionTimeoutMillis;
    private Thread workerThread;
    private JSONObject result = new JSONObject();

    /**
     * extEventData is stored as a string rather than a nested object, so a receiver has to parse
     * it a second time. errorCode is either an LDAP result code value or -1.
     */
    private JSONObject buildErrorObject(String msg, int errorCode) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject extEventData = new JSONObject();
        extEventData.put("status", "fail");
        extEventData.put("errorMessage", msg);
        extEventData.put("errorCode", errorCode);
        response.put("extEventData", extEventData.toString());
        return response;
    }

    /**
     * Missing keys give 0, an empty string or false. optString never returns null, so bindDN and
     * bindPassword are non-null after this runs, and a missing searchFilter makes search() do
     * nothing.
     */
    private void readConfig(JSONObject cfg) {
        port = cfg.optInt(portKey);
        host = cfg.optString(hostKey);
        bindDN = cfg.optString(bindDnKey);
        baseDN = cfg.optString(baseDnKey);
        searchFilter = cfg.optString(searchFilterKey);
        sizeLimit = cfg.optInt(sizeLimitKey);
        timeLimitSeconds = cfg.optInt(timeLimitKey);
        useSsl = cfg.optBoolean(useSslKey);
        useStartTls = cfg.optBoolean(useStartTlsKey);
        bindPassword = cfg.optString(bindPasswordKey);
        connectionTimeoutMillis = cfg.optInt(connectionTimeoutKey, defaultTimeoutMillis);
    }

    /**
     * Without SSL this returns originalFactory, which connect passes as null, and UnboundID then
     * uses plain sockets.
     */
    private SocketFactory createSocketFactory(boolean secureConnection, SocketFactory originalFactory) throws LDAPException {
        SocketFactory resultFactory = originalFactory;
        if (secureConnection) {
            try {
                // platform default trust store validates the server certificate
                resultFactory = SSLSocketFactory.getDefault();
            } catch (Exception e) {
                throw new LDAPException(ResultCode.LOCAL_ERROR, "server instance err. cannot initialize ssl", e);
            }
        }
        return resultFactory;
    }

    @Override
    protected void onServiceBound(final JSONObject cfg) {
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readConfig(cfg);
                    connect();
                    search();
                    disconnect();
                } catch (LDAPException e) {
                    // The error message is the result code's name and the code is its integer
                    // value, e.g. 49 for invalid credentials during bind.
                    setError(e.getResultCode().getName(), e.getResultCode().intValue());
                } catch (Exception e) {
                    // Exceptions that are not LDAPException carry no LDAP result, so -1 marks them.
                    setError(e.getMessage(), -1);
                } finally {
                    disconnect();
                }
                sendEvent(result);
            }
        });
        workerThread.start();
    }

    private void verifyStartTls(boolean useStartTls, LDAPConnection connection) throws LDAPException, GeneralSecurityException {
        // StartTLS runs right after connecting and before the bind, so the bind credentials travel
        // over the upgraded channel. Any result other than SUCCESS aborts the connect.
        if (useStartTls) {
            // platform default trust store validates the server certificate
            SSLContext sslContext = SSLContext.getDefault();
            ExtendedResult extendedResponse = connection.processExtendedOperation(new StartTLSExtendedRequest(sslContext));
            if (extendedResponse.getResultCode() != ResultCode.SUCCESS) {
                throw new LDAPException(extendedResponse);
            }
        }
    }

    /**
     * The steps run in a fixed order: choose the socket factory, open the connection, upgrade with
     * StartTLS if configured, bind, then set the success result. The options turn on
     * auto-reconnect, turn off referral following, cap messages at 1 MiB and check the server
     * hostname on SSL sockets, with wildcard certificates allowed.
     */
    void connect() throws LDAPException, GeneralSecurityException {
        SocketFactory factory = null;
        factory = createSocketFactory(useSsl, factory);
        LDAPConnectionOptions options = new LDAPConnectionOptions();
        options.setAutoReconnect(true);
        options.setConnectTimeoutMillis(connectionTimeoutMillis);
        options.setFollowReferrals(false);
        options.setMaxMessageSize(1024 * 1024);
        options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));

        // The constructor opens the connection, so unreachable hosts or a timeout show up here as
        // LDAPException.
        ldapConnection = new LDAPConnection(factory, options, host, port);
        verifyStartTls(useStartTls, ldapConnection);

        new StringBuilder().append("isConnected: ").append(ldapConnection.isConnected());
        if (bindDN != null && bindPassword != null) {
            ldapConnection.bind(bindDN, bindPassword);
        }

        // search() catches its own exceptions and records them as the error result. If
        // StringUtil.isBlank(searchFilter) is true, this success object stays the final result.
        try {
            result = new JSONObject();
            // success initialization
            JSONObject extEventData = new JSONObject();
            extEventData.put("status", "success");
            result.put("extEventData", extEventData.toString());

        } catch (JSONException e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * Closing only when the connection is still open makes repeat calls harmless no-ops.
     */
    void disconnect() {
        if (ldapConnection != null) {
            if (ldapConnection.isConnected()) {
                ldapConnection.close();
            }
        }
    }

    /**
     * Each entry becomes {"dn": ..., "attributes": {name: [values]}}. When attr.hasValue() is false, the
     * name is kept with an empty array.
     */
    JSONObject buildSearchResult(SearchResult searchResult) throws JSONException {
        JSONObject response = new JSONObject();
        JSONObject extEventData = new JSONObject();
        extEventData.put("status", "success");

        JSONArray resultArray = new JSONArray();
        extEventData.put("searchResult", resultArray);

        // No entries leaves searchResult as an empty array.
        if (searchResult.getEntryCount() > 0) {
            for (SearchResultEntry searchEntry : searchResult.getSearchEntries()) {
                Entry entry = searchEntry;
                JSONObject entryObj = new JSONObject();
                resultArray.put(entryObj);

                String entryDn = entry.getDN();
                entryObj.put("dn", entryDn);

                JSONObject entryAttrs = new JSONObject();
                entryObj.put("attributes", entryAttrs);


                for (Attribute attr : entry.getAttributes()) {
                    String name = attr.getName();

                    // Multi-valued attributes keep all their values in order, e.g. two mail values
                    // become "mail": [first, second].
                    if (attr.hasValue()) {
                        JSONArray values = new JSONArray();
                        for (String value : attr.getValues()) {
                            values.put(value);
                        }
                        entryAttrs.put(name, values);
                    } else
                        entryAttrs.put(name, new JSONArray());
                }
            }
        }

        response.put("extEventData", extEventData.toString());
        return response;
    }

    @Override
    public void onDestroy() {
        // Disconnecting and interrupting here stops a worker that is still running when the
        // service is torn down.
        super.onDestroy();

        try {
            // Covers the case where the worker is still running when the service is destroyed.
            disconnect();
            if (workerThread != null) workerThread.interrupt();
        } catch (Exception e) {
            Log.e(logTag, "Couldn't stop LDAP service correctly. Error message: " + e);
        }
    }

    /**
     * If building the error object fails, result keeps its previous value.
     */
    void setError(String s, int errorCode) {
        try {
            result = buildErrorObject(s, errorCode);
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }

    /**
     * Errors are recorded into result rather than thrown, so the worker still disconnects and
     * sends. Limits of 0, which missing config keys produce, place no client-side size or time
     * limit on the search. A malformed filter makes Filter.create throw LDAPException, which is
     * recorded with its result code.
     */
    void search() {
        try {
            if (!StringUtil.isBlank(searchFilter)) {
                Filter filter = Filter.create(searchFilter);
                SearchRequest searchRequest = new SearchRequest(baseDN, SearchScope.SUB, filter);
                searchRequest.setSizeLimit(sizeLimit);
                searchRequest.setTimeLimitSeconds(timeLimitSeconds);
                SearchResult searchResult = ldapConnection.search(searchRequest);
                result = buildSearchResult(searchResult);
            }
        } catch (LDAPException e) {
            Log.e(logTag, Log.getStackTraceString(e));
            setError(e.getResultCode().getName(), e.getResultCode().intValue());
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
            setError(e.getMessage(), -1);
        }
    }
}
