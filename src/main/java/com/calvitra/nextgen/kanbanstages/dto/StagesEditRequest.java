/*
 * Body of a stages save: the board's gate mode and the full list of stages to keep, new ones
 * without an id.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import com.calvitra.nextgen.enums.GateMode;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StagesEditRequest<T extends StageDTO> {
    private GateMode gateMode;
    private List<T> stages;
}
