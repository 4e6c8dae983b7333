package com.calvitra.collection.domain;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A status recorded for a collection document, with the error of a failure. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RagDocumentStatus {
	private Integer ragDocumentId;
	private RagDocumentStatusEnum status;
	private OffsetDateTime statusDate;
	private String errorMessage;
}
