/*
 * Error body that takes the code and user message from a requirement-type error code and adds
 * details specific to the call.
 */
package com.calvitra.proposaloutline.dto;

import com.calvitra.proposaloutline.exception.RequirementTypeErrorCode;

public record RequirementTypeErrorResponse(String errorCode, String message, String details) {

	/**
	 * Both texts come from the enum value.
	 */
	public static RequirementTypeErrorResponse from(RequirementTypeErrorCode code, String details) {
		return new RequirementTypeErrorResponse(code.getCode(), code.getUserMessage(), details);
	}
}
