/*
 * Projects a page definition onto the four fields shown to clients; from reads each one straight
 * from the definition, with no filtering or defaults.
 */
package com.calvitra.visi.everywhere.dto;

import java.util.List;

/**
 * One enabled page as surfaced to a client, built from its {@link VisiPageDefinition}.
 */
public record VisiEnabledPage(String pageId, List<String> identityParams, boolean supportsCitations,
        List<String> summaryIgnoredStateKeys) {

    public static VisiEnabledPage from(VisiPageDefinition definition) {
        return new VisiEnabledPage(definition.pageId(), definition.identityParams(), definition.supportsCitations(),
                definition.summaryIgnoredStateKeys());
    }
}
