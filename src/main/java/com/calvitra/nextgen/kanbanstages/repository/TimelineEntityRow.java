/*
 * SKELETON
 */
package com.calvitra.nextgen.kanbanstages.repository;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TimelineEntityRow {
}
