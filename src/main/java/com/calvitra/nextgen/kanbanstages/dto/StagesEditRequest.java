/*
 * SKELETON
 */
package com.calvitra.nextgen.kanbanstages.dto;

import java.util.List;

import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StagesEditRequest<T> {
    private String gateMode;
    private List<String> stages;
}
