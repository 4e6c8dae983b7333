/*
 * Optional body of the re-extract request: whether to re-run classification too.
 */
package com.calvitra.proposaloutline.dto;

public record ReExtractRequestDto(boolean reclassify) {
}
