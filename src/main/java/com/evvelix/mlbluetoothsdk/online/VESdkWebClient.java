package com.evvelix.mlbluetoothsdk.online;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.apis.VESdkWebAPI;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexResponse;
import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateComplete;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateGetRequest;
import com.evvelix.mlbluetoothsdk.utility.AsyncJob;
import com.evvelix.mlbluetoothsdk.utility.DateUtility;

import java.text.ParseException;
import java.util.Date;

import retrofit2.Call;

/**
 * The type Sdk web client.
 */
public class VESdkWebClient{
    private VESdkWebAPI api;
    private AuthResponse authResponse;
    /**
     * Tokens count as expired 60 s early, so a request never starts with a token about to lapse.
     */
    private long tokenRefreshMarginMs = 60000;

    private static volatile VESdkWebClient instance;

    private VESdkWebClient() {
        api = VESdkWebAPI.retrofit.create(VESdkWebAPI.class);
    }

    /**
     * Returns the cached token while it is valid. Otherwise it authenticates up to 5 times and
     * returns null if every attempt fails. Network calls and sleeps here are synchronous, which is
     * why the public methods run it inside AsyncJob background jobs.
     */
    private synchronized String getApiToken()
    {
        if(isTokenValid(authResponse)){
            return authResponse.apiToken;
        }

        // Retrieve authResponse and handle the result
        {
            AuthResponse response = null;
            int retries = 0;
            while(response == null && retries < 5)
            {
                try {
                    AuthRequest authRequest = new AuthRequest();
                    authRequest.license = LicenseManager.getWebApiLicense().Li;
                    authRequest.password = LicenseManager.getWebApiLicense().Pw;

                    Call<AuthResponse> call = api.authenticate(authRequest);

                    // Any exception, from the license lookup or the request, leaves response null
                    // and simply uses up one attempt.
                    response = call.execute().body();
                } catch (Exception ignore) {}

                // Retry up to 5 times
                try {
                    // The 500 ms pause follows every attempt, even a successful one, so worst case
                    // is about 2.5 s plus request time. An interrupt keeps the response just
                    // fetched and the thread's interrupt status.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                retries++;
            }

            if(response != null)
            {
                // Only a non-null response replaces the cache. On failure the previous entry
                // stays.
                authResponse = response;
                return response.apiToken;
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized VESdkWebClient getClient()
    {
        if(instance == null)
        {
            instance = new VESdkWebClient();
        }
        return instance;
    }

    /**
     * Gets webs audit counter.
     *
     * @param deviceIdentifier the device identifier
     * @param callback the callback
     */
    public void getWebsAuditCounter(final String deviceIdentifier, MLCommandCallback<AuditEventIndexResponse> callback) {

        // Execute the request in a background thread
        AuditEventIndexRequest request = new AuditEventIndexRequest();
        request.deviceIdentifier = deviceIdentifier;
        AsyncJob.doInBackground(() -> {
            fetchAuditCounter(request, callback);
        });
    }

    /**
     * Runs on the background job and blocks on the token fetch and the request.
     */
    private void fetchAuditCounter(AuditEventIndexRequest request, MLCommandCallback callback)
    {
        String token = getApiToken();

        if(token != null)
        {
            // Run the request and transfer the response data to its callback
            Call<AuditEventIndexResponse> call = api.getLatestAuditEventIndex(token, request);

            try {
                AuditEventIndexResponse response = call.execute().body();

                if(response != null)
                {
                    callback.result(response, null);
                }
                else
                {
                    // This call keeps a still-valid cached token. It only authenticates again once
                    // the token is inside the 60 s margin.
                    getApiToken();//Go fetch another API Token
                    callback.result(null, new Exception("Failed to get Audit Ctr"));
                }
            } catch (Exception e) {
                getApiToken();//Go fetch another API Token
                callback.result(null, e);
            }
        }
        else
        {
            callback.result(null, new Exception("Online Service Unavailable"));
        }
    }

    /**
     * Gets firmware update data.
     *
     * @param deviceIdentifier the device identifier
     * @param firmwareVersion the firmware version
     * @param callback the callback
     */
    public void getFirmwareUpdateData(String deviceIdentifier, int firmwareVersion, MLCommandCallback<FirmwareUpdate> callback) {

        // Execute the request in a background thread
        FirmwareUpdateGetRequest request = new FirmwareUpdateGetRequest();
        request.deviceIdentifier = deviceIdentifier;
        request.firmwareVersion = firmwareVersion;
        AsyncJob.doInBackground(() -> {
            fetchFirmwareUpdate(request, callback);
        });
    }

    private void fetchFirmwareUpdate(FirmwareUpdateGetRequest request, MLCommandCallback callback)
    {
        String token = getApiToken();

        if(token != null)
        {
            // Run the request and transfer the response data to its callback
            Call<FirmwareUpdate> call = api.getFirmwareUpdate(token, request);

            try {
                FirmwareUpdate response = call.execute().body();

                if(response != null)
                {
                    callback.result(response, null);
                }
                else
                {
                    getApiToken();//Go fetch another API Token
                    callback.result(null, new Exception("Failed to get Firmware Update"));
                }
            } catch (Exception e) {
                getApiToken();//Go fetch another API Token
                callback.result(null, e);
            }
        }
        else
        {
            callback.result(null, new Exception("Online Service Unavailable"));
        }
    }

    /**
     * Verify firmware update.
     *
     * @param deviceIdentifier the device identifier
     * @param firmwareVersion the firmware version
     * @param callback the callback
     */
    public void verifyFirmwareUpdate(String deviceIdentifier, int firmwareVersion, MLCommandCallback<Boolean> callback) {

        // Execute the request in a background thread
        FirmwareUpdateComplete request = new FirmwareUpdateComplete();
        request.deviceIdentifier = deviceIdentifier;
        request.firmwareVersion = firmwareVersion;
        AsyncJob.doInBackground(() -> {
            submitFirmwareVerification(request, callback);
        });
    }

    private void submitFirmwareVerification(FirmwareUpdateComplete request, MLCommandCallback callback)
    {
        String token = getApiToken();

        if(token != null)
        {
            // Run the request and transfer the response data to its callback
            Call<FirmwareUpdateComplete> call = api.postFirmwareUpdatecomplete(token, request);

            try {
                // Success is decided by HTTP status alone; the response body is not read.
                Boolean success = call.execute().isSuccessful();

                if(success)
                {
                    callback.result(success, null);
                }
                else
                {
                    getApiToken();//Go fetch another API Token
                    callback.result(null, new Exception("Failed to validate Firmware Update"));
                }
            } catch (Exception e) {
                getApiToken();//Go fetch another API Token
                callback.result(null, e);
            }
        }
        else
        {
            callback.result(null, new Exception("Online Service Unavailable"));
        }
    }

    /**
     * Valid only if the expiry parses and lies more than 60 s ahead. For example, an expiry 30 s
     * away counts as invalid. A null response or an unparseable expiry forces re-authentication.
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
        Date now = new Date(new Date().getTime() + tokenRefreshMarginMs);
        if (expiresAt.after(now)){
            return true;
        }
        else {
            return false;
        }
    }
}
