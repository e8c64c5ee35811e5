/*
 * Uploads device and encounter audit trails to telemetry services, one service per region. A
 * single lazily created instance builds a Retrofit client for each region from the license's auth
 * models. Each upload runs on a background thread: it first gets a region token from a cache,
 * authenticating again when the cached token is missing or near expiry, then enqueues the upload
 * asynchronously. The callback receives the response message on HTTP 204 and an exception
 * otherwise, after which the token is checked again; token lookups go through one synchronized
 * method.
 */
package com.evvelix.mlbluetoothsdk.online;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.license.ApiAuthModel;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.apis.VETelemetryAPI;
import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.module.TelemetryModule;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;
import com.evvelix.mlbluetoothsdk.utility.DateUtility;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The type Veclient.
 */
public class VETelemetryClient {

    /**
     * Holds a client only for regions whose auth model has a Url; looking up any other region
     * yields null.
     */
    private static volatile HashMap<MLRegion, VETelemetryAPI> apis;
    private static volatile HashMap<MLRegion, ApiAuthModel> authModels;

    private long retryDelayMs = 1000;
    /**
     * Evaluated after retryDelayMs is set, so the shift gives 2000 ms, and a token is treated as
     * expired that long before its stated expiry.
     */
    private long tokenRefreshWindowMs = retryDelayMs << 1;

    /**
     * Caches the last successful auth response per region; getApiToken fills it, and getClient
     * replaces it only when it is null.
     */
    private HashMap<MLRegion, AuthResponse> authResponses;

    private static volatile VETelemetryClient instance;

    private VETelemetryClient() {

        authModels = new HashMap<>(LicenseManager.getApiAuthModels());
        authResponses = new HashMap<>();
        apis = new HashMap<>();

        for(ApiAuthModel model : authModels.values())
        {
            if(model.Url != null)
            {
                VETelemetryAPI api = new TelemetryModule(model.Url).retrofit.create(VETelemetryAPI.class);

                // If two models map to the same region, the later one in iteration order replaces
                // the earlier client.
                MLRegion region = MLRegion.fromString(model.R);

                apis.put(region, api);
            }
        }
    }

    /**
     * Returns the cached token while it is valid. Otherwise it tries authenticateRegion up to 5
     * times and pauses 500 ms only after a failed try, so total failure costs about 2.5 s of sleep
     * plus request time before it returns null.
     */
    private synchronized String getApiToken(MLRegion region)
    {
       AuthResponse response = authResponses.get(region);

       if(isTokenValid(response)){
           return response.apiToken;
       }

        // Retrieve authResponse and handle the result
       {
           response = null;
           int retries = 0;
           while(response == null && retries < 5)
           {
               response = authenticateRegion(region);

               // Retry up to 5 times
               retries++;

               if(response == null)
               {
                   try {
                       Thread.sleep(500);
                   } catch (InterruptedException ignore) {}
               }
               else
               {
                   // Only a successful response replaces the cache entry, so failed attempts leave
                   // the earlier entry in place.
                   authResponses.put(region, response);
               }
           }

           if(response != null)
           {
               return response.apiToken;
           }
           else
           {
               return null;
           }
       }
    }

    /**
     * Creates the instance on the first call; on later calls it restores an empty token cache if
     * that field is null.
     */
    public static synchronized VETelemetryClient getClient()
    {
        if(instance == null)
        {
            instance = new VETelemetryClient();
        }
        else if(instance.authResponses == null)
        {
            instance.authResponses = new HashMap<>();
        }
        return instance;
    }

    /**
     * Send audit trail.
     *
     * @param region the region
     * @param auditTrail the audit trail
     * @param callback the callback
     */
    public void sendAuditTrail(MLRegion region, DeviceAuditTrail auditTrail, MLCommandCallback<String> callback) {

        // Execute the request in a background thread
        AsyncJob.doInBackground(() -> {
            uploadAuditTrail(region, auditTrail, callback);
        });
    }

    /**
     * Runs on the background thread: it blocks for a token, then hands the upload to Retrofit's
     * enqueue, so the callback fires asynchronously when the server replies.
     */
    private void uploadAuditTrail(MLRegion region, DeviceAuditTrail auditTrail, MLCommandCallback callback)
    {
        String token = getApiToken(region);

        if(token != null)
        {
            try {
                // The token comes from authenticateRegion through this region's client, so
                // apis.get(region) is non-null here; the catch covers exceptions thrown while
                // building or enqueuing the call.
                apis.get(region).uploadEvents(token, auditTrail).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // Only 204 No Content counts as success; a 200 or any other code takes the
                        // error path.
                        if(response.code() == 204)
                        {
                            callback.result(response.message(), null);
                        }
                        else
                        {
                            // getApiToken returns the cached token while it is still valid, so
                            // this authenticates again only if that token has expired or will
                            // expire within 2000 ms.
                            getApiToken(region);//Go fetch another API Token
                            callback.result(null, new Exception("Http Error code " + response.code()));
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        getApiToken(region);//Go fetch another API Token
                        callback.result(null, new Exception(t.getLocalizedMessage()));
                    }
                });
            } catch (Exception e) {
                callback.result(null, e);
            }
        }
        else
        {
            callback.result(null, new Exception("Online Services Unavailable"));
        }

    }

    /**
     * Send encounter events.
     *
     * @param region the region
     * @param auditTrail the audit trail
     * @param callback the callback
     */
    public void sendEncounterEvents(MLRegion region, EncounterAuditTrail auditTrail, MLCommandCallback<String> callback) {
        // Execute the request in a background thread
        AsyncJob.doInBackground(() -> {
            uploadEncounterTrail(region, auditTrail, callback);
        });
    }

    /**
     * Same token-then-enqueue flow as uploadAuditTrail, posting an encounter trail to the region's
     * encounter endpoint.
     */
    private void uploadEncounterTrail(MLRegion region, EncounterAuditTrail auditTrail, MLCommandCallback callback)
    {
        String token = getApiToken(region);

        if(token != null)
        {
            try {
                apis.get(region).uploadEncounterEvents(token, auditTrail).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        if(response.code() == 204)
                        {
                            callback.result(response.message(), null);
                        }
                        else
                        {
                            getApiToken(region);//Go fetch another API Token
                            callback.result(null, new Exception("Http Error code " + response.code()));
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        getApiToken(region);//Go fetch another API Token
                        callback.result(null, new Exception(t.getLocalizedMessage()));
                    }
                });
            } catch (Exception e) {
                callback.result(null, e);
            }
        }
        else
        {
            callback.result(null, new Exception("Online Services Unavailable"));
        }
    }

    /**
     * Returns null when the region has no auth model or API client, the request throws, or the
     * body is empty.
     */
    private static AuthResponse authenticateRegion(MLRegion region)
    {
        AuthRequest authRequest = new AuthRequest();
        try {
            // For a region with no auth model, get returns null, so the field access throws and is
            // caught here.
            authRequest.license = authModels.get(region).Li;
            authRequest.password = authModels.get(region).Pw;
        } catch (Exception e) {
            return null;
        }

        try {
            // A region without a Url has no client, so this call throws on null and the method
            // returns null.
            Call<AuthResponse> call = apis.get(region).authenticate(authRequest);
            return call.execute().body();
        } catch (Exception ignore) {}

        return null;
    }

    /**
     * A token counts as valid only if its parsed expiry is more than 2000 ms after now. For
     * example, an expiry 1.5 s away counts as invalid and forces authentication again, and an
     * unparseable expiry string does the same.
     */
    private boolean isTokenValid(AuthResponse response)
    {
        // check if token is present
        if (response == null){
            return false;
        }

        Date expiresAt;
        try {
            expiresAt = DateUtility.dateFromString(response.tokenExpires);
        }
        catch (ParseException e) {
            return false;
        }

        // check if token is not expired
        Date now = new Date(new Date().getTime() + tokenRefreshWindowMs);
        if (expiresAt.after(now)){
            return true;
        }
        else {
            return false;
        }
    }
}
