package com.calvitra.proposaloutline.dto;

import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request body for the "Start Writing" call.
 * <p>
 * {@code writersNotesMode} selects which writer-notes channel to use.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartWritingRequestDto {

	/** Whether all sections are requested. */
	private boolean allSections;

	/** Where to build the sections from. */
	private DocumentEditorSourceEnum source;

	/** Which writer-notes channel to read. */
	private WritersNotesMode writersNotesMode;
}
