/*
 * Stand-in for the Lex interaction kit's MicrophoneListener (not served here): microphone events of a turn.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.listeners;

public interface MicrophoneListener {
    void readyForRecording();

    void startedRecording();

    void onRecordingEnd();

    void onSoundLevelChanged(double soundLevel);

    void onMicrophoneError(Exception e);
}
