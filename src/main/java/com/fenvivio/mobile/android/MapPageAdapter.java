/*
 * Builds one swipeable card per tour stop for MapActivity's pager, choosing a listing layout or a
 * waypoint layout for each stop. Each card is filled with status, times and address, and listing
 * cards also get a price and photo. Listing photos load through a Volley ImageLoader backed by a
 * small in-memory cache shared by all cards. Tapping a card opens the stop through a JavaScript
 * bridge call in WebViewActivity's web view and closes the map. Each card's directions icon hands
 * the stop's location to an external map app.
 */
package com.fenvivio.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.Locale;

public class MapPageAdapter extends PagerAdapter {

    private Context context;
    /**
     * Shared with MapActivity; pages index its nodes array directly by position.
     */
    private MapActivity.TourData tourData;
    private ImageLoader imageLoader;

    MapPageAdapter(Context context, MapActivity.TourData tourData) {
        this.context = context;
        this.tourData = tourData;

        // Each adapter instance creates its own Volley request queue.
        RequestQueue queue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {

            // Holds at most 25 bitmaps, because LruCache counts each entry as 1 unless sizeOf is
            // overridden.
            private final LruCache<String, Bitmap> cache = new LruCache<>(25);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }
        });
    }

    @Override
    public int getCount() {
        // MapActivity only creates the adapter when nodes is non-empty, so nodes is not null here.
        return tourData.nodes.length;
    }

    public void setCurrentItem(ViewGroup container, int position) {
        // Positions at or past the node count are ignored. The container is cast, so it must be
        // the ViewPager this adapter is attached to.
        if (position < getCount()) {
            ((ViewPager) container).setCurrentItem(position);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final MapActivity.TourData.Node node = tourData.nodes[position];

        View pager = null;
        LayoutInflater inflater = null;

        // Listing ids take precedence, so a node with both ids shows the listing card. With
        // neither, no view is added and null is returned as the page key.
        if (node.listingId > 0) {

            inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pager = inflater.inflate(R.layout.map_listing_pager, null);

            // The literal text "null" is treated the same as a missing or empty string, here and
            // in every similar check below.
            if (node.listingPhotoUrl != null && !node.listingPhotoUrl.equals("null") && !node.listingPhotoUrl.equals("")) {

                NetworkImageView listingImage = pager.findViewById(R.id.listing_image);
                listingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                listingImage.setImageUrl(node.listingPhotoUrl, imageLoader);
            }
            else {
                ImageView listingImagePlaceholder = pager.findViewById(R.id.listing_image_placeholder);
                listingImagePlaceholder.setImageResource(R.drawable.placeholder_listing);
            }

            String statusType = "";

            // For example, an empty status with type "Showing" gives "Not Yet Requested: Showing",
            // and a missing type adds no colon.
            if (node.status == null || node.status.equals("null") || node.status.equals("")) {
                statusType += "Not Yet Requested";
            }
            else {
                statusType += node.status;
            }

            if (node.type != null && !node.type.equals("null") && !node.type.equals("")) {
                statusType += ": ";
                statusType += node.type;
            }

            ((TextView) pager.findViewById(R.id.status_type_text)).setText(statusType);

            String timeText = "";

            if (node.startTime != null && !node.startTime.equals("null") && !node.startTime.equals("")) {
                timeText += node.startTime;
            }

            // The dash is added whenever an end time exists, so an end time alone shows as " -
            // 5:00 PM".
            if (node.endTime != null && !node.endTime.equals("null") && !node.endTime.equals("")) {
                timeText += " - ";
                timeText += node.endTime;
            }

            ((TextView) pager.findViewById(R.id.time_text)).setText(timeText);

            // When the address is missing, the layout's own text for this field stays in place.
            if (node.address != null && !node.address.equals("null") && !node.address.equals("")) {
                ((TextView) pager.findViewById(R.id.address_text)).setText(node.address);
            }

            // Groups digits by three behind a dollar sign; for example, 1250000 becomes
            // $1,250,000.
            DecimalFormat formatter = new DecimalFormat("$###,###,###,###");
            ((TextView) pager.findViewById(R.id.price_text)).setText(formatter.format(node.price));

            ((TextView) pager.findViewById(R.id.mls_status_text)).setText(node.mlsStatus);
            ((TextView) pager.findViewById(R.id.ordinal_text)).setText(Integer.valueOf(node.ordinal + 1).toString());

            RelativeLayout sideTable = pager.findViewById(R.id.side_table);

            ImageView statusIcon = pager.findViewById(R.id.status_icon);

            // Each colour uses alpha 0x80, about half opacity. Other statusEnum values keep the
            // layout's default background, and 0 also keeps the default icon.
            if (node.statusEnum == 1 || node.statusEnum == 12) {
                // requested
                sideTable.setBackgroundColor(0x80F9C800); // yellow
                statusIcon.setImageResource(R.drawable.ico_requested);
            } else if (node.statusEnum == 2) {
                // confirmed
                sideTable.setBackgroundColor(0x804CAF50); // green
                statusIcon.setImageResource(R.drawable.ico_confirmed);
            } else if (node.statusEnum == 3 || node.statusEnum == 13) {
                // canceled
                sideTable.setBackgroundColor(0x80E54545); // red
                statusIcon.setImageResource(R.drawable.ico_canceled);
            } else if (node.statusEnum == 0) {
                sideTable.setBackgroundColor(0x80ffffff); // white
            }

            pager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // For example, listingId 512 with ordinal 2 runs openLevelC(512, 2) in the web
                    // view, and then the map activity closes.
                    WebViewActivity.webView.loadUrl("javascript:webViewJavaScriptBridge.openLevelC(" + node.listingId + ", " + node.ordinal + ");");
                    ((Activity) context).finish();
                }
            });

            ImageView directionsIcon = pager.findViewById(R.id.directions_icon);
            directionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent mapIntent;

                    // Coordinates are preferred. A 0 on either axis falls back to a search query
                    // built from address, city, state and zip, joined by plus signs.
                    if (node.lat != 0 && node.lon != 0) {
                        // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six
                        // decimals, e.g. geo:40.712800,-74.006000.
                        mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f",
                                node.lat, node.lon)));
                    }
                    else {
                        mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%s+%s+%s+%s",
                                node.address, node.city, node.state, node.zip)));
                    }

                    // resolveActivity returns null when no installed app handles the geo URI, in
                    // which case the user gets a toast instead of the map app.
                    if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(mapIntent);
                    }
                    else {
                        FirebaseCrashlytics.getInstance().recordException(new Exception("I/" + this.getClass().getSimpleName() + ": No map application"));
                        Toast.makeText(context, "Please install map application.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            container.addView(pager, 0);
        }
        else if (node.waypointId > 0) {

            inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pager = inflater.inflate(R.layout.map_waypoint_pager, null);

            // When the location name is missing, the layout's own text stays in place.
            if (node.locationName != null && !node.locationName.equals("null") && !node.locationName.equals("")) {
                ((TextView) pager.findViewById(R.id.location_name)).setText(node.locationName);
            }

            String timeText = "";

            if (node.startTime != null && !node.startTime.equals("null") && !node.startTime.equals("")) {
                timeText += node.startTime;
            }

            if (node.endTime != null && !node.endTime.equals("null") && !node.endTime.equals("")) {
                timeText += " - ";
                timeText += node.endTime;
            }

            ((TextView) pager.findViewById(R.id.time_text)).setText(timeText);

            if (node.address != null && !node.address.equals("null") && !node.address.equals("")) {
                ((TextView) pager.findViewById(R.id.address_text_line1)).setText(node.address);
            }

            String addressLine2 = "";

            // For example, "Austin", "TX" and "78701" give "Austin, TX 78701".
            if (node.city != null && !node.city.equals("null") && !node.city.equals("")) {
                addressLine2 += node.city;
                addressLine2 += ", ";
            }

            if (node.state != null && !node.state.equals("null") && !node.state.equals("")) {
                addressLine2 += node.state;
            }

            if (node.zip != null && !node.zip.equals("null") && !node.zip.equals("")) {
                addressLine2 += " ";
                addressLine2 += node.zip;
            }

            ((TextView) pager.findViewById(R.id.address_text_line2)).setText(addressLine2);

            ((TextView) pager.findViewById(R.id.ordinal_text)).setText(Integer.valueOf(node.ordinal + 1).toString());

            RelativeLayout sideTable = pager.findViewById(R.id.side_table);

            ImageView statusIcon = pager.findViewById(R.id.status_icon);

            if (node.statusEnum == 1 || node.statusEnum == 12) {
                // requested
                sideTable.setBackgroundColor(0x80F9C800); // yellow
                statusIcon.setImageResource(R.drawable.ico_requested);
            } else if (node.statusEnum == 2) {
                // confirmed
                sideTable.setBackgroundColor(0x804CAF50); // green
                statusIcon.setImageResource(R.drawable.ico_confirmed);
            } else if (node.statusEnum == 3 || node.statusEnum == 13) {
                // canceled
                sideTable.setBackgroundColor(0x80E54545); // red
                statusIcon.setImageResource(R.drawable.ico_canceled);
            } else if (node.statusEnum == 0) {
                sideTable.setBackgroundColor(0x80ffffff); // white
            }

            pager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the waypointId where the listing card passes the listingId.
                    WebViewActivity.webView.loadUrl("javascript:webViewJavaScriptBridge.openLevelC(" + node.waypointId + ", " + node.ordinal + ");");
                    ((Activity) context).finish();
                }
            });

            ImageView directionsIcon = pager.findViewById(R.id.directions_icon);
            directionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent mapIntent;

                    if (node.lat != 0 && node.lon != 0) {
                        mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f",
                                node.lat, node.lon)));
                    }
                    else {
                        mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.ENGLISH, "geo:0,0?q=%s+%s+%s+%s",
                                node.address, node.city, node.state, node.zip)));
                    }

                    if (mapIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(mapIntent);
                    }
                    else {
                        // Unlike the listing card, a missing map app is only shown to the user,
                        // not recorded.
                        Toast.makeText(context, "Please install map application.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            container.addView(pager, 0);
        }

        // The returned view is also the page key that isViewFromObject compares against.
        return pager;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
