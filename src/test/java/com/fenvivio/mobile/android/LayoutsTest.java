package com.fenvivio.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;

/**
 * The app's resources as the code reaches them: every layout inflates, the notification sound
 * answers to the number the FCM code uses, and the map markers MapActivity looks up by name are bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private static final String PACKAGE = "com.fenvivio.mobile.android";

    @Test
    public void everyLayoutInflates() {
        // map_activity holds a <fragment>, which needs a FragmentActivity to inflate in
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        String[] files = new File("src/main/res/layout").list();
        assertNotNull(files);
        assertTrue(files.length >= 12);
        for (String file : files) {
            String name = file.replace(".xml", "");
            int id = activity.getResources().getIdentifier(name, "layout", PACKAGE);
            assertNotEquals(name, 0, id);
            assertNotNull(name, inflater.inflate(id, new FrameLayout(activity), false));
        }
    }

    @Test
    public void notificationSoundKeepsItsNumber() throws Exception {
        Resources res = Robolectric.buildActivity(FragmentActivity.class).get().getResources();
        assertEquals(2131689475, R.raw.st_ringtone);
        assertEquals("raw", res.getResourceTypeName(2131689475));
        try (InputStream in = res.openRawResource(2131689475)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
    }

    @Test
    public void mapMarkersAreBitmapFiles() {
        // BitmapDescriptorFactory.fromResource decodes a bitmap, so each marker must be a PNG
        Resources res = Robolectric.buildActivity(FragmentActivity.class).get().getResources();
        TypedValue value = new TypedValue();
        for (String colour : new String[] {"b", "y", "g", "r", "w"}) {
            for (int n = 1; n <= 20; n++) {
                int id = res.getIdentifier("map_point_" + colour + "_" + n, "drawable", PACKAGE);
                assertNotEquals(colour + n, 0, id);
                res.getValue(id, value, true);
                assertTrue(colour + n, value.string.toString().endsWith(".png"));
            }
        }
    }
}
