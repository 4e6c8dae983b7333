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
public class StageDTO {
    private List<String> questions;
    private String name;
    private Integer id;
    private String color;
    private Integer position;
    private String terminal;
}
