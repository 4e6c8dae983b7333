/*
 * Receives output one line at a time and may fail with IOException.
 */
package com.calvitra.retrieval;

import java.io.IOException;

@FunctionalInterface
public interface LineSink {

    void accept(String line) throws IOException;
}
