/*
 * Puts a hierarchical outline together from its skeleton and per-volume expansions. The skeleton
 * is {"volumes":[{title, pageLimit, children:[sections]}], risksAndAmbiguities, alignmentSummary};
 * an expansion is {"children":[sections with subsections], risksAndAmbiguities}. Assembly replaces
 * each expanded volume's children with its expansion's children (volumes without an expansion
 * keep their skeleton sections) and appends the expansions' risks to the skeleton's.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class OutlineAssembler {

    private static final String VOLUMES = "volumes";
    private static final String CHILDREN = "children";
    private static final String RISKS = "risksAndAmbiguities";

    private OutlineAssembler() {
    }

    /** The JSON object in a model answer (markdown fences and leading prose ignored), or null. */
    static JsonNode parseOrNull(ObjectMapper objectMapper, String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        String trimmed = json.strip();
        int start = trimmed.indexOf('{');
        int end = trimmed.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            JsonNode node = objectMapper.readTree(trimmed.substring(start, end + 1));
            return node != null && node.isObject() ? node : null;
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /** The skeleton's volume titles, in volumes-array order ("" for an untitled volume). */
    static List<String> volumeTitles(JsonNode root) {
        List<String> titles = new ArrayList<>();
        JsonNode volumes = root == null ? null : root.get(VOLUMES);
        if (volumes != null && volumes.isArray()) {
            volumes.forEach(volume -> titles.add(volume.path("title").asText("")));
        }
        return titles;
    }

    /** The assembled outline JSON. */
    static String assemble(ObjectMapper objectMapper, JsonNode skeletonRoot, Map<Integer, JsonNode> expansions)
            throws JsonProcessingException {
        ObjectNode root = skeletonRoot.deepCopy();
        ArrayNode risks = root.has(RISKS) && root.get(RISKS).isArray()
                ? (ArrayNode) root.get(RISKS) : root.putArray(RISKS);
        JsonNode volumes = root.get(VOLUMES);
        if (volumes != null && volumes.isArray()) {
            for (int i = 0; i < volumes.size(); i++) {
                JsonNode expansion = expansions.get(i);
                if (expansion == null || !(volumes.get(i) instanceof ObjectNode volume)) {
                    continue;
                }
                JsonNode children = expansion.get(CHILDREN);
                if (children != null && children.isArray()) {
                    volume.set(CHILDREN, children.deepCopy());
                }
                JsonNode expansionRisks = expansion.get(RISKS);
                if (expansionRisks != null && expansionRisks.isArray()) {
                    expansionRisks.forEach(risk -> risks.add(risk.deepCopy()));
                }
            }
        }
        return objectMapper.writeValueAsString(root);
    }
}
