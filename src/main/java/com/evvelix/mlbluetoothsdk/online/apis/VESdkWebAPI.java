/*
 * Declares the SDK web service's POST endpoints as a Retrofit interface, with Gson turning the
 * public fields of the request and response models into JSON. Callers use authenticate first to
 * obtain an apiToken, then pass that token in the X-APIToken header of the firmware and
 * audit-index calls.
 */
package com.evvelix.mlbluetoothsdk.online.apis;

import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexResponse;
import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdate;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateComplete;
import com.evvelix.mlbluetoothsdk.online.models.FirmwareUpdateGetRequest;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface VESdkWebAPI {

	/**
	 * Plain string concatenation, so the licensed Url must end with a slash for v1 to form its own
	 * path segment; it is evaluated once, when these interface fields are first used.
	 */
	static String BASE_URL = LicenseManager.getWebApiLicense().Url + "v1/";
	static Retrofit retrofit = new Retrofit.Builder()
			.baseUrl(BASE_URL)
			.addConverterFactory(GsonConverterFactory.create())
			.build();

	@POST("authentication")
	Call<AuthResponse> authenticate(@Body AuthRequest authRequest);

	@POST("device/firmware")
	Call<FirmwareUpdate> getFirmwareUpdate(@Header("X-APIToken") String apiToken, @Body FirmwareUpdateGetRequest firmwareUpdateGetRequest);

	@POST("device/firmware/validate")
	Call<FirmwareUpdateComplete> postFirmwareUpdatecomplete(@Header("X-APIToken") String apiToken, @Body FirmwareUpdateComplete firmwareUpdateComplete);

	@POST("device/getLatestAuditEventIndex")
	Call<AuditEventIndexResponse> getLatestAuditEventIndex(@Header("X-APIToken") String apiToken, @Body AuditEventIndexRequest auditEventIndexRequest);
}
