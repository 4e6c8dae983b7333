/*
 * Immutable record bundling what one shred run needs: the execution context, the analysis target,
 * the ShreddingService to call, the Intercom event, an int analysis event and the document.
 */
package com.calvitra.mcp.dto;

import com.calvitra.intercom.enums.IntercomEvents;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.nextgen.service.shredding.ShreddingService;

public record McpResolvedShredContext(
        McpExecutionContext executionContext,
        McpAnalysisTarget analysisTarget,
        ShreddingService shreddingService,
        IntercomEvents intercomEvent,
        int analysisEvent,
        NextgenDocument document
) {
}
