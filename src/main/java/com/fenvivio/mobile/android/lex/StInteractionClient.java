package com.fenvivio.mobile.android.lex;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.lex.interactionkit.Response;
import com.amazonaws.mobileconnectors.lex.interactionkit.exceptions.MaxSpeechTimeOutException;
import com.amazonaws.mobileconnectors.lex.interactionkit.exceptions.NoSpeechTimeOutException;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.AudioPlaybackListener;
import com.amazonaws.mobileconnectors.lex.interactionkit.listeners.MicrophoneListener;
import com.amazonaws.regions.Regions;
import com.amazonaws.util.HttpUtils;
import com.fenvivio.mobile.android.R;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs voice turns with a Lex bot: records one utterance from the microphone, posts it to the bot's
 * PostContent endpoint (SigV4-signed with the Cognito credentials), plays the spoken reply and hands
 * the reply to the interaction listener by its dialog state. Listeners are called on the main thread.
 */
public class StInteractionClient {
    private static final int SAMPLE_RATE = 16000;
    // The microphone is read in 100 ms chunks; each chunk reports one sound level.
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;
    private static final int NO_SPEECH_TIMEOUT_MS = 4000;
    private static final int MAX_SPEECH_MS = 15000;
    private static final int END_OF_SPEECH_SILENCE_MS = 800;
    // RMS level (share of full scale) above which a chunk counts as speech.
    private static final double SPEECH_LEVEL = 0.02;

    private final Context context;
    private final CognitoCredentialsProvider credentialsProvider;
    private final Regions region;
    private final String botName;
    private final String botAlias;
    private final String endpoint;
    private final File replyFile;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AudioPlaybackListener audioPlaybackListener;
    private MicrophoneListener microphoneListener;
    private StInteractionListener interactionListener;
    // Each turn gets a number; cancel() moves it on, so a cancelled turn reports nothing more.
    private volatile int currentTurn;
    private MediaPlayer player;

    public StInteractionClient(Context context, CognitoCredentialsProvider credentialsProvider, Regions region,
                               String botName, String botAlias) {
        this.context = context;
        this.credentialsProvider = credentialsProvider;
        this.region = region;
        this.botName = botName;
        this.botAlias = botAlias;
        this.endpoint = context.getString(R.string.lex_endpoint);
        this.replyFile = new File(context.getCacheDir(), "lex-reply.mp3");
    }

    public void setAudioPlaybackListener(AudioPlaybackListener audioPlaybackListener) {
        this.audioPlaybackListener = audioPlaybackListener;
    }

    public void setMicrophoneListener(MicrophoneListener microphoneListener) {
        this.microphoneListener = microphoneListener;
    }

    public void setInteractionListener(StInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Runs one turn in the background: speech in, the bot's spoken reply out.
     */
    public void audioInForAudioOut(Map<String, String> sessionAttributes) {
        int turn;
        synchronized (this) {
            turn = ++currentTurn;
        }
        new Thread(() -> runTurn(turn, sessionAttributes), "lex-turn").start();
    }

    /**
     * Stops the running turn: the microphone closes, playback stops and no listener hears of it again.
     */
    public void cancel() {
        synchronized (this) {
            currentTurn++;
        }
        mainHandler.post(() -> {
            if (player != null) {
                player.release();
                player = null;
            }
        });
    }

    private void runTurn(int turn, Map<String, String> sessionAttributes) {
        byte[] audio;
        try {
            audio = record(turn);
        } catch (Exception e) {
            post(turn, () -> microphoneListener.onMicrophoneError(e));
            return;
        }
        if (audio == null) {
            return;
        }
        try {
            Response response = postContent(audio, sessionAttributes);
            post(turn, () -> play(turn, response));
        } catch (Exception e) {
            post(turn, () -> interactionListener.onInteractionError(null, e));
        }
    }

    /**
     * Records 16 kHz mono PCM until the speaker pauses. Returns null if the turn was cancelled.
     */
    private byte[] record(int turn) throws Exception {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), CHUNK_SAMPLES * 4);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("The microphone could not be opened");
        }
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        short[] samples = new short[CHUNK_SAMPLES];
        byte[] bytes = new byte[CHUNK_SAMPLES * 2];
        int recordedMs = 0, speechMs = -1, silenceMs = 0;
        try {
            recorder.startRecording();
            post(turn, () -> microphoneListener.readyForRecording());
            while (turn == currentTurn) {
                int read = recorder.read(samples, 0, CHUNK_SAMPLES);
                if (read <= 0) {
                    throw new IllegalStateException("The microphone read failed: " + read);
                }
                double sum = 0;
                for (int i = 0; i < read; i++) {
                    sum += (double) samples[i] * samples[i];
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                audio.write(bytes, 0, read * 2);
                double level = Math.sqrt(sum / read) / Short.MAX_VALUE;
                post(turn, () -> microphoneListener.onSoundLevelChanged(level));

                int chunkMs = read * 1000 / SAMPLE_RATE;
                recordedMs += chunkMs;
                if (level >= SPEECH_LEVEL) {
                    if (speechMs < 0) {
                        speechMs = 0;
                        post(turn, () -> microphoneListener.startedRecording());
                    }
                    silenceMs = 0;
                } else if (speechMs >= 0) {
                    silenceMs += chunkMs;
                }
                if (speechMs >= 0) {
                    speechMs += chunkMs;
                }
                if (speechMs < 0 && recordedMs >= NO_SPEECH_TIMEOUT_MS) {
                    throw new NoSpeechTimeOutException("No speech was heard");
                }
                if (speechMs >= MAX_SPEECH_MS) {
                    throw new MaxSpeechTimeOutException("The speech went on for too long");
                }
                if (silenceMs >= END_OF_SPEECH_SILENCE_MS) {
                    post(turn, () -> microphoneListener.onRecordingEnd());
                    return audio.toByteArray();
                }
            }
            return null;
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    /**
     * Sends the utterance to the bot (Lex runtime PostContent) and keeps the spoken reply in replyFile.
     */
    private Response postContent(byte[] audio, Map<String, String> sessionAttributes) throws Exception {
        AWSCredentials credentials = credentialsProvider.getCredentials();
        String path = "/bot/" + botName + "/alias/" + botAlias + "/user/" + credentialsProvider.getIdentityId() + "/content";

        DefaultRequest<Void> request = new DefaultRequest<>("lex");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create(endpoint));
        request.setResourcePath(path);
        request.addHeader("Content-Type", "audio/l16; rate=16000; channels=1");
        request.addHeader("Accept", "audio/mpeg");
        request.addHeader("x-amz-lex-session-attributes", Base64.encodeToString(
                new JSONObject(sessionAttributes).toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        request.setContent(new ByteArrayInputStream(audio));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("lex");
        signer.setRegionName(region.getName());
        signer.sign(request, credentials);

        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + HttpUtils.urlEncode(path, true)).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(audio.length);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // HttpURLConnection writes Host itself, with the same value.
                if (!header.getKey().equalsIgnoreCase("Host")) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(audio);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Lex answered " + status + ": " + new String(readAll(connection.getErrorStream()), StandardCharsets.UTF_8));
            }
            try (OutputStream out = new FileOutputStream(replyFile)) {
                out.write(readAll(connection.getInputStream()));
            }
            return new Response(connection.getHeaderField("x-amz-lex-intent-name"),
                    connection.getHeaderField("x-amz-lex-dialog-state"),
                    connection.getHeaderField("x-amz-lex-message"),
                    jsonHeader(connection, "x-amz-lex-slots"),
                    jsonHeader(connection, "x-amz-lex-session-attributes"),
                    connection.getContentType(),
                    connection.getHeaderField("x-amz-lex-input-transcript"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Plays the reply (main thread), then hands it on. A reply without audio is handed on at once.
     */
    private void play(int turn, Response response) {
        if (replyFile.length() == 0) {
            handOver(response);
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            audioPlaybackListener.onAudioPlaybackStarted();
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (turn != currentTurn) {
                return;
            }
            mp.release();
            player = null;
            audioPlaybackListener.onAudioPlayBackCompleted();
            handOver(response);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (turn == currentTurn) {
                mp.release();
                player = null;
                audioPlaybackListener.onAudioPlaybackError(new IOException("Playback failed: " + what + "/" + extra));
                handOver(response);
            }
            return true;
        });
        try {
            mediaPlayer.setDataSource(replyFile.getPath());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            mediaPlayer.release();
            player = null;
            audioPlaybackListener.onAudioPlaybackError(e);
            handOver(response);
        }
    }

    private void handOver(Response response) {
        String state = String.valueOf(response.getDialogState());
        switch (state) {
            case "ElicitIntent":
            case "ElicitSlot":
            case "ConfirmIntent":
                Map<String, String> attributes = response.getSessionAttributes();
                interactionListener.promptUserToRespond(response,
                        new StLexServiceContinuation(this, attributes != null ? attributes : new HashMap<>()));
                break;
            case "ReadyForFulfillment":
            case "Fulfilled":
                interactionListener.onReadyForFulfillment(response);
                break;
            default:
                interactionListener.onInteractionError(response, new Exception("The bot ended the dialog: " + state));
        }
    }

    /** Runs r on the main thread unless the turn has been cancelled by then. */
    private void post(int turn, Runnable r) {
        mainHandler.post(() -> {
            if (turn == currentTurn) {
                r.run();
            }
        });
    }

    private static Map<String, String> jsonHeader(HttpURLConnection connection, String name) throws Exception {
        String value = connection.getHeaderField(name);
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject(new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8));
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.getString(key));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }
}
