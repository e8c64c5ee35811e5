/*
 * Stand-in for the Lex interaction kit's AudioPlaybackListener (not served here): playback of the bot's reply.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.listeners;

public interface AudioPlaybackListener {
    void onAudioPlaybackStarted();

    void onAudioPlayBackCompleted();

    void onAudioPlaybackError(Exception e);
}
