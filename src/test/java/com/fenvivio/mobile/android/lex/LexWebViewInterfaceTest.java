/*
 * Tests for the voice bridge that the page reaches as lexAndroidJSInterface, run on a real
 * WebViewActivity under Robolectric, with a local StubServer answering network calls. Before each
 * test, hooks are installed so that each media data source is recorded in played, and each
 * AudioRecord delivers a tone followed by silence, optionally paced in real time. Each test calls
 * the bridge, then pumps the main looper through step(). step() decodes every newly evaluated
 * webViewJavaScriptBridge call into the ordered reached list. The tests compare that list, and the
 * server's logged requests, with what each scenario expects.
 */
package com.fenvivio.mobile.android.lex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.fenvivio.mobile.android.WebViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/** The page's voice bridge on a running WebViewActivity, against the AWS stand-in of stubs/server. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class LexWebViewInterfaceTest {
    private StubServer server;
    private ActivityController<WebViewActivity> activity;
    private ShadowWebView page;
    private LexWebViewInterface lex;
    /** Bridge calls that reached the page (name, then decoded arguments), sound levels left out. */
    private final List<String> reached = new ArrayList<>();
    /**
     * Data-source strings that the shadow media player was asked to load, in order. It is a
     * copy-on-write list because the media-info hook adds to it while the test reads it.
     */
    private final List<String> played = new CopyOnWriteArrayList<>();
    /** Samples each microphone has delivered; the first speechSamples are speech, then silence. */
    private final Map<Object, int[]> fed = new ConcurrentHashMap<>();
    /**
     * Tone samples given before silence. 16000 is one second at the 16 kHz rate assumed by the
     * pacing below. 0 makes every sample silent.
     */
    private volatile int speechSamples = 16000;
    /**
     * When true, each read sleeps as long as its samples would last at 16 kHz, so a turn stays in
     * progress long enough for a test to interrupt it.
     */
    private volatile boolean realTime;
    /**
     * The last evaluated script already seen. step() compares it by reference, so only a newly
     * evaluated string counts as a new call.
     */
    private String lastJs;

    @Before
    public void start() throws Exception {
        // Started before the activity, so the bridge's startup request for Polly voices finds the
        // server.
        server = StubServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The path or URL is held in DataSource's private dataSource field, so it is read
                // by reflection.
                Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                played.add((String) name.get(source));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Every clip reports 300 ms of length and no preparation delay, so playback completes
            // after 300 ms of looper time.
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // One sample counter per recorder, held in a one-element array so the loop can
                // increment it. A recorder not seen before starts at sample 0, which is speech.
                int[] n = fed.computeIfAbsent(recorder, r -> new int[1]);
                for (int i = 0; i < size; i++, n[0]++) {
                    // sin(n / 5) repeats every 31.4 samples or so, which is about 509 Hz at 16
                    // kHz, with amplitude 8000. Once n reaches speechSamples, each sample is 0.
                    audio[offset + i] = n[0] < speechSamples ? (short) (8000 * Math.sin(n[0] / 5.0)) : 0;
                }
                if (realTime) {
                    try {
                        // For example, a 320-sample read sleeps 20 ms.
                        Thread.sleep(size * 1000L / 16000);
                    } catch (InterruptedException e) {
                        // An interrupted read reports that no samples were delivered.
                        return 0;
                    }
                }
                return size;
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, after which the static
        // WebViewActivity.webView is available.
        activity = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup();
        page = shadowOf(WebViewActivity.webView);
        lex = (LexWebViewInterface) page.getJavascriptInterface("lexAndroidJSInterface");
        // Taken as the baseline, so scripts evaluated during setup are not recorded as calls.
        lastJs = page.getLastEvaluatedJavascript();
    }

    @After
    public void stop() throws InterruptedException {
        // The bridge asks Polly for its voice as it starts: let that be answered before the server goes.
        for (int i = 0; i < 500 && server.requests.stream().noneMatch(r -> r.path.endsWith("/v1/voices")); i++) {
            Thread.sleep(10);
        }
        server.stop();
    }

    @Test
    public void conversationPromptsThenContinuesToFulfilment() throws Exception {
        // startListening vibrates for 500 ms and reads no audio yet.
        lex.startListening();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertTrue("the microphone waits for the cue", fed.isEmpty());

        // In the first turn, the page sees the microphone events and the end of reply playback,
        // then the prompt as its fifth call.
        runUntil("promptForResponse");
        assertEquals(List.of("micReady", "startedListening", "stoppedListening", "audioPlaybackCompleted"), reached.subList(0, 4));
        // Entries read "name arg|arg", so cutting the name and the space leaves the JSON argument.
        JSONObject prompt = new JSONObject(reached.get(4).substring("promptForResponse ".length()));
        assertEquals("Which tour do you mean, today's or tomorrow's?", prompt.getString("textResponse"));

        // Cleared so that the second turn's calls start at index 0.
        reached.clear();
        lex.continueInteraction();
        runUntil("onReadyForFulfillment");
        // In this turn, onReadyForFulfillment comes straight after stoppedListening, with no
        // playback call between them.
        assertEquals(List.of("micReady", "startedListening", "stoppedListening"), reached.subList(0, 3));
        JSONObject done = new JSONObject(reached.get(3).substring("onReadyForFulfillment ".length()));
        assertEquals("NextShowing", done.getString("intent"));
        assertEquals("today", done.getJSONObject("slots").getString("Tour"));
    }

    @Test
    public void stopListeningMidTurnCancels() throws Exception {
        // The pacing lets stopListening land while audio is still being read. In the 2.5 s that
        // follow, no further page call and no /bot/ request may appear.
        realTime = true;
        lex.startListening();
        runUntil("startedListening");
        lex.stopListening();
        runFor(2500);
        assertEquals(List.of("micReady", "startedListening"), reached);
        assertTrue(server.requests.stream().noneMatch(r -> r.path.startsWith("/bot/")));
    }

    @Test
    public void pausingMidConversationTellsThePageToStop() throws Exception {
        realTime = true;
        lex.startListening();
        runUntil("startedListening");
        // Pausing the activity mid-turn must bring exactly one extra page call, lexStop.
        activity.pause();
        runFor(2500);
        assertEquals(List.of("micReady", "startedListening", "lexStop"), reached);
    }

    @Test
    public void noSpeechGivesMicrophoneError() throws Exception {
        // With all samples silent, the turn ends with microphoneError, whose two arguments
        // (message and code) step() joins with "|".
        speechSamples = 0;
        lex.startListening();
        runUntil("microphoneError");
        assertEquals(List.of("micReady", "microphoneError No speech was heard|no-speech"), reached);
    }

    @Test
    public void sayToUserSpeaksTextOnly() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        Field voice = LexWebViewInterface.class.getDeclaredField("voice");
        voice.setAccessible(true);
        // Waits up to 20 s for the bridge's private voice field to be filled from the Polly voice
        // list.
        while (voice.get(lex) == null) {
            assertTrue("Polly voices", System.currentTimeMillis() < end);
            step();
        }
        // no voice matches the configured name: nothing is said
        Object found = voice.get(lex);
        // With voice cleared, the "text" call is expected to play nothing. The found voice is
        // restored before the next calls.
        voice.set(lex, null);
        lex.sayToUser("Hi", "text");
        voice.set(lex, found);
        lex.sayToUser("<speak>Hi</speak>", "json");
        lex.sayToUser("Your next showing starts at ten.", "text");
        runUntil("OnPollyFinished");
        assertEquals(List.of("OnPollyFinished"), reached);
        // Of the three sayToUser calls, only the last plain-text one is expected to load audio.
        assertEquals(1, played.size());
        String url = played.get(0);
        // The presigned URL must carry the voice name and the URL-encoded text.
        assertTrue(url, url.contains("VoiceId=Joanna") && url.contains("Text=Your%20next%20showing"));
        // Robolectric's player fetches nothing: the presigned URL is fetched from the stand-in here.
        HttpURLConnection speech = (HttpURLConnection) new URL(url.replace("https://polly.us-east-1.amazonaws.com",
                "http://localhost:" + StubServer.PORT + "/aws/polly")).openConnection();
        // The server answers the same query at /aws/polly with audio.
        assertEquals(200, speech.getResponseCode());
        assertEquals("audio/mpeg", speech.getContentType());
    }

    @Test
    public void fulfilmentWithoutSlotsAndArgumentsBeforeApi26ReachThePage() throws Exception {
        // Sets the conversation flag and calls the listener held by the interaction client
        // directly. The Response has no text, slots or session attributes.
        ReflectionHelpers.setField(lex, "inConversation", true);
        StInteractionListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(lex, "lexInteractionClient"), "interactionListener");
        listener.onReadyForFulfillment(new Response("NextShowing", "ReadyForFulfillment", null, null, null, "audio/mpeg", "(900 ms of speech)"));
        runUntil("onReadyForFulfillment");
        JSONObject done = new JSONObject(reached.get(0).substring("onReadyForFulfillment ".length()));
        assertEquals("NextShowing", done.getString("intent"));
        // Null slots must reach the page as an empty JSON object.
        assertEquals(0, done.getJSONObject("slots").length());
        // Fulfilment must clear the conversation flag.
        assertFalse(ReflectionHelpers.<Boolean>getField(lex, "inConversation"));

        int sdk = Build.VERSION.SDK_INT;
        // API 25 makes callJS take its path for versions below 26. The finally block restores
        // SDK_INT so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            lex.callJS("microphoneError", "No speech was heard", "no-speech");
            runUntil("microphoneError");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Compared literally: each argument is Base64 text in single quotes, joined by ", ", which
        // is the same form step() decodes.
        assertEquals("webViewJavaScriptBridge.microphoneError('Tm8gc3BlZWNoIHdhcyBoZWFyZA==', 'bm8tc3BlZWNo');", lastJs);
    }

    /** Runs the main looper task by task until the named call has reached the page. */
    private void runUntil(String call) throws InterruptedException {
        // A 20 s wall-clock limit; on failure the message lists the calls that did arrive.
        long end = System.currentTimeMillis() + 20000;
        while (reached.stream().noneMatch(c -> c.startsWith(call))) {
            assertTrue("waiting for " + call + ", got " + reached, System.currentTimeMillis() < end);
            step();
        }
    }

    /**
     * Pumps for the given wall-clock time whatever arrives, so a test can check that nothing more
     * happens.
     */
    private void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A task that is already due runs first, one per step, because only the last evaluated
        // script is checked afterwards.
        if (!looper.isIdle()) {
            looper.runOneTask();
        } else if (!looper.getNextScheduledTaskTime().isZero()) {
            // One task at a time, so that each bridge call is seen: the clock moves on, then the task runs.
            ShadowSystemClock.advanceBy(looper.getNextScheduledTaskTime().minusMillis(SystemClock.uptimeMillis()));
            looper.runOneTask();
        } else {
            // With nothing scheduled, a 5 ms sleep lets recorder and network threads post work.
            Thread.sleep(5);
        }
        String js = page.getLastEvaluatedJavascript();
        // Reference inequality: an equal but newly evaluated string still counts as a new call.
        if (js != null && js != lastJs) {
            lastJs = js;
            // The call name lies between the bridge prefix and the first '('.
            String call = js.substring("webViewJavaScriptBridge.".length(), js.indexOf('('));
            // Sound-level updates are left out of reached.
            if (!call.equals("soundLevelChanged")) {
                StringBuilder text = new StringBuilder(call);
                String sep = " ";
                // The arguments lie between the first '(' and the last ')'. A call with no
                // arguments yields one empty string, which the check below skips.
                for (String arg : js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')).split(", ")) {
                    if (!arg.isEmpty()) {
                        // Quotes are stripped and the argument is Base64-decoded as UTF-8.
                        text.append(sep).append(new String(Base64.getDecoder().decode(arg.replace("'", "")), StandardCharsets.UTF_8));
                        // The first argument follows a space and later ones follow "|". For
                        // example, a call arrives as "microphoneError No speech was
                        // heard|no-speech".
                        sep = "|";
                    }
                }
                reached.add(text.toString());
            }
        }
    }
}
