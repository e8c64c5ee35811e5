/*
 * Shows a tour's stops as numbered, colour-coded markers on a Google map above a swipeable pager
 * of stop cards, with the tour's description, date and stop count in a header. onCreate parses the
 * tour JSON from the launching intent and wires up the views. Markers and pager pages are only
 * created in onMapReady, once the map arrives asynchronously. Marker clicks and page swipes stay
 * in step through the pager: a marker click moves the pager, and every page selection redraws all
 * markers with the selected stop highlighted. The List tab closes the activity. The back and menu
 * icons first run a bridge call in WebViewActivity's web view, then finish.
 */
package com.fenvivio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header and both top icons, and as the callback that receives
 * the map.
 */
public class MapActivity extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback {

    private Context context;

    private View tourInfoLayout;
    private ViewPager mapPagerView;
    private MapPageAdapter mapPageAdapter;
    private ImageView icoTopBack;
    private ImageView icoTopMenu;
    private GoogleMap map;
    private TourData tourData;
    /**
     * Collects every marker position placed since the map became ready. It is created once in
     * onMapReady and never reset, so repeated redraws re-include the same points, which leaves the
     * bounds unchanged.
     */
    private LatLngBounds.Builder builder;
    /**
     * Index into markers of the last clicked marker, read later by the delayed zoom runnable.
     */
    private int mostRecentClickedMarker;
    /**
     * One slot per tour node, by node index, and replaced on every setMapMarkers call. Slots stay
     * null for nodes without coordinates.
     */
    private Marker[] markers;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity);

        // colour the status bar behind the top bar
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The translucent flag must be cleared and system bar backgrounds enabled, otherwise
        // setStatusBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.st_blue));

        context = this;

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Without the fragment, onMapReady never runs, so no markers or pager pages are ever
        // created. The missing fragment is only reported to Crashlytics.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("D/" + this.getClass().getSimpleName() + ": mapFragment was null"));
        }

        mapPagerView = findViewById(R.id.view_pager);

        // Parsed before the map is ready, so onMapReady can read it. It is null when the intent
        // carries no tour JSON.
        tourData = getTourData(getIntent().getExtras());

        // The stop count shown uses nodeCount from the JSON, not the length of the parsed node
        // array; for example, 5 gives "5 stops".
        if (tourData != null) {
            ((TextView) findViewById(R.id.tour_info_description)).setText(tourData.description);
            ((TextView) findViewById(R.id.tour_info_date_time)).setText(String.format("%s, %s - %s", tourData.date, tourData.startTime, tourData.endTime));
            ((TextView) findViewById(R.id.tour_info_stops)).setText(String.format("%d stops", tourData.nodeCount));
        }

        tourInfoLayout = findViewById(R.id.tour_info);
        tourInfoLayout.setOnClickListener(this);

        icoTopBack = findViewById(R.id.ico_top_back);
        icoTopBack.setOnClickListener(this);

        icoTopMenu = findViewById(R.id.ico_top_menu);
        icoTopMenu.setOnClickListener(this);

        TabHost tabHost = findViewById(R.id.tab_host);
        tabHost.setup();

        // Create tabs
        setNewTab(tabHost, "tab0", "List", R.id.tab_one_container);
        setNewTab(tabHost, "tab1", "Map", R.id.tab_two_container);

        // Index 1 is the Map tab, added second. It is selected before the change listener is
        // attached, so this call does not trigger the listener.
        tabHost.setCurrentTab(1); // Set Map selected
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Switching to the List tab closes this activity instead of showing the tab's own
                // container.
                if (tabId.equals("tab0")) {
                    finish();
                }
            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Until this runs, map and builder are null. onClick checks map for that reason, and
        // setMapMarkers cannot run before this point.
        map = googleMap;

        builder = new LatLngBounds.Builder();

        // initial map view centered on the US
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.833333, -98.583333), 3));

        if (tourData != null) {

            if (tourData.nodes != null && tourData.nodes.length > 0) {

                // Draws the markers before the adapter exists, highlighting the node the JSON asks
                // to open first.
                setMapMarkers(tourData, tourData.initialNodeOrdinal);

                mapPageAdapter = new MapPageAdapter(context, tourData);

                mapPagerView.setAdapter(mapPageAdapter);
                // Moves the pager to the same initial node; the adapter ignores the request when
                // the ordinal is past the last page.
                mapPageAdapter.setCurrentItem(mapPagerView, tourData.initialNodeOrdinal);
            }
        }

        // Registered even when no adapter was set, in which case no page is ever selected.
        mapPagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // This method will be invoked when a new page becomes selected.
            @Override
            public void onPageSelected(int position) {
                // Redrawing every marker moves the highlight to the newly selected stop and pans
                // the camera to it.
                setMapMarkers(tourData, position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                try {
                    // Fits the camera around all placed markers with 150 px padding. build()
                    // throws when no node had coordinates, and that exception is recorded instead
                    // of crashing.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                }
                catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                mostRecentClickedMarker = 0; // default
                // Linear search for the clicked marker's index; a marker not found in the array
                // leaves the default of 0.
                for (int i=0; i<markers.length; i++) {
                    if (markers[i] != null) {
                        if (markers[i].equals(marker)) {
                            mostRecentClickedMarker = i;
                        }
                    }
                }

                // Moving the pager fires onPageSelected, which rebuilds the markers, so the
                // runnable below reads the marker at the same index from the new array.
                mapPageAdapter.setCurrentItem(mapPagerView, mostRecentClickedMarker);

                // zoom in on the clicked marker after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Runs 300 ms after the click, after the pan started by the page change,
                        // so this close zoom to level 18 is the last camera move.
                        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(markers[mostRecentClickedMarker].getPosition(), 18);
                        map.animateCamera(center);

                    }
                }, 300);

                // Return false to indicate that we have not consumed the event and that we wish
                // for the default behavior to occur (which is for the camera to move such that the
                // marker is centered and for the marker's info window to open, if it has one).
                return false;
            }
        });
    }

    /**
     * Tour JSON parsed into public fields. As an inner class, it can only be built from a
     * MapActivity instance, as getTourData does.
     */
    public class TourData {

        public Boolean enableMobileV2;
        public String description;
        public String date;
        public String startTime;
        public String endTime;
        public int nodeCount;
        public int initialNodeOrdinal;

        public TourData.Node[] nodes;

        public TourData(String jsonData) {

            JSONObject obj = null;
            try {
                // The scalar fields use opt getters, so a missing key yields an empty string,
                // false or 0 rather than an exception.
                obj = new JSONObject(jsonData);

                enableMobileV2 = obj.optBoolean("enableMobileV2");
                description = obj.optString("description");
                date = obj.optString("dateString");
                startTime = obj.optString("startTimeString");
                endTime = obj.optString("endTimeString");
                nodeCount = obj.optInt("nodeCount");
                initialNodeOrdinal = obj.optInt("initialNodeOrdinal");

                JSONArray nodesJsonArray;
                JSONObject node;

                // Unlike the fields above, nodes is required. A missing or non-array value throws
                // here, leaving nodes null while the scalar fields keep their parsed values.
                nodesJsonArray = obj.getJSONArray("nodes");

                nodes = new TourData.Node[nodesJsonArray.length()];

                for (int i=0; i<nodesJsonArray.length(); i++) {

                    node = nodesJsonArray.getJSONObject(i);

                    TourData.Node n = new TourData.Node();

                    n.listingId = node.optInt("listingId");
                    n.waypointId = node.optInt("waypointId");
                    n.status = node.optString("status");
                    n.type = node.optString("type");
                    n.statusEnum = node.optInt("statusEnum");
                    n.ordinal = node.optInt("ordinal");
                    n.startTime = node.optString("startTimeString");
                    n.endTime = node.optString("endTimeString");
                    // Missing coordinates default to 0, which setMapMarkers and the adapter's
                    // directions icon treat as having no location.
                    n.lat = node.optDouble("lat", 0);
                    n.lon = node.optDouble("lon", 0);
                    n.address = node.optString("address");
                    n.city = node.optString("city");
                    n.state = node.optString("state");
                    n.zip = node.optString("zip");
                    n.locationName = node.optString("locationName");
                    n.price = node.optInt("price");
                    n.mlsStatus = node.optString("mlsStatus");
                    n.listingPhotoUrl = node.optString("listingPhotoUrl");

                    // The array position i is the index used for markers and pager pages; the
                    // node's own ordinal field is only used for display and bridge calls.
                    nodes[i] = n;
                }

            } catch (JSONException e) {
                // Parse errors are recorded rather than thrown, so the constructor always returns,
                // possibly with nodes still null.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        /**
         * One stop of the tour. Whether listingId or waypointId is positive decides which card
         * layout MapPageAdapter inflates.
         */
        public class Node {
            public int listingId;
            public int waypointId;
            public String status;
            public String type;
            public int statusEnum;
            public int ordinal;
            public String startTime;
            public String endTime;
            public double lat;
            public double lon;
            public String address;
            public String city;
            public String state;
            public String zip;
            public String locationName;
            public int price;
            public String mlsStatus;
            public String listingPhotoUrl;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // log this screen as viewed
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getSimpleName());
        if (mFirebaseAnalytics != null) {
            // Logs a VIEW_ITEM event with category "screen" and this class's simple name each time
            // the activity resumes.
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
    }

    @Override
    public void onClick(View view) {

        if (view == tourInfoLayout) {
            // Fits the camera back around all placed markers, once the map is ready. build() throws
            // when no marker was placed; as in onMapLoaded, that is recorded and the view kept.
            if (map != null) {
                try {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
                }
                catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        else if (view == icoTopBack) {
            // The bridge call runs in WebViewActivity's static web view before this activity
            // finishes, so the page underneath has already been asked to change when the map
            // closes.
            WebViewActivity.webView.loadUrl("javascript:webViewJavaScriptBridge.goToTours();");
            ((Activity) context).finish();
        }
        else if (view == icoTopMenu) {
            // Same pattern as the back icon, with the menu bridge call.
            WebViewActivity.webView.loadUrl("javascript:webViewJavaScriptBridge.goToMenu();");
            ((Activity) context).finish();
        }
    }

    /**
     * Each tab gets an inflated indicator view and, when selected, shows the layout child with
     * contentId.
     */
    private void setNewTab(TabHost tabHost, String tag, String label, int contentId) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(getTabIndicator(tabHost.getContext(), label));
        tabSpec.setContent(contentId);
        tabHost.addTab(tabSpec);
    }

    private View getTabIndicator(Context context, String label) {
        // Inflated with a null parent, so the root's layout_* attributes from map_tab_layout are
        // ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.map_tab_layout, null);
        TextView textView = view.findViewById(R.id.tab_label);
        textView.setText(label);
        return view;
    }

    private void setMapMarkers(TourData tourData, int currentNodePosition) {

        // Removes every marker from the map, which is why markers is rebuilt from scratch below.
        map.clear();

        if (tourData != null) {

            if (tourData.nodes != null) {

                markers = new Marker[tourData.nodes.length];

                for (int i=0; i < tourData.nodes.length; i++) {

                    // A coordinate of exactly 0 on either axis means no location. That node's slot
                    // in markers stays null, and it is left out of the bounds.
                    if (tourData.nodes[i].lat == 0 || tourData.nodes[i].lon == 0) {
                        continue; // do not place an image for this node
                    }

                    // Fallback icon for statuses not matched below; getIdentifier returns 0 when a
                    // named drawable does not exist.
                    int resId = getResources().getIdentifier("map_point_b_1", "drawable", "com.fenvivio.mobile.android");

                    // the current node is always shown as a B node, whatever its status
                    if (i == currentNodePosition) {
                        // Icon names are numbered from 1: node index 2 uses map_point_b_3 when
                        // current, otherwise a letter chosen by its status with the same number.
                        resId = getResources().getIdentifier("map_point_b_" + (i+1), "drawable", "com.fenvivio.mobile.android");
                    }
                    else {
                        // Uses the same statusEnum groups as the pager cards in MapPageAdapter, so
                        // each marker matches the colour of its card.
                        if (tourData.nodes[i].statusEnum == 1 || tourData.nodes[i].statusEnum == 12) {
                            // requested
                            resId = getResources().getIdentifier("map_point_y_" + (i+1), "drawable", "com.fenvivio.mobile.android");
                        }
                        else if (tourData.nodes[i].statusEnum == 2) {
                            // confirmed
                            resId = getResources().getIdentifier("map_point_g_" + (i+1), "drawable", "com.fenvivio.mobile.android");
                        }
                        else if (tourData.nodes[i].statusEnum == 3 || tourData.nodes[i].statusEnum == 13) {
                            // canceled
                            resId = getResources().getIdentifier("map_point_r_" + (i+1), "drawable", "com.fenvivio.mobile.android");
                        }
                        else if (tourData.nodes[i].statusEnum == 0) {
                            // A statusEnum of 0 gets the w icon; any value not listed here keeps
                            // the map_point_b_1 fallback.
                            resId = getResources().getIdentifier("map_point_w_" + (i+1), "drawable", "com.fenvivio.mobile.android");
                        }
                    }

                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(tourData.nodes[i].lat, tourData.nodes[i].lon))
                            .icon(BitmapDescriptorFactory.fromResource(resId)));

                    markers[i] = marker;

                    // Adds the position to the bounds used by onMapLoaded and by the header click.
                    builder.include(marker.getPosition());
                }
            }
        }

        // Pans without changing the zoom; the camera stays put when the current node has no
        // coordinates.
        if (markers[currentNodePosition] != null) {
            CameraUpdate center = CameraUpdateFactory.newLatLng(markers[currentNodePosition].getPosition());
            map.animateCamera(center);
        }
    }

    /**
     * Returns null when there are no extras or no mapDataJson string. Otherwise it returns a
     * TourData, even if parsing failed.
     */
    private TourData getTourData(Bundle bundle) {

        if (bundle != null) {

            String mapDataJson = bundle.getString("mapDataJson");

            if (mapDataJson != null) {

                return new TourData(mapDataJson);
            }
        }

        return null;
    }

}
