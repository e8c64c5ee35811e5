/*
 * Connects a WebView page to an Amazon Lex voice bot and Amazon Polly speech. The constructor
 * builds Cognito credentials and the Lex interaction client, attaches three listeners, and starts
 * a background lookup of the configured Polly voice. From the page, startListening plays a cue
 * sound and vibrates, then begins a Lex audio exchange once the cue ends. The listener callbacks
 * report each step back to the page through callJS. The inConversation flag and the saved
 * continuation are the state that the page calls and the Lex callbacks share.
 */
package com.fenvivio.mobile.android.lex;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.amazonaws.mobileconnectors.lex.interactionkit.exceptions.MaxSpeechTimeOutException;
import com.amazonaws.mobileconnectors.lex.interactionkit.exceptions.NoSpeechTimeOutException;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.AudioPlaybackListener;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.MicrophoneListener;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.Engine;
import com.amazonaws.services.polly.model.LanguageCode;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenvivio.mobile.android.R;
import com.fenvivio.mobile.android.WebViewActivity;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LexWebViewInterface {
    /**
     * Continuation from the latest Lex prompt that reached the listener, replaced on each prompt;
     * continueInteraction resumes it.
     */
    private StLexServiceContinuation currentContinuation;
    private StInteractionClient lexInteractionClient;
    private CognitoCredentialsProvider credentialsProvider;
    /**
     * True from startListening until stopListening or fulfillment; a prompt that arrives while it
     * is false cancels its continuation.
     */
    private boolean inConversation = false;
    private Context context;
    private AmazonPollyPresigningClient pollyClient;
    /**
     * Stays null until the background lookup posts a match, and stays null if no voice name
     * matches or the lookup fails; sayToUser does nothing while it is null.
     */
    private Voice voice;

    /**
     * Keeps the application context, not the activity, for resources and system services.
     */
    public LexWebViewInterface(Activity activity) {
        context = activity.getApplicationContext();
        init();
    }


    private void init() {
        Regions lexRegion = Regions.fromName(context.getString(R.string.lex_region));

        // If any setup step throws, the error is recorded and the method returns before the
        // listeners are attached.
        try {
            credentialsProvider = new CognitoCredentialsProvider(context.getString(R.string.lex_identity_pool_id), lexRegion);
            lexInteractionClient =
                    new StInteractionClient(context,
                            credentialsProvider,
                            lexRegion,
                            context.getString(R.string.lex_bot_name),
                            context.getString(R.string.lex_bot_alias));
            initPolly();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return;
        }

        lexInteractionClient.setAudioPlaybackListener(new MyAudioPlaybackListener());
        lexInteractionClient.setMicrophoneListener(new MyMicrophoneListener());
        lexInteractionClient.setInteractionListener(new MyStInteractionListener());
    }

    /**
     * The request asks for en-US voices on the standard engine only; the chosen voice must be
     * among them.
     */
    private void initPolly() {
        pollyClient = new AmazonPollyPresigningClient(credentialsProvider);

        DescribeVoicesRequest describeVoicesRequest = new DescribeVoicesRequest();
        describeVoicesRequest.setLanguageCode(LanguageCode.EnUS);
        describeVoicesRequest.setEngine(Engine.Standard);

        // describeVoices makes a network call, so it runs on its own thread; the match is then
        // posted to the main looper, where the voice field is assigned.
        new Thread(() -> {
            try {
                Voice voice = null;
                Iterator<Voice> iter = pollyClient.describeVoices(describeVoicesRequest).getVoices().iterator();
                while (iter.hasNext()) {
                    Voice candidate = iter.next();
                    // Takes the first voice whose name equals the configured name exactly.
                    if (candidate.getName().equals(context.getString(R.string.polly_voice_name))) {
                        voice = candidate;
                        break;
                    }
                }
                // Copies the result into an effectively final local so the posted lambda can
                // capture it.
                Voice findVoice = voice;
                new Handler(Looper.getMainLooper()).post(() -> this.voice = findVoice);
            } catch(Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }).start();
    }


    @JavascriptInterface
    public void sayToUser(String text, String textType) {
        // Only "text" and "ssml" are accepted, and only once a voice is known. Any other type, or
        // a call before the voice lookup has found one, returns silently without calling
        // OnPollyFinished.
        if (!textType.equals("text") && !textType.equals("ssml") || this.voice == null)
            return;

        // A presigned URL lets MediaPlayer stream the MP3 straight from Polly, with no further SDK
        // call for the audio.
        SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                new SynthesizeSpeechPresignRequest()
                        .withText(text)
                        .withTextType(textType)
                        .withVoiceId(this.voice.getId())
                        .withOutputFormat(OutputFormat.Mp3);

        URL presignedSynthesizeSpeechUrl = pollyClient.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // If setting the source fails, the IOException is recorded and the method goes on to
        // prepareAsync.
        try {
            mediaPlayer.setDataSource(presignedSynthesizeSpeechUrl.toString());
        } catch (IOException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        mediaPlayer.prepareAsync();

        mediaPlayer.setOnPreparedListener(MediaPlayer::start);

        // Each call makes its own player; on completion it is released and the page's
        // OnPollyFinished is called with no arguments.
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.release();
            callJS("OnPollyFinished", null, null);
        });
    }

    @JavascriptInterface
    public void startListening() {
        // A call made while a conversation is active does nothing. The flag is set at once so a
        // second call cannot start a second cue and session.
        if (!inConversation) {
            inConversation = true;

            AudioAttributes hapticAudioAttrs =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

            AudioManager aMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Without an audio service the flag is reset, so a later call can try again.
            if (aMgr == null) {
                inConversation = false;
                return;
            }
            // A negative session id, such as an error code of -1, is clamped to 0 before it is
            // passed to MediaPlayer.create.
            int sessionID = aMgr.generateAudioSessionId();
            MediaPlayer mp = MediaPlayer.create(context, R.raw.haptic,
                    hapticAudioAttrs,
                    Math.max(sessionID, 0));

            // The Lex audio exchange starts only after the cue sound completes, so the recording
            // does not begin while the cue plays; each start sends an empty session-attribute map.
            mp.setOnCompletionListener((MediaPlayer player) -> {
                player.release();
                Map<String, String> sessionAttributes = new HashMap<String, String>();
                lexInteractionClient.audioInForAudioOut(sessionAttributes);
            });

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                // VibrationEffect needs API 26; older devices use vibrate(long). Both paths
                // vibrate for 500 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(500);
                }
            }
            mp.start();
        }
    }

    @JavascriptInterface
    public void continueInteraction() {
        // Does nothing outside a conversation or before any prompt has supplied a continuation.
        if (inConversation && currentContinuation != null) {
            currentContinuation.continueWithCurrentMode();
        }
    }

    @JavascriptInterface
    public void stopListening() {
        // Cancels the Lex exchange and clears the provider's cached credentials, then resets the
        // flag so startListening can begin again.
        lexInteractionClient.cancel();
        credentialsProvider.clear();
        inConversation = false;
    }

    public void deviceSleep() {
        // Acts only during a conversation: it stops listening and then tells the page through
        // lexStop.
        if (inConversation) {
            stopListening();
            callJS("lexStop", null, null);
        }
    }

    /**
     * Builds the call "webViewJavaScriptBridge.<func>(...)" and posts it to the WebView, because
     * evaluateJavascript must run on the WebView's thread. Each payload goes in Base64 inside
     * single quotes, so quotes or newlines in the JSON cannot break the literal. For example, func
     * "micReady" with no data gives "webViewJavaScriptBridge.micReady();", and data "1.0" gives
     * "webViewJavaScriptBridge.soundLevelChanged('MS4w');".
     */
    void callJS(String func, String jsonData, String jsonData2) {
        WebViewActivity.webView.post(() -> {
            String jsFunction = "webViewJavaScriptBridge." + func + "(";
            if (jsonData != null && !jsonData.isEmpty()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    jsFunction += "'" + new String(java.util.Base64.getEncoder().encode(jsonData.getBytes())) + "'";
                } else {
                    // java.util.Base64 needs API 26, so older devices use android.util.Base64,
                    // without line breaks, which would end the JS literal.
                    jsFunction += "'" + new String(Base64.encode(jsonData.getBytes(), Base64.NO_WRAP)) + "'";
                }

                // The second argument is added only inside the first one's branch. A null or empty
                // first argument therefore drops the second one too.
                if (jsonData2 != null && !jsonData2.isEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        jsFunction += ", '" + new String(java.util.Base64.getEncoder().encode(jsonData2.getBytes())) + "'";
                    } else {
                        jsFunction += ", '" + new String(Base64.encode(jsonData2.getBytes(), Base64.NO_WRAP)) + "'";
                    }
                }
            }
            jsFunction += ");";
            WebViewActivity.webView.evaluateJavascript(jsFunction, null);
        });
    }

    /**
     * Only completion is passed to the page; the start callback is empty and errors are only
     * recorded.
     */
    private class MyAudioPlaybackListener implements AudioPlaybackListener {
        @Override
        public void onAudioPlaybackStarted() {
        }

        @Override
        public void onAudioPlayBackCompleted() {
            callJS("audioPlaybackCompleted", null, null);
        }

        @Override
        public void onAudioPlaybackError(Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private class MyMicrophoneListener implements MicrophoneListener {
        @Override
        public void readyForRecording() {
            callJS("micReady", null, null);
        }

        @Override
        public void startedRecording() {
            callJS("startedListening", null, null);
        }

        @Override
        public void onRecordingEnd() {
            callJS("stoppedListening", null, null);
        }

        @Override
        public void onSoundLevelChanged(double level) {
            // Sends the level as its decimal string, for example 0.5 as "0.5" before encoding.
            callJS("soundLevelChanged", String.valueOf(level), null);
        }

        @Override
        public void onMicrophoneError(Exception e) {
            // Compares exact classes, so a subclass of either timeout falls to the generic branch.
            // If getMessage() returns null, callJS drops both arguments, and the page sees no
            // error type.
            if (e.getClass() == NoSpeechTimeOutException.class)
                callJS("microphoneError", e.getMessage(), "no-speech");
            else if (e.getClass() == MaxSpeechTimeOutException.class) {
                callJS("microphoneError", e.getMessage(), "max-speech");
            } else {
                callJS("microphoneError", e.getMessage(), null);
            }
        }
    }

    private class MyStInteractionListener implements StInteractionListener {

        @Override
        public void promptUserToRespond(Response response, StLexServiceContinuation continuation) {
            // When the page has stopped the conversation, the pending turn is cancelled. A null
            // continuation in that state falls through and is stored.
            if (!inConversation && continuation != null)
            {
                //User has cancelled
                continuation.cancel();
                return;
            }

            // Saved before the text check, so continueInteraction can resume even when this prompt
            // sends nothing to the page.
            currentContinuation = continuation;
            try {
                // A prompt without text is not forwarded to the page.
                if (response.getTextResponse() == null)
                    return;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("intent", response.getIntentName())
                            .put("contentType", response.getContentType())
                            .put("inputTranscript", response.getInputTranscript())
                            .put("textResponse", response.getTextResponse());
                    // Slots and session attributes are optional. A NullPointerException while
                    // reading them leaves the object with only the four base fields.
                    try {
                        if (response.getSlots() != null) {
                            JSONObject slotJson = new JSONObject();

                            Map<String, String> slots = response.getSlots();
                            for(String key : slots.keySet()) {
                                slotJson.put(key, slots.get(key));
                            }
                            jsonObject.put("slots", slotJson);
                        }
                        if (response.getSessionAttributes() != null) {
                            jsonObject.put("session", response.getSessionAttributes());
                        }
                    } catch (NullPointerException ex) {
                        // ignore NPE looking for session attributes or slots
                    }
                } catch (JSONException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
                // Sends whatever fields were added, even if a JSONException stopped them part way.
                callJS("promptForResponse", jsonObject.toString(), null);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }

        @Override
        public void onReadyForFulfillment(Response response) {
            // Unlike the prompt path, a missing slot map still yields an empty "slots" object.
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject slotJson = new JSONObject();
                Map<String, String> slots = response.getSlots();
                // A response without slots sends an empty slots object.
                if (slots != null) {
                    for (String key : slots.keySet()) {
                        slotJson.put(key, slots.get(key));
                    }
                }

                jsonObject.put("intent", response.getIntentName())
                        .put("contentType", response.getContentType())
                        .put("inputTranscript", response.getInputTranscript())
                        .put("textResponse", response.getTextResponse())
                        .put("slots", slotJson);
            } catch (JSONException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // The page is notified before the flag is cleared; the saved continuation is left as
            // it is.
            callJS("onReadyForFulfillment", jsonObject.toString(), null);
            inConversation = false;
        }

        @Override
        public void onInteractionError(Response response, Exception ex) {
            // The error is recorded before any response field is read, so it is logged even when
            // building the JSON fails.
            FirebaseCrashlytics.getInstance().recordException(ex);
            JSONObject jsonObjectError = new JSONObject();
            try {
                JSONObject jsonObject = new JSONObject();
                // A null response throws here. The generic catch below then sends only the
                // description, with the text "null" as the second argument, which callJS encodes
                // like any other string.
                jsonObject.put("intent", response.getIntentName())
                        .put("contentType", response.getContentType())
                        .put("inputTranscript", response.getInputTranscript())
                        .put("textResponse", response.getTextResponse());
                try {
                    if (response.getSlots() != null) {
                        JSONObject slotJson = new JSONObject();
                        Map<String, String> slots = response.getSlots();
                        for (String key : slots.keySet()) {
                            slotJson.put(key, slots.get(key));
                        }
                        jsonObject.put("slots", slotJson);
                    }
                    if (response.getSessionAttributes() != null) {
                        jsonObject.put("session", response.getSessionAttributes());
                    }
                } catch (NullPointerException npe) {
                    //Ignore NPE looking for the session or slots
                    }

                jsonObjectError.put("description", "Lex call failed. " + ex.getMessage());
                // The first argument is the error description and the second is the response
                // summary with its optional slots and session.
                callJS("onInteractionError", jsonObjectError.toString(), jsonObject.toString());
            } catch (JSONException jex) {
                FirebaseCrashlytics.getInstance().recordException(jex);
                try {
                    // Used when the summary cannot be built as JSON; the message is appended
                    // directly after the fixed sentence.
                    jsonObjectError.put("description", "Lex call failed. Could not create json data." + ex.getMessage());
                    callJS("onInteractionError", jsonObjectError.toString(), "null");
                } catch (JSONException jex1) {
                    FirebaseCrashlytics.getInstance().recordException(jex1);
                }
            } catch (Exception ex1) {
                // Covers any other failure, including a null response, and sends the same
                // description as the normal path.
                FirebaseCrashlytics.getInstance().recordException(ex1);
                try {
                    jsonObjectError.put("description", "Lex call failed. " + ex.getMessage());
                    callJS("onInteractionError", jsonObjectError.toString(), "null");
                } catch (JSONException jex1) {
                    FirebaseCrashlytics.getInstance().recordException(jex1);
                }
            }
        }
    }
}
