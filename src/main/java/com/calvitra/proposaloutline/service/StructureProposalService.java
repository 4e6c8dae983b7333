/*
 * Asks the configured LLM to group required points into a tier label and a list of top-level group
 * titles, and returns StructureProposal.flatFallback() whenever that cannot be done. propose runs
 * up to two attempts through proposeViaLlm. Each attempt builds a size-capped digest of the
 * requirements and sends a system prompt carrying the type's conventions plus a user prompt
 * carrying the label and digest. It then parses the reply through OutlineJsonRecovery into
 * StructureLlmResponse. Token usage for the STRUCTURE phase and any digest truncation are reported
 * to the run recorder and metrics, which are lazily injected fields that start out as local
 * default instances.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.proposaloutline.dto.RequiredPoint;
import com.calvitra.proposaloutline.dto.StructureProposal;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Generates the proposed top-level outline structure — the tier label and first-tier groups — from the required
 * points plus the document type's grouping conventions.
 * <p>
 * The LLM only groups the requirements and, where the document implies one, names a tier — it never invents
 * requirements.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StructureProposalService {

    /**
     * Sampling temperature and token cap, passed to the provider's chat options on every attempt.
     */
    static final double PROPOSAL_TEMPERATURE = 0.2;
    static final int PROPOSAL_MAX_TOKENS = 800;

    /**
     * This counts total tries, not retries: 2 means one initial call plus one more.
     */
    static final int PROPOSAL_ATTEMPTS = 2;

    // Character budget for the requirements digest in the prompt.
    static final int MAX_REQUIREMENTS_BLOCK_CHARS = 60000;

    // Appended when the digest had to drop requirement groups.
    private static final String DROPPED_CLUSTERS_NOTE_TEMPLATE = "... plus %d more requirement group(s) not shown — "
            + "design groups that can also accommodate them.";

    // %s = the document type's grouping conventions (empty when it declares none).
    static final String SYSTEM_PROMPT = """
            You design the TOP-LEVEL structure of a proposal outline from the requirements the
            proposal must respond to. Group the requirements into top-level groups and sections that
            together cover ALL of them. Choose a tier name the document implies (e.g. Volume, Part,
            Section) or leave it blank for a flat list. Propose 2-8 top-level groups grounded in the
            requirements — do NOT invent groups the requirements do not support.

            The document type suggests these grouping CONVENTIONS (a naming/ordering hint only, never
            a required section list):
            %s

            Reply with STRICT JSON ONLY, no prose, in exactly this shape:
            {"tierLabel":"<top-level tier name, or empty string for a flat outline>",
             "groups":["<top-level group title>", "..."],
             "rationale":"<one sentence>"}
            """;

    // %s = the document label, then the requirements digest.
    static final String USER_TEMPLATE = """
            DOCUMENT LABEL: %s

            REQUIREMENTS TO COVER, grouped by source section and category
            (section | category | how many | example requirements):
            %s
            """;

    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final OutlineJsonRecovery jsonRecovery;

    // Field-injected lazily; the defaults apply until injection.
    @Lazy
    @Autowired
    private OutlineMetrics outlineMetrics = new OutlineMetrics(new SimpleMeterRegistry());

    /**
     * The field is not final, so Lombok's generated constructor skips it, and an instance built
     * directly keeps this initializer's recorder.
     */
    @Lazy
    @Autowired
    private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * Proposes the structure. Never throws — an empty-requirements packet, missing AI settings, or any LLM/parse
     * failure degrades to {@link StructureProposal#flatFallback()}. Tries up to {@link #PROPOSAL_ATTEMPTS} times on a
     * failure or empty {@code groups}.
     */
    public StructureProposal propose(
            Integer outlineId,
            OutlineRunRecorder.Segment segment,
            String label,
            String conventions,
            List<RequiredPoint> requirements,
            SystemAiSettingsResolvedDto aiSettings
    ) {
        // A null list is treated the same as an empty one, and no LLM call is made.
        if (requirements == null || requirements.isEmpty()) {
            // Nothing to structure.
            return StructureProposal.flatFallback();
        }

        // Attempts are independent, and any failure comes back as null so the loop moves on; for
        // example, if attempt 1 fails to parse and attempt 2 returns groups, that second result is
        // returned.
        for (int attempt = 1; attempt <= PROPOSAL_ATTEMPTS; attempt++) {
            StructureProposal llm = proposeViaLlm(outlineId, segment, label, conventions, requirements, aiSettings, attempt);
            if (llm != null) {
                return llm;
            }
        }
        return StructureProposal.flatFallback();
    }

    /**
     * One proposal attempt. {@code null} on any failure or empty groups (the caller retries); a parsed proposal
     * otherwise. Blank group titles are dropped; an empty surviving list is a {@code null} (retry).
     */
    private StructureProposal proposeViaLlm(
            Integer outlineId,
            OutlineRunRecorder.Segment segment,
            String label,
            String conventions,
            List<RequiredPoint> requirements,
            SystemAiSettingsResolvedDto aiSettings,
            int attempt
    ) {
        // Missing settings fail every attempt the same way, so propose ends on the fallback
        // without ever calling the model.
        if (aiSettings == null) {
            return null;
        }
        try {
            // The digest is rebuilt on every attempt, so a capped digest records its degrade once
            // per attempt.
            String reqs = renderRequirementsBlock(outlineId, segment, requirements);
            // The client attributes usage to the segment and routes token counts to the recorder
            // under the STRUCTURE phase.
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, segment.attribution(),
                    runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.STRUCTURE));
            // defaultString turns a null conventions or label into empty text before formatting;
            // otherwise String.formatted would insert the literal text null into the prompt.
            String raw = chatClient.prompt()
                    .system(SYSTEM_PROMPT.formatted(StringUtils.defaultString(conventions)))
                    .user(USER_TEMPLATE.formatted(StringUtils.defaultString(label), reqs))
                    .options(providerResolver.chatOptionsFor(aiSettings, PROPOSAL_TEMPERATURE, PROPOSAL_MAX_TOKENS))
                    .call()
                    .content();

            // Parsing goes through OutlineJsonRecovery with a context tag and the segment
            // attribution, and a null result is handled below like an empty reply.
            StructureLlmResponse parsed = jsonRecovery.parse(raw, StructureLlmResponse.class, "outline-structure-proposal",
                    segment.attribution());
            if (parsed == null || parsed.groups() == null || parsed.groups().isEmpty()) {
                log.warn("Structure proposal returned no groups (attempt {} of {})", attempt, PROPOSAL_ATTEMPTS);
                return null;
            }

            // Null and blank titles are removed before wrapping; for example, ["Technical", " ",
            // "Pricing"] yields two groups.
            List<StructureProposal.StructureGroup> groups = parsed.groups().stream()
                    .filter(StringUtils::isNotBlank)
                    .map(StructureProposal.StructureGroup::new)
                    .toList();
            if (groups.isEmpty()) {
                return null;
            }

            // A null tierLabel becomes an empty string, while rationale is passed through as
            // returned and may be null; the status is the literal PROPOSED.
            return new StructureProposal(
                    StringUtils.defaultString(parsed.tierLabel()),
                    groups,
                    "PROPOSED",
                    parsed.rationale());
        } catch (Exception e) {
            // Catches every Exception, including parse and network errors, so the loop receives
            // null and tries again; only the message is logged.
            log.warn("Structure proposal LLM call failed (attempt {} of {}): {}", attempt, PROPOSAL_ATTEMPTS, e.getMessage());
            return null;
        }
    }

    /**
     * Digest of the requirements for the proposal prompt, capped at {@link #MAX_REQUIREMENTS_BLOCK_CHARS}. When groups
     * are dropped, the degrade is recorded and a note on the dropped count is appended.
     */
    private String renderRequirementsBlock(Integer outlineId, OutlineRunRecorder.Segment segment,
                                           List<RequiredPoint> requirements) {
        // RequirementDigest decides which clusters fit within the character budget, and isComplete
        // means none were dropped.
        RequirementDigest.Digest digest = RequirementDigest.render(requirements, MAX_REQUIREMENTS_BLOCK_CHARS);
        if (digest.isComplete()) {
            return digest.text();
        }

        // Logs shown versus total clusters; for example, 40 total with 6 dropped reports 34 of 40.
        log.warn("Structure proposal digest capped at {} of {} requirement group(s) ({} char budget)",
                digest.totalClusters() - digest.droppedClusters(), digest.totalClusters(), MAX_REQUIREMENTS_BLOCK_CHARS);
        // The degrade is recorded both in the global metrics and in this segment's run record.
        outlineMetrics.recordDegrade(OutlineMetrics.Degrade.REQUIREMENTS_BLOCK_CAPPED);
        runRecorder.recordDegrade(segment, OutlineMetrics.Degrade.REQUIREMENTS_BLOCK_CAPPED);
        // The note is appended after the budgeted text, so the final block can exceed the cap by
        // the note's length.
        return digest.text() + DROPPED_CLUSTERS_NOTE_TEMPLATE.formatted(digest.droppedClusters());
    }

    /** LLM JSON shape for the structure proposal. */
    public record StructureLlmResponse(String tierLabel, List<String> groups, String rationale) { }
}
