/*
 * Authenticates a user against the LDAP authentication endpoint on the sync server's host and
 * reports the outcome as an event. When onServiceBound is called, the id and password are taken
 * from the params. With a non-blank id, a new thread builds a POST request, pairs it with an HTTP
 * proxy stack when one is configured, and hands it to sendOnce. Success passes the response body
 * and failure passes the error's body, each under extEventData, to sendEvent; a blank id sends a
 * 400 error event instead.
 */
package com.zenlaro.client.android.services;

import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import app.manager.AppSettings;

import app.core2.ZenlaroClientProxy;

import app.util.StringUtil;

import transfer.TransferRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthService extends ExternalServiceBase {

    private final String TAG            = "UserAuthService";
    private final String authPath       = "/auth/ldap/authenticate";
    private final String idKey          = "id";
    private final String passwordKey    = "password";

    /**
     * Set by parseCredentials and read later by getBody on the request thread; both start empty.
     */
    private String userId               = "";
    private String password             = "";

    /**
     * Keeps the protocol, host and any explicit port of the sync URL and replaces its path and
     * query with the auth path; a port of -1 means none was given, so no colon is added.
     */
    private String buildAuthUrl(URL requestUrl){
        String url = new StringBuilder()
                .append(requestUrl.getProtocol())
                .append("://")
                .append(requestUrl.getHost())
                .append(requestUrl.getPort() == -1 ? "" : ":" + requestUrl.getPort())
                .toString();

        url += authPath;

        return url;
    }

    /**
     * Returns null when no valid proxy is configured and leaves the transport choice to sendOnce.
     * The proxy address is created unresolved, so no DNS lookup happens when it is built.
     */
    private HurlStack createProxyRequester(TransferRequest proxyRequest){
        if(proxyRequest != null && proxyRequest.isValid()){
            return new HurlStack(){
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyRequest.getHost(), proxyRequest.getPort()));
                    return (HttpURLConnection) url.openConnection(proxy);
                }
            };
        }else{
            return null;
        }
    }

    /**
     * Returns the error body decoded with the default charset, or an empty string when there is
     * none; an error without a network response throws inside the try and also yields an empty
     * string.
     */
    private String readResponseBody(VolleyError error){
        String errorMessage = "";
        try{
            byte[] data = error.networkResponse.data;
            if(data != null){
                errorMessage = new String(data, Charset.defaultCharset());
            }
        }catch(Exception e){
            Log.e(TAG, "Exception: " + e);
        }

        return errorMessage;
    }

    /**
     * Null when SyncURL is unset, empty or malformed.
     */
    private String getAuthUrl(){
        String requestUrlString = null;

        try {
            String syncUrlString = ZenlaroClientProxy.getInstance().getPrefs().getString("SyncURL", null);
            if(syncUrlString == null || syncUrlString.isEmpty()){
                return null;
            }
            URL syncUrl = new URL(syncUrlString);
            requestUrlString = buildAuthUrl(syncUrl);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get request url to fetch auth token");
        }

        return requestUrlString;
    }
    /**
     * The Authorization header is Basic over the Base64 of clientId:systemId, with no line breaks,
     * computed once when the request is built.
     */
    private StringRequest createAuthRequest(AppSettings convas){
        long clientId = convas.getParticipantId();
        long systemId = convas.getSecret();

        String requestUrlString = getAuthUrl();

        String clientIdSystemIdBase64 = Base64.encodeToString((clientId + ":" + systemId).getBytes(Charset.defaultCharset()), Base64.NO_WRAP);

        // method 1 = POST
        StringRequest request = new StringRequest(1, requestUrlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is forwarded without parsing; if wrapping it throws a
                        // JSONException, no event is sent.
                        try {
                            JSONObject data = new JSONObject();
                            data.put("extEventData", response);

                            sendEvent(data);
                        } catch (JSONException e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            String responseData = readResponseBody(error);

                            JSONObject data = new JSONObject();
                            data.put("extEventData", responseData);

                            sendEvent(data);
                        } catch (JSONException e) {
                        }
                    }
                })
                {
                    // JSONObject.quote escapes both values, so a password such as a"b is sent as
                    // "a\"b" and cannot break the JSON body.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        String src = "{\"id\": " + JSONObject.quote(userId) + "," +
                                "\"password\": " + JSONObject.quote(password) + "}";

                        return src.getBytes(Charset.defaultCharset());
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> authorizationHeader = new HashMap<>();
                        authorizationHeader.put("Authorization", "Basic " + clientIdSystemIdBase64);
                        return authorizationHeader;
                    }
                };

        return request;
    }

    private void authenticate(){
        if(!hasCredentials()){
            sendMissingIdError();
            return;
        }

        fetchAuthTokenAsync();
    }

    /**
     * A key missing from params leaves that field's current value. The id goes through
     * String.valueOf, so a numeric id such as 1234 becomes "1234". Exceptions are ignored.
     */
    private void parseCredentials(JSONObject params){
        try {
            if (params.has(idKey)) {
                userId = String.valueOf(params.get(idKey));
            }
            if (params.has(passwordKey)) {
                password = params.getString(passwordKey);
            }
        } catch (Exception e){ }
    }

    /**
     * Only the id must be non-blank; an empty password still lets the request go out.
     */
    private boolean hasCredentials(){
        return !StringUtil.isBlank(userId);
    }

    /**
     * Reports the missing id in the same extEventData shape as server replies, with errorCode 400
     * and an empty searchResult.
     */
    private void sendMissingIdError(){
        try {
            JSONObject errorReportData = new JSONObject();
            errorReportData.put("errorCode", 400);
            errorReportData.put("errorMessage", "Neither user id nor email is defined!");
            errorReportData.put("searchResult", "");

            JSONObject errorEvent = new JSONObject();
            errorEvent.put("extEventData", errorReportData.toString());

            sendEvent(errorEvent);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't send error message: " + e);
        }
    }

    /**
     * Uses a new thread on each call; the option store is read there, so the proxy settings and
     * ids in effect at send time are used.
     */
    private void fetchAuthTokenAsync(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppSettings convas = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getOptionStore();

                TransferRequest proxyRequest = convas.getProxyRequest();
                HurlStack proxyRequester = createProxyRequester(proxyRequest);

                sendOnce(proxyRequester, createAuthRequest(convas));
            }
        });

        thread.start();
    }

    /**
     * Parsing must come first, because authenticate checks the parsed id.
     */
    @Override
    protected void onServiceBound(JSONObject params) {
        parseCredentials(params);
        authenticate();
    }
}
