/*
 * SKELETON
 */
package com.calvitra.nextgen.kanbanstages.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class StageTimelinePeriod {
}
