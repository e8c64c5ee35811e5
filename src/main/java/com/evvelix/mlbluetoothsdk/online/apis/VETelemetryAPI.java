/*
 * Declares the telemetry service's upload endpoints as a Retrofit interface; unlike VESdkWebAPI it
 * builds no Retrofit instance, so the base URL comes from wherever the implementation is created.
 * authenticate returns the token that each upload sends in the X-APIToken header, and every upload
 * replies with a plain String.
 */
package com.evvelix.mlbluetoothsdk.online.apis;

import com.evvelix.mlbluetoothsdk.online.models.AuthRequest;
import com.evvelix.mlbluetoothsdk.online.models.AuthResponse;
import com.evvelix.mlbluetoothsdk.online.models.DeviceAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.EncounterAuditTrail;
import com.evvelix.mlbluetoothsdk.online.models.VirtualAuditTrail;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface VETelemetryAPI {

	@POST("authentication")
	Call<AuthResponse> authenticate(@Body AuthRequest authRequest);

	@POST("deviceAuditTrail/uploadAuditEvents")
	Call<String> uploadEvents(@Header("X-APIToken") String apiToken, @Body DeviceAuditTrail deviceAuditTrail);

	@POST("deviceEncounter/uploadEncounterEvents")
	Call<String> uploadEncounterEvents(@Header("X-APIToken") String apiToken, @Body EncounterAuditTrail encounterAuditTrail);

	@POST("deviceAuditTrail/uploadVirtualAuditEvents")
	Call<String> uploadVirtualAuditEvents(@Header("X-APIToken") String mApiToken, @Body VirtualAuditTrail auditTrail);
}
