/*
 * SKELETON
 */
package com.calvitra.nextgen.dto;

import java.time.LocalDateTime;
import java.util.List;

import java.time.LocalDateTime;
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
public class KanbanColumn<T> {
    private String questionsUpdatedBy;
    private LocalDateTime questionsUpdatedAt;
    private Boolean terminal;
    private String color;
    private Integer id;
    private String title;
    private Integer position;
    private List<String> items;
    private List<String> questions;
}
