package com.calvitra.visi.everywhere;

import com.calvitra.common.ContextManager;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;
import com.calvitra.visi.everywhere.dto.VisiToolScope;
import com.calvitra.visi.everywhere.service.VisiDataFence;
import com.calvitra.visi.everywhere.service.VisiEverywhereToolRegistry;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.ToolCallback;

/**
 * One chat turn's view of a page's Visi Everywhere tools: resolved by the registry behind a data fence, each call
 * carrying the turn's scope (the caller with their request context, the workspace, the page params, a fresh memo).
 */
final class VisiPageTools {

    private final Map<String, ToolCallback> tools;
    private final VisiToolScope scope;

    VisiPageTools(VisiEverywhereToolRegistry registry, VisiPageDefinition page, String username, int workspaceId,
            Map<String, String> params) {
        tools = Arrays.stream(registry.resolve(page, VisiDataFence.newFence()))
                .collect(Collectors.toMap(tool -> tool.getToolDefinition().name(), Function.identity()));
        scope = new VisiToolScope(username, workspaceId, params, ContextManager.initContext(username, workspaceId));
        ContextManager.clearContext();
    }

    /** One tool call as the chat model makes it: JSON arguments in, the JSON inside the tool-output fence out. */
    String call(String name, String arguments) {
        String fenced = tools.get(name).call(arguments, new ToolContext(scope.asToolContext()));
        return fenced.substring(fenced.indexOf('\n') + 1, fenced.lastIndexOf('\n'));
    }
}
