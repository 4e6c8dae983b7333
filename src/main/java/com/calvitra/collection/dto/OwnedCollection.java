/*
 * Builder-made Lombok bean for one owned collection, with getters and setters but no no-args
 * constructor.
 */
package com.calvitra.collection.dto;

import com.calvitra.settings.dto.CollectionCategory;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * One collection a workspace user owns: its {@code id}, its {@code title}, its
 * {@link CollectionCategory categories}, and its {@code documentCount}.
 */
@Data
@Builder
public class OwnedCollection {
    private int id;
    private String title;
    private List<CollectionCategory> categories;
    /**
     * Primitive int, so an unset count is 0 rather than null.
     */
    private int documentCount;
}
