/*
 * SKELETON
 */
package com.calvitra.nextgen.kanbanstages.dto;

import org.jooq.JSONB;

import org.jooq.JSONB;

import org.jooq.JSONB;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StageQuestion {
    private String type;
    private String text;
    private JSONB options;
}
