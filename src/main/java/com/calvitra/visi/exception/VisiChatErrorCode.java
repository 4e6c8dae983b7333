/*
 * Pairs each Visi chat failure kind with a stable code string and a message that can be shown to
 * the user. The Visi exceptions in this package hold one of these constants, so a caller can read
 * both texts from the exception without matching on exception text. Each constant is fixed when
 * the enum loads and holds no mutable state.
 */
package com.calvitra.visi.exception;

public enum VisiChatErrorCode {

    RAG_UPSTREAM_AUTH(
            "RAG_UPSTREAM_AUTH",
            "The document search service rejected the request. Please contact your administrator."),
    RAG_UPSTREAM_UNAVAILABLE(
            "RAG_UPSTREAM_UNAVAILABLE",
            "The document search service is temporarily unavailable. Please try again."),
    RATE_LIMIT(
            "RATE_LIMIT",
            "You've sent too many messages in a short period. Please wait a moment and try again."),
    SUMMARY_RATE_LIMIT(
            "SUMMARY_RATE_LIMIT",
            "Visi has read enough pages for the moment. Please wait a minute and try again."),
    /**
     * Default code of a VisiUnavailableException built with no arguments.
     */
    AI_DISABLED(
            "AI_DISABLED",
            "Generative AI is unavailable right now. Contact your administrator."),
    /**
     * Always carried by VisiCollectionsUnavailableException.
     */
    COLLECTIONS_UNAVAILABLE(
            "COLLECTIONS_UNAVAILABLE",
            "Collections and attached documents are unavailable right now. Remove them or start a new chat to keep using Visi."),
    INVALID_PROMPT(
            "INVALID_PROMPT",
            "Your message is empty. Please type a question and try again."),
    LLM_STREAM_ERROR(
            "LLM_STREAM_ERROR",
            "The AI assistant ran into a problem generating a response. Please try again."),
    EMPTY_ANSWER(
            "EMPTY_ANSWER",
            "Visi didn't come back with an answer this time. Please try again."),
    SUMMARY_TIMEOUT(
            "SUMMARY_TIMEOUT",
            "Visi took too long to read this page. Please try again."),
    CHAT_TIMEOUT(
            "CHAT_TIMEOUT",
            "Visi took too long to answer. Please try again."),
    UNKNOWN_PAGE(
            "UNKNOWN_PAGE",
            "Visi does not recognise this page. Please refresh and try again."),
    INVALID_REQUEST(
            "INVALID_REQUEST",
            "Visi could not read what this page sent it. Please refresh and try again."),
    UNKNOWN_CONVERSATION(
            "UNKNOWN_CONVERSATION",
            "That conversation is no longer available. It may have been deleted."),
    CONVERSATION_NOT_ON_THIS_PAGE(
            "CONVERSATION_NOT_ON_THIS_PAGE",
            "That conversation belongs to another page. Open that page to carry on with it."),
    /**
     * The message is joined from two literals at compile time, leaving exactly one space between
     * "than" and "answering".
     */
    PAGE_STATE_UNUSABLE(
            "PAGE_STATE_UNUSABLE",
            "Visi could not read what you have on screen, so it has not answered rather than"
                    + " answering from the wrong view. Please refresh and try again."),
    STREAM_CAPACITY(
            "STREAM_CAPACITY",
            "Visi is busy right now. Please try again in a moment."),
    LLM_CONTENT_FILTERED(
            "LLM_CONTENT_FILTERED",
            "The AI provider's content filter has filtered this response. Try rephrasing your request."),
    GRAPHIC_FAILED(
            "GRAPHIC_FAILED",
            "Visi couldn't create the diagram. Try again."),
    GRAPHIC_TIMEOUT(
            "GRAPHIC_TIMEOUT",
            "Creating this graphic took too long. Please try again."),
    INTERNAL(
            "INTERNAL",
            "Something went wrong while processing your request. Please try again.");

    /**
     * In every constant this text equals the constant's own name. Renaming a constant does not
     * change this string, so the two would then differ.
     */
    private final String code;
    /**
     * Plain text for end users; none of the messages holds a placeholder to fill in.
     */
    private final String userMessage;

    /**
     * Both arguments are stored as given; no constant passes null.
     */
    VisiChatErrorCode(String code, String userMessage) {
        this.code = code;
        this.userMessage = userMessage;
    }

    public String getCode() {
        return code;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
