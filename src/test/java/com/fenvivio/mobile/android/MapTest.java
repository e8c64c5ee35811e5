/*
 * Drives the tour map screen under Robolectric. setUp builds a WebViewActivity, and openMap hands
 * the TOUR JSON to that page's map-data bridge, then builds whatever activity the bridge started
 * as the MapActivity under test. The GoogleMap never becomes ready here, so the tour-page test
 * builds the pager adapter itself from the activity's tourData. It then checks each page's texts,
 * status color and icon, directions link, photo and click behavior. setUp also registers an app
 * for geo: links, so a directions tap leaves a started intent whose data URI the directions helper
 * can read.
 */
package com.fenvivio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import apphost.AppStart;
import stubserver.StubServer;

/** Job 8: the tour map the page opens with setMapData; its GoogleMap never gets ready here (no Play services app). */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Three nodes cover the page kinds the tests check. Ordinal 0 is a listing with coordinates,
     * times, price and a photo URL on the test server. Ordinal 1 is a waypoint with an address but
     * no coordinates. Ordinal 2 is a listing with a null status and no times or photo URL.
     * initialNodeOrdinal 1 is the page the pager is expected to open on.
     */
    private static final String TOUR = "{\"description\":\"Saturday homes\",\"dateString\":\"12/19/2026\",\"startTimeString\":\"10:00 AM\","
            + "\"endTimeString\":\"12:30 PM\",\"nodeCount\":3,\"initialNodeOrdinal\":1,\"nodes\":["
            + "{\"listingId\":101,\"status\":\"Confirmed\",\"type\":\"Showing\",\"statusEnum\":2,\"ordinal\":0,\"startTimeString\":\"10:00 AM\","
            + "\"endTimeString\":\"10:30 AM\",\"lat\":44.9778,\"lon\":-93.265,\"address\":\"12 Elm St\",\"price\":1250000,\"mlsStatus\":\"Active\","
            + "\"listingPhotoUrl\":\"http://localhost:8642/listing-photos/101.png\"},"
            + "{\"waypointId\":7,\"statusEnum\":1,\"ordinal\":1,\"startTimeString\":\"11:00 AM\",\"locationName\":\"Coffee\",\"address\":\"5 Lake Rd\","
            + "\"city\":\"Edina\",\"state\":\"MN\",\"zip\":\"55424\"},"
            + "{\"listingId\":102,\"status\":null,\"statusEnum\":13,\"ordinal\":2,\"lat\":44.9,\"lon\":-93.3,\"price\":500000,\"mlsStatus\":\"Pending\"}]}";
    /**
     * Started fresh in each setUp and stopped in tearDown; tests read its requests list to see
     * what was fetched.
     */
    private StubServer server;
    private Application app;
    /**
     * The WebView of the WebViewActivity built in setUp; openMap calls its map-data bridge, and
     * the click tests read its last loaded URL to see what JavaScript the map sent back.
     */
    private WebView page;

    @Before
    public void setUp() throws Exception {
        // The server and Firebase are started before the WebViewActivity is built, so the page can
        // reach the server from its first request.
        server = StubServer.start();
        AppStart.startFirebase();
        app = RuntimeEnvironment.getApplication();
        page = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get().findViewById(R.id.webview);
        // a maps app that opens geo: links
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        // The activity is added before its filter, because addIntentFilterForActivity attaches a
        // filter to an activity the shadow package manager already knows.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The voice bridge asks Polly for its voice as the web view starts: let that be answered first.
        for (int i = 0; i < 500 && server.requests.stream().noneMatch(r -> r.path.endsWith("/v1/voices")); i++) Thread.sleep(10);
        // Reached after at most 500 waits of 10 ms, about 5 s, whether or not the voices request
        // arrived.
        server.stop();
    }

    /**
     * Each call takes one intent off the application's started-activity queue and builds a new
     * MapActivity from it. The queue must therefore hold the intent the bridge just started, or
     * the build gets null.
     */
    private MapActivity openMap() {
        ((WebViewActivity.MapData) shadowOf(page).getJavascriptInterface("mapDataAndroidJSInterface")).setMapData(TOUR);
        return Robolectric.buildActivity(MapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * Fails with ClassCastException when the id is not a TextView, and with NullPointerException
     * when v has no view with that id.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * A ViewPager's child index need not match the page position, so pages are found by their
     * ordinal text, which shows ordinal + 1. For example, ordinal 0 matches the child whose
     * ordinal_text reads "1". Only pages the pager has already created can be found.
     */
    private static View pageOf(ViewPager pager, int ordinal) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.ordinal_text).equals(String.valueOf(ordinal + 1))) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + ordinal);
    }

    /**
     * Compares the full ARGB value of side_table's ColorDrawable, alpha included, and the resource
     * the status icon was created from; a background that is not a ColorDrawable fails the cast.
     */
    private static void assertStatus(View page, int color, int icon) {
        assertEquals(color, ((ColorDrawable) page.findViewById(R.id.side_table).getBackground()).getColor());
        assertEquals(icon, shadowOf(((ImageView) page.findViewById(R.id.status_icon)).getDrawable()).getCreatedFromResId());
    }

    /**
     * Returns the data URI of the intent the tap started. If the tap starts nothing,
     * getNextStartedActivity returns null and this throws.
     */
    private String directions(View page) {
        page.findViewById(R.id.directions_icon).performClick();
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void tourPagesOfListingsAndWaypoint() throws Exception {
        MapActivity map = openMap();
        // The header joins date and times as "date, start - end" and shows nodeCount as "3 stops".
        assertEquals("Saturday homes", text(map.getWindow().getDecorView(), R.id.tour_info_description));
        assertEquals("12/19/2026, 10:00 AM - 12:30 PM", text(map.getWindow().getDecorView(), R.id.tour_info_date_time));
        assertEquals("3 stops", text(map.getWindow().getDecorView(), R.id.tour_info_stops));

        // the marker icons setMapMarkers picks here: stop 1 confirmed, stop 3 canceled (stop 2, current, has no
        // coordinates and no marker); its GoogleMap calls are not run here
        for (String icon : new String[]{"map_point_g_1", "map_point_r_3"}) {
            // getIdentifier returns 0 when no drawable has that name, so each marker name the map
            // code builds must exist as a resource.
            assertTrue(icon, map.getResources().getIdentifier(icon, "drawable", "com.fenvivio.mobile.android") != 0);
        }

        // what onMapReady does for the pager (the map itself never gets ready here)
        ViewPager pager = map.findViewById(R.id.view_pager);
        // No adapter exists until onMapReady, which never runs here, so one is built from the
        // activity's private tourData field.
        assertNull(pager.getAdapter());
        MapActivity.TourData tour = ReflectionHelpers.getField(map, "tourData");
        MapPageAdapter adapter = new MapPageAdapter(map, tour);
        pager.setAdapter(adapter);
        // With initialNodeOrdinal 1, the pager must end up on item 1 once the main looper has run
        // the work the adapter posted.
        adapter.setCurrentItem(pager, tour.initialNodeOrdinal);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());

        View listing = pageOf(pager, 0);
        assertEquals("Confirmed: Showing", text(listing, R.id.status_type_text));
        assertEquals("10:00 AM - 10:30 AM", text(listing, R.id.time_text));
        assertEquals("12 Elm St", text(listing, R.id.address_text));
        // The price 1250000 is shown with a dollar sign and grouping commas.
        assertEquals("$1,250,000", text(listing, R.id.price_text));
        assertEquals("Active", text(listing, R.id.mls_status_text));
        assertStatus(listing, 0x804CAF50, R.drawable.ico_confirmed);
        // Latitude 44.9778 and longitude -93.265 are written with six decimals each in the geo:
        // URI.
        assertEquals("geo:44.977800,-93.265000", directions(listing));
        // the photo, fetched by Volley from its URL
        ImageView photo = listing.findViewById(R.id.listing_image);
        // Polls up to 100 times. Each pass sleeps 50 ms so the Volley request can complete, then
        // runs the main looper 100 ms ahead so the reply is delivered, for about 5 s of wall time
        // at most.
        for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // ImageLoader batches its replies
        }
        assertNotNull(photo.getDrawable());
        // Confirms the drawable came from a request for the photo URL's path.
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/listing-photos/101.png")));

        View waypoint = pageOf(pager, 1);
        assertEquals("Coffee", text(waypoint, R.id.location_name));
        assertEquals("11:00 AM", text(waypoint, R.id.time_text));
        assertEquals("5 Lake Rd", text(waypoint, R.id.address_text_line1));
        // City, state and zip are joined as "city, state zip" on the second address line.
        assertEquals("Edina, MN 55424", text(waypoint, R.id.address_text_line2));
        assertStatus(waypoint, 0x80F9C800, R.drawable.ico_requested);
        // no coordinates: directions search by address
        assertEquals("geo:0,0?q=5 Lake Rd+Edina+MN+55424", directions(waypoint));

        // no photo URL, no status
        View bare = pageOf(pager, 2);
        // A node without a photo URL shows the placeholder in its own ImageView, not in
        // listing_image.
        assertEquals(R.drawable.placeholder_listing,
                shadowOf(((ImageView) bare.findViewById(R.id.listing_image_placeholder)).getDrawable()).getCreatedFromResId());
        // With status null, the status line shows this fixed text instead of "status: type".
        assertEquals("Not Yet Requested", text(bare, R.id.status_type_text));
        assertStatus(bare, 0x80E54545, R.drawable.ico_canceled);

        waypoint.performClick();
        // A tap on the waypoint page loads an openLevelC call with the waypoint's id, 7, into the
        // page's WebView, then finishes the map.
        assertEquals("javascript:webViewJavaScriptBridge.openLevelC(7, 1);", shadowOf(page).getLastLoadedUrl());
        assertTrue(map.isFinishing());
    }

    /** A tap on the tour info before the map is ready, with and without map data, keeps the screen. */
    @Test
    public void tourInfoTapBeforeTheMapIsReadyAndNoMapData() {
        MapActivity map = openMap();
        // The first tap is on a map that has tour data but no ready GoogleMap.
        map.findViewById(R.id.tour_info).performClick();
        // Built with no intent from the bridge, so this MapActivity has no tour data; the tap must
        // still leave it open.
        map = Robolectric.buildActivity(MapActivity.class).setup().get();
        map.findViewById(R.id.tour_info).performClick();
        assertFalse(map.isFinishing());
    }

    @Test
    public void topIconsAndListTabLeaveTheMap() {
        MapActivity map = openMap();
        map.findViewById(R.id.ico_top_back).performClick();
        assertEquals("javascript:webViewJavaScriptBridge.goToTours();", shadowOf(page).getLastLoadedUrl());
        assertTrue(map.isFinishing());

        // Each exit needs a new MapActivity, because the one before is finishing.
        map = openMap();
        map.findViewById(R.id.ico_top_menu).performClick();
        assertEquals("javascript:webViewJavaScriptBridge.goToMenu();", shadowOf(page).getLastLoadedUrl());
        assertTrue(map.isFinishing());

        map = openMap();
        TabHost tabs = map.findViewById(R.id.tab_host);
        // The map tab, tab1, is current on open, and switching to tab 0 is what leaves the map.
        assertEquals("tab1", tabs.getCurrentTabTag());
        tabs.setCurrentTab(0); // a tap on "List" (Robolectric's TabHost keeps no tab bar to tap)
        assertTrue(map.isFinishing());
    }
}
