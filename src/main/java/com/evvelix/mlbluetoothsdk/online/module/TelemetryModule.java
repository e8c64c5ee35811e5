package com.evvelix.mlbluetoothsdk.online.module;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Retrofit for one region's telemetry service, rooted at "v1/" like the web API. Plain String
 * bodies (the uploads' replies) go through the scalars converter, models through Gson.
 */
public class TelemetryModule {
    public Retrofit retrofit;

    public TelemetryModule(String url) {
        retrofit = new Retrofit.Builder()
                .baseUrl(url + "v1/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
