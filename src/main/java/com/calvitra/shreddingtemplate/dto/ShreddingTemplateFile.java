/*
 * The portable .json form of a template, exported and imported: a fixed format name, the format
 * version, the template's name and description, and its layout. Version 1 files carry no column
 * keys or formulas; version 2 keys every column.
 */
package com.calvitra.shreddingtemplate.dto;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShreddingTemplateFile {

    /** The format name every template file carries. */
    public static final String FORMAT = "calvitra-shredding-template";

    /** The file versions that can be imported. */
    public static final Set<Integer> SUPPORTED_VERSIONS = Set.of(1, 2);

    /** The version written on export. */
    public static final int CURRENT_VERSION = 2;

    private String format;
    private Integer version;
    private String name;
    private String description;
    private ShreddingTemplateLayout layout;

    /**
     * The download file name: the template name with characters that are unsafe in file names
     * replaced by underscores, and a .json extension.
     */
    public String fileName() {
        String base = name == null || name.isBlank() ? "shredding-template" : name.trim();
        return base.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_") + ".json";
    }

    /** The file form of a stored template; group and column ids are left out, columns keyed by their ids. */
    public static ShreddingTemplateFile of(ShreddingTemplateResponse template) {
        ShreddingTemplateLayout layout = ShreddingTemplateLayout.copyOf(template);
        layout.getGroups().forEach(group -> group.setId(null));
        layout.getColumns().forEach(column -> column.setId(null));
        return new ShreddingTemplateFile(FORMAT, CURRENT_VERSION, template.getName(), template.getDescription(), layout);
    }
}
