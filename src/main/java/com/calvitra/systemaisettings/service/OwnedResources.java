package com.calvitra.systemaisettings.service;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * The closeable clients one cached chat model owns. {@link #close()} closes them in reverse order
 * of registration, once; a failure to close one is logged and does not stop the rest.
 */
@Slf4j
final class OwnedResources {

  private final List<AutoCloseable> resources = new ArrayList<>();
  private boolean closed;

  /** Registers {@code resource} to be closed with the others and returns it. */
  synchronized <T extends AutoCloseable> T own(T resource) {
    if (resource != null) {
      resources.add(resource);
    }
    return resource;
  }

  synchronized boolean isEmpty() {
    return resources.isEmpty();
  }

  void close() {
    List<AutoCloseable> toClose;
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
      toClose = new ArrayList<>(resources);
      resources.clear();
    }
    for (int i = toClose.size() - 1; i >= 0; i--) {
      try {
        toClose.get(i).close();
      } catch (Exception e) {
        log.warn("Could not close an LLM client: {}", e.getClass().getSimpleName());
      }
    }
  }
}
