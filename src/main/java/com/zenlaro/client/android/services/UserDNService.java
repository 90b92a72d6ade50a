/*
 * Looks up a directory user on the sync server's host, by id or by email, and reports the result
 * as an event. onServiceBound takes id and email from the params. If either is non-blank, a new
 * thread builds a POST whose path and JSON body both use the id when present and the email
 * otherwise. The thread sends the request through sendOnce, with an HTTP proxy stack when one is
 * configured, and forwards the response body or a JSON error summary under extEventData to
 * sendEvent. With neither value set, a 400 error event is sent instead.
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

public class UserDNService extends ExternalServiceBase {

    private final String TAG                = "UserDNService";
    private final String adUserByIdPath     = "/auth/ldap/get-aduser-by-id";
    private final String adUserByEmailPath  = "/auth/ldap/get-aduser-by-email";
    private final String idKey              = "id";
    private final String emailKey              = "email";

    /**
     * Filled by parseCredentials; wherever both are set, the id wins over the email.
     */
    private String userId               = "";
    private String email               = "";

    /**
     * Keeps the protocol, host and any explicit port (port -1 adds no colon) and drops the sync
     * URL's path and query before appending the lookup path.
     */
    private String buildDirectoryUrl(URL requestUrl){
        String url = new StringBuilder()
                .append(requestUrl.getProtocol())
                .append("://")
                .append(requestUrl.getHost())
                .append(requestUrl.getPort() == -1 ? "" : ":" + requestUrl.getPort())
                .toString();

        // The id takes precedence over the email. This order must match the body built in getBody(), so
        // path and payload refer to the same key.
        if(!StringUtil.isBlank(userId)){
            url += adUserByIdPath;
        } else if(!StringUtil.isBlank(email)){
            url += adUserByEmailPath;
        }

        return url;
    }

    /**
     * Null when no valid proxy is configured; the proxy host stays unresolved until a connection
     * is made.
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
     * Turns a failed request into JSON text with errorCode, errorMessage and responseData; for
     * example, a 404 reply gives errorCode 404 and its body as responseData. Without a network
     * response, the code is 0 and the body is empty; a null message becomes empty. If building the
     * JSON fails, an empty string is returned.
     */
    private String buildErrorJson(VolleyError error){
        String jsonString = "";
        try{
            int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
            String errorMessage = error.getLocalizedMessage();
            if(errorMessage == null){
                errorMessage = "";
            }

            String response = "";
            byte[] data = error.networkResponse != null ? error.networkResponse.data : null;
            if(data != null){
                response = new String(data, Charset.defaultCharset());
            }

            JSONObject errorData = new JSONObject();
            errorData.put("errorCode", statusCode);
            errorData.put("errorMessage", errorMessage);
            errorData.put("responseData", response);
            jsonString = errorData.toString();
        }catch(Exception e){
            Log.e(TAG, "Exception: " + e);
        }

        return jsonString;
    }

    /**
     * Null when SyncURL is unset, empty or malformed; buildDirectoryUrl reads the current userId
     * and email, so parseCredentials must have run first.
     */
    private String getLookupUrl(){
        String requestUrlString = null;

        try {
            String syncUrlString = ZenlaroClientProxy.getInstance().getPrefs().getString("SyncURL", null);
            if(syncUrlString == null || syncUrlString.isEmpty()){
                return null;
            }
            URL syncUrl = new URL(syncUrlString);
            requestUrlString = buildDirectoryUrl(syncUrl);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't get request url to fetch auth token");
        }

        return requestUrlString;
    }
    /**
     * The Basic header value is the Base64 of clientId:systemId with no line breaks, computed once
     * per request.
     */
    private StringRequest createLookupRequest(AppSettings convas){
        long clientId = convas.getParticipantId();
        long systemId = convas.getSecret();

        String requestUrlString = getLookupUrl();

        String clientIdSystemIdBase64 = Base64.encodeToString((clientId + ":" + systemId).getBytes(Charset.defaultCharset()), Base64.NO_WRAP);

        // method 1 = POST
        StringRequest request = new StringRequest(1, requestUrlString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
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
                        // Unlike the success path, errors are sent as the JSON summary from
                        // buildErrorJson, so the receiver can read the status code.
                        try {
                            String responseData = buildErrorJson(error);

                            JSONObject data = new JSONObject();
                            data.put("extEventData", responseData);

                            sendEvent(data);
                        } catch (JSONException e) {
                        }
                    }
                })
                {
                    // Uses the same precedence as buildDirectoryUrl: a non-blank id sends {"id":
                    // ...}, otherwise the email is sent; JSONObject.quote escapes quotes and
                    // backslashes in either value.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        String src;
                        if(!StringUtil.isBlank(userId)){
                            src = "{\"id\": " + JSONObject.quote(userId) + "}";
                        } else {
                            src = "{\"email\": " + JSONObject.quote(email) + "}";
                        }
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

    private void lookup(){
        if(!hasCredentials()){
            sendMissingIdError();
            return;
        }

        fetchAsync();
    }

    /**
     * Absent keys leave the fields as they are. The id may be any JSON type because String.valueOf
     * turns it into text. Exceptions are ignored.
     */
    private void parseCredentials(JSONObject params){
        try {
            if (params.has(idKey)) {
                userId = String.valueOf(params.get(idKey));
            }
            if (params.has(emailKey)) {
                email = params.getString(emailKey);
            }
        } catch (Exception e){ }
    }

    /**
     * The concatenation is blank only when both parts are blank, so an empty id with email x
     * passes; once this passes, one of the two paths is appended when the URL is built.
     */
    private boolean hasCredentials(){
        return !StringUtil.isBlank(userId + email);
    }

    /**
     * Uses the same event shape as server errors, with code 400 and an empty responseData.
     */
    private void sendMissingIdError(){
        try {
            JSONObject errorReportData = new JSONObject();
            errorReportData.put("errorCode", 400);
            errorReportData.put("errorMessage", "Neither user id nor email is defined!");
            errorReportData.put("responseData", "");

            JSONObject errorEvent = new JSONObject();
            errorEvent.put("extEventData", errorReportData.toString());

            sendEvent(errorEvent);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't send error message: " + e);
        }
    }

    /**
     * A new thread for each lookup reads the option store at send time for the ids and the proxy.
     */
    private void fetchAsync(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AppSettings convas = ZenlaroClientProxy.getInstance().getHostActivity().getStartupDelegate().getManagerFactory().getOptionStore();

                TransferRequest proxyRequest = convas.getProxyRequest();
                HurlStack proxyRequester = createProxyRequester(proxyRequest);

                sendOnce(proxyRequester, createLookupRequest(convas));
            }
        });

        thread.start();
    }

    /**
     * Order matters: the params must be parsed before lookup checks them.
     */
    @Override
    protected void onServiceBound(JSONObject params) {
        parseCredentials(params);
        lookup();
    }
}
