package com.fenvivio.mobile.android.lex;

import java.util.Map;

/**
 * Handed out with a prompt: the next turn of the same conversation, carrying the bot's session attributes.
 */
public class StLexServiceContinuation {
    private final StInteractionClient client;
    private final Map<String, String> sessionAttributes;

    StLexServiceContinuation(StInteractionClient client, Map<String, String> sessionAttributes) {
        this.client = client;
        this.sessionAttributes = sessionAttributes;
    }

    public void continueWithCurrentMode() {
        client.audioInForAudioOut(sessionAttributes);
    }

    public void cancel() {
        client.cancel();
    }
}
