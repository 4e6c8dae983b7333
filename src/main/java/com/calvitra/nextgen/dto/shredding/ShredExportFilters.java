/*
 * Export options: whether comments are included, plus column filters read null-safely through
 * columnFiltersOrEmpty().
 */
package com.calvitra.nextgen.dto.shredding;

import java.util.List;

public record ShredExportFilters(boolean withComments, List<ShredColumnFilter> columnFilters) {
    public List<ShredColumnFilter> columnFiltersOrEmpty() {
        return columnFilters == null ? List.of() : columnFilters;
    }
}
