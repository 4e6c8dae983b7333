/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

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
public class KanbanColumn<T> {
    private Integer id;
    private Integer position;
    private List<String> questions;
    private String title;
    private List<String> items;
}
