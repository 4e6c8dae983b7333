/*
 * Lifecycle states of a run; every state except ACTIVE counts as terminal.
 */
package com.calvitra.sse.api;

public enum RunState {
  ACTIVE,
  SUCCEEDED,
  FAILED,
  CANCELLED;

  public boolean isTerminal() {
    return this != ACTIVE;
  }
}
