/*
 * Runs a local JDK HttpServer in place of the telemetry service. It answers authentication with a
 * token and accepts uploads, except those naming device BBB. After three audit rows and one
 * encounter are cached, DataTool.transmitCache is expected to delete AAA's rows and the encounter
 * but keep BBB's refused row. The recorded request for AAA is then checked for the token header
 * and for the JSON fields built from its rows.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import static com.evvelix.mlbluetoothsdk.SdkTestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvelix.mlbluetoothsdk.SdkTestSupport;
import com.evvelix.mlbluetoothsdk.database.AuditEntryData;
import com.evvelix.mlbluetoothsdk.database.DatabaseML;
import com.evvelix.mlbluetoothsdk.database.EncounterData;
import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.database.entities.Encounter;
import com.evvelix.mlbluetoothsdk.enums.MLRegion;
import com.evvelix.mlbluetoothsdk.license.ApiAuthModel;
import com.evvelix.mlbluetoothsdk.online.VETelemetryClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Cached rows go to telemetry; only what the service accepted is deleted. */
@RunWith(RobolectricTestRunner.class)
public class CachedUploadTest {

    private HttpServer server;
    /**
     * Written from the server's handler threads and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    private void serve(String path, int code, String body) {
        // Each request is logged as its path, its X-APIToken header and its body, in arrival
        // order.
        server.createContext(path, exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                uploads.add(path + " " + exchange.getRequestHeaders().getFirst("X-APIToken") + " " + request);
                // the telemetry service refuses device BBB
                int status = request.contains("\"BBB\"") ? 500 : code;
                // For 204 the length -1 tells HttpServer there is no body; any other status sends
                // the given body with its length.
                exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length());
                if (status != 204) {
                    exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            exchange.close();
        });
    }

    @Test
    public void uploadedRowsAreDeletedAndRefusedOnesKept() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every later upload is expected to carry this token, as the check near the end shows.
        serve("/v1/authentication", 200, "{\"apiToken\":\"tok\",\"tokenExpires\":\"2099-01-01T00:00:00Z\"}");
        serve("/v1/deviceAuditTrail/uploadAuditEvents", 204, "");
        serve("/v1/deviceEncounter/uploadEncounterEvents", 204, "");
        server.start();
        ApiAuthModel model = new ApiAuthModel();
        // The URL ends with a slash, and the recorded paths are asserted to begin with /v1/.
        model.Url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        model.Li = "li";
        model.Pw = "pw";
        // No commands or settings; only the NorthAmerica region points at the local server.
        SdkTestSupport.license(new Integer[0], new Integer[0], Collections.singletonMap(MLRegion.NorthAmerica, model));
        // Clears VETelemetryClient's static instance so that a client left by an earlier test is
        // not kept.
        SdkTestSupport.set(VETelemetryClient.class, "instance", null);
        DatabaseML.destroyInstance();
        DatabaseML.getDb(RuntimeEnvironment.getApplication());

        // a1 and a2 belong to AAA with log counters 10 and 11; b1 belongs to BBB, and only a1 has
        // event data.
        AuditEntry a1 = new AuditEntry(), a2 = new AuditEntry(), b1 = new AuditEntry();
        a1.deviceId = a2.deviceId = "AAA";
        b1.deviceId = "BBB";
        a1.deviceLogCounter = 10;
        a2.deviceLogCounter = 11;
        a1.eventData = new byte[]{1, 2, 3};
        AuditEntryData.insertEntries(Arrays.asList(a1, a2, b1));
        EncounterData.saveEncounter(new Encounter());
        // Both writes must be stored before transmitCache reads the cache.
        poll(AuditEntryData::getAllEntries, l -> l.size() == 3);
        poll(EncounterData::getEncounters, l -> l.size() == 1);

        // The upload runs in the background, so the checks below poll for its effects.
        new DataTool().transmitCache(null);

        // AAA's rows are gone only after the server accepted its upload with 204.
        poll(cb -> AuditEntryData.getEntriesForDevice("AAA", cb), (List<AuditEntry> l) -> l.isEmpty());
        poll(EncounterData::getEncounters, List::isEmpty);
        // Hands the upload log straight to the callback, so poll waits until BBB's refused request
        // has arrived.
        poll(cb -> cb.result(uploads, null), (List<String> u) -> u.stream().anyMatch(s -> s.contains("\"BBB\"")));
        Thread.sleep(500); // time for the refused upload's answer to come back
        // BBB's row stays because the server answered its upload with 500.
        assertEquals(1, poll(cb -> AuditEntryData.getEntriesForDevice("BBB", cb), (List<AuditEntry> l) -> true).size());

        String upload = uploads.stream().filter(s -> s.contains("\"AAA\"") && s.contains("uploadAuditEvents")).findFirst().get();
        assertTrue(upload, upload.startsWith("/v1/deviceAuditTrail/uploadAuditEvents tok "));
        // firstEventIndex is 10, the lowest log counter among AAA's rows.
        assertTrue(upload, upload.contains("\"firstEventIndex\":10"));
        // The bytes 01 02 03 in Base64 are AQID; the escaped \n in the JSON is a line break after
        // it, and the length is the raw byte count, 3.
        assertTrue(upload, upload.contains("\"auditEventData\":\"AQID\\n\"") && upload.contains("\"auditEventDataLength\":3"));
        server.stop(0);
    }
}
