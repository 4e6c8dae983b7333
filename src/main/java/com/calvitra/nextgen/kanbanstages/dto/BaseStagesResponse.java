/*
 * What every stages answer carries besides its stages: how the board treats its gates.
 */
package com.calvitra.nextgen.kanbanstages.dto;

import com.calvitra.nextgen.enums.GateMode;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BaseStagesResponse {
    private GateMode gateMode;
}
