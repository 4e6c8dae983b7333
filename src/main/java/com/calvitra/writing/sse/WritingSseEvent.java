/*
 * Pairs an SSE event name with its text; the complete factories name the event "complete", which
 * is what isComplete checks.
 */
package com.calvitra.writing.sse;

public record WritingSseEvent(String eventName, String text) {

  public static final String COMPLETE_EVENT = "complete";

  public static WritingSseEvent text(String eventName, String text) {
    return new WritingSseEvent(eventName, text);
  }

  public static WritingSseEvent complete() {
    return new WritingSseEvent(COMPLETE_EVENT, "");
  }

  public static WritingSseEvent complete(String message) {
    return new WritingSseEvent(COMPLETE_EVENT, message);
  }

  public boolean isComplete() {
    // Calling equals on the constant makes a null event name return false instead of throwing.
    return COMPLETE_EVENT.equals(eventName);
  }
}
