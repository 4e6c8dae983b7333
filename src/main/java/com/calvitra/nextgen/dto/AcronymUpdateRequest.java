/*
 * Request body with per-acronym criticality and notes updates, selected by index, plus an
 * inconsistent-form flag.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.acronym.dto.AcronymCriticality;

import java.util.List;

import lombok.Data;

@Data
public class AcronymUpdateRequest {

	private List<AcronymUpdate> acronymUpdates;
	/**
	 * Boxed, so it can be null as well as true or false.
	 */
	private Boolean inconsistentFormEnabled;

	@Data
	public static class AcronymUpdate {
		private Integer acronymIndex;
		private AcronymCriticality criticality;
		private String notes;
	}
}
