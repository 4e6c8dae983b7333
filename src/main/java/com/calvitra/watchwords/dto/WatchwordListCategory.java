package com.calvitra.watchwords.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A workspace watchword list category. A category sent without an id is new.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WatchwordListCategory {

    private UUID id;
    private String name;
}
