/*
 * Three-valued origin tag stored in OutlineDictionaryDto.source; NONE goes with the NONE sentinel.
 */
package com.calvitra.proposaloutline.dto;

/** Where the outline's dictionary came from. */
public enum OutlineDictionarySource {
    SAVED,
    DEFAULT,
    NONE
}
