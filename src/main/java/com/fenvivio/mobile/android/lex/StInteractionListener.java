package com.fenvivio.mobile.android.lex;

import com.amazonaws.mobileconnectors.lex.interactionkit.Response;

/**
 * Receives the outcome of each Lex turn run by StInteractionClient, on the main thread.
 */
public interface StInteractionListener {
    /** The bot asks again; the continuation runs the next turn. */
    void promptUserToRespond(Response response, StLexServiceContinuation continuation);

    /** The bot has all it needs for the intent. */
    void onReadyForFulfillment(Response response);

    /** The bot failed the dialog, or the turn could not be sent (response is then null). */
    void onInteractionError(Response response, Exception e);
}
