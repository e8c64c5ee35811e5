/*
 * Stand-in for the Lex interaction kit's Response (com.amazonaws.mobileconnectors.lex.interactionkit,
 * not served here): one bot reply, with the members the app calls.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit;

import java.util.Map;

public class Response {
    private final String intentName;
    private final String dialogState;
    private final String textResponse;
    private final Map<String, String> slots;
    private final Map<String, String> sessionAttributes;
    private final String contentType;
    private final String inputTranscript;

    public Response(String intentName, String dialogState, String textResponse, Map<String, String> slots,
                    Map<String, String> sessionAttributes, String contentType, String inputTranscript) {
        this.intentName = intentName;
        this.dialogState = dialogState;
        this.textResponse = textResponse;
        this.slots = slots;
        this.sessionAttributes = sessionAttributes;
        this.contentType = contentType;
        this.inputTranscript = inputTranscript;
    }

    public String getIntentName() { return intentName; }

    /** The Lex dialog state: ElicitIntent, ConfirmIntent, ElicitSlot, ReadyForFulfillment, Fulfilled or Failed. */
    public String getDialogState() { return dialogState; }

    public String getTextResponse() { return textResponse; }

    public Map<String, String> getSlots() { return slots; }

    public Map<String, String> getSessionAttributes() { return sessionAttributes; }

    public String getContentType() { return contentType; }

    public String getInputTranscript() { return inputTranscript; }
}
