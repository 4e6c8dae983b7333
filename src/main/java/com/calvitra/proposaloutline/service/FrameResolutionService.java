/*
 * Picks the reading-guidance frame for an outline run from its primary document. A document with a
 * built-in type key gets its registry frame. A document without one gets the frame stored inside
 * its characterization JSON, or else a frame an LLM synthesizes from the document's label and a
 * classification sample. A freshly synthesized frame is written back into the characterization
 * JSON through an ownership-checked transaction, so later segments and resumes take the stored
 * path and see the same guidance. When synthesis yields nothing, a degrade is recorded on the
 * metrics and on the run segment, and the run continues with the UNKNOWN registry frame carrying
 * the document's label.
 */
package com.calvitra.proposaloutline.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineDocument;
import com.calvitra.proposaloutline.exception.OutlineSourceException;
import com.calvitra.proposaloutline.frame.DocumentFrame;
import com.calvitra.proposaloutline.frame.DocumentFrameRegistry;
import com.calvitra.proposaloutline.frame.OutlineDocumentType;
import com.calvitra.proposaloutline.repository.ProposalOutlineDocumentRepository;
import com.calvitra.proposaloutline.repository.ProposalOutlineRepository;
import com.calvitra.systemaisettings.dto.SystemAiSettingsResolvedDto;
import com.calvitra.systemaisettings.service.ConfiguredLlmProviderResolver;
import com.calvitra.visi.service.VisiLlmResponseHelper;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.JSONB;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Resolves the {@link DocumentFrame} for a run.
 *
 * <p>The frame — {@code howToRead}, where required points live, and how to map the document to the outline —
 * is persisted on the primary's {@code characterization.frame} once synthesized. Three postures:
 *
 * <ul>
 *   <li><b>Built-in KEY</b> (the document already carries a {@link OutlineDocumentType} key) — resolve the
 *       registry frame, no LLM call.
 *   <li><b>No key, no stored frame</b> — synthesize {@code howToRead}/{@code whereRequiredPointsLive}/
 *       {@code howToMapToOutline} from a label + sample, persist it, and return a synthesized frame whose
 *       {@code classificationSignals} is {@code "synthesized"}.
 *   <li><b>Already synthesized</b> (a prior segment persisted the frame) — return the stored frame verbatim.
 * </ul>
 *
 * <p>Synthesis makes up to {@link #SYNTHESIS_ATTEMPTS} attempts; if every attempt fails, the degrade is
 * recorded via both {@link OutlineMetrics} and {@link OutlineRunRecorder} and the generic UNKNOWN frame is
 * returned, relabelled with the document's label.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class FrameResolutionService {

    /** Synthesis posture — low temperature and a small completion budget keep the three strings concrete. */
    static final double SYNTHESIS_TEMPERATURE = 0.2;
    /**
     * Passed, together with the temperature, to providerResolver.chatOptionsFor on every attempt.
     */
    static final int SYNTHESIS_MAX_TOKENS = 900;

    /**
     * Synthesis attempts before falling back to the UNKNOWN frame.
     */
    static final int SYNTHESIS_ATTEMPTS = 2;

    /**
     * The property name inside the characterization JSON. readStoredFrame and persistFrame both
     * use it, so they always read and write the same field.
     */
    static final String FRAME_KEY = "frame";

    /**
     * The JSON keys this prompt names match the component names of FrameSynthesisLlmResponse,
     * which is what the reply is parsed into.
     */
    static final String SYNTHESIS_SYSTEM_PROMPT = """
            You write reading guidance for a proposal-outline pipeline handling a document type it
            has no built-in knowledge of. Given the document's label and a sample, produce the same
            three guidance strings the pipeline's built-in frames provide. Be concrete and grounded
            ONLY in what the sample shows — never invent sections that are not evidenced.

            Reply with STRICT JSON ONLY, no prose, in exactly this shape:
            {"howToRead":"<how to read/organize this document's content, one dense paragraph>",
             "whereRequiredPointsLive":"<where the mandatory/response-relevant points are stated>",
             "howToMapToOutline":"<how to organize this document into an appropriate top-level structure
              and its sections/subsections (up to 3 levels, sized to how much the document requires)>"}
            """;

    /**
     * Filled by String.formatted with the label first and the sample second. Percent signs inside
     * either argument are passed through as text, not read as format specifiers.
     */
    static final String SYNTHESIS_USER_TEMPLATE = """
            DOCUMENT LABEL: %s

            DOCUMENT SAMPLE (may be truncated):
            %s
            """;

    private final DocumentFrameRegistry frameRegistry;
    private final VisiLlmResponseHelper llmResponseHelper;
    private final ConfiguredLlmProviderResolver providerResolver;
    private final ProposalOutlineDocumentRepository documentRepository;
    private final ProposalDocumentStreamingService streamingService;
    private final ObjectMapper objectMapper;
    private final OutlineJsonRecovery jsonRecovery;

    // Field-injected behind @Lazy rather than through the constructor; the defaults keep a directly
    // constructed instance usable without the container.
    @Lazy @Autowired private ProposalOutlineRepository outlineRepository;
    /**
     * This field and the outline repository have no defaults. Without injection, persistFrame's
     * write ends in its own catch and is only logged.
     */
    @Lazy @Autowired private TransactionTemplate transactionTemplate;
    @Lazy @Autowired private OutlineMetrics outlineMetrics = new OutlineMetrics(new SimpleMeterRegistry());
    @Lazy @Autowired private OutlineRunRecorder runRecorder = new OutlineRunRecorder(1, 1L);

    /**
     * Resolve the frame for this run. Reads the stored frame from the primary document when present, so
     * every segment of a run — and a resume — sees an identical {@code howToRead}.
     *
     * @throws OutlineSourceException when building the synthesis sample fails at the source.
     */
    public DocumentFrame resolveForPrimary(OutlineExecutionContext execution,
                                           List<ProposalOutlineDocument> documents,
                                           SystemAiSettingsResolvedDto aiSettings) {
        Integer outlineId = execution.outlineId();
        // Takes the first document flagged primary. If none is flagged, the first document in list
        // order is used, so primary is null only for an empty list.
        ProposalOutlineDocument primary = documents.stream()
                .filter(d -> Boolean.TRUE.equals(d.getIsPrimary()))
                .findFirst()
                .orElse(documents.isEmpty() ? null : documents.get(0));
        if (primary == null) {
            // With no documents there is no label to apply, so the plain UNKNOWN registry frame is
            // returned without relabelling or a degrade record.
            return frameRegistry.resolve(OutlineDocumentType.UNKNOWN);
        }

        // A null or blank label falls back to UNKNOWN's own label, and every frame returned below
        // carries this label.
        String label = StringUtils.defaultIfBlank(primary.getDocTypeLabel(), OutlineDocumentType.UNKNOWN.label());

        // (1) Built-in type already named — registry frame, no LLM.
        if (StringUtils.isNotBlank(primary.getDocTypeKey())) {
            // A non-blank key always takes the registry path, even when a synthesized frame is
            // also stored. fromString decides which type an unrecognised key maps to.
            DocumentFrame registryFrame = frameRegistry.resolve(OutlineDocumentType.fromString(primary.getDocTypeKey()));
            return relabel(registryFrame, label);
        }

        // (2) Already-synthesized frame persisted by a prior segment — return it verbatim.
        DocumentFrame stored = readStoredFrame(primary, label);
        // The stored guidance is returned with the current label. If the label changes between
        // segments, the new label shows while the three strings stay fixed.
        if (stored != null) {
            return stored;
        }

        // (3) Novel type — synthesize once, persist with the document, return it.
        DocumentFrame synthesized = synthesize(outlineId, execution.runSegment(), primary, label, aiSettings);
        // Persistence follows a successful synthesis only. A frame that loses the ownership check
        // is still returned and used by this run.
        if (synthesized != null) {
            persistFrame(primary, synthesized, execution);
            return synthesized;
        }
        // Fail open: resolve the generic UNKNOWN posture, relabel it to the document's own label; the
        // pipeline continues. The degrade is recorded in metrics and on the run.
        log.warn("Frame synthesis unavailable for outline document {} — degrading to UNKNOWN frame",
                primary.getId());
        // The same degrade value goes to the metrics and to this run segment's record.
        outlineMetrics.recordDegrade(OutlineMetrics.Degrade.FRAME_SYNTHESIS_FAILED);
        runRecorder.recordDegrade(execution.runSegment(), OutlineMetrics.Degrade.FRAME_SYNTHESIS_FAILED);
        // Nothing is persisted on this path, so the next segment that finds no stored frame tries
        // synthesis again.
        return relabel(frameRegistry.resolve(OutlineDocumentType.UNKNOWN), label);
    }

    /**
     * DocumentFrame is rebuilt rather than mutated: every field is copied except the label, which
     * is replaced.
     */
    private DocumentFrame relabel(DocumentFrame frame, String label) {
        return new DocumentFrame(frame.type(), frame.classificationSignals(), frame.howToRead(),
                frame.whereRequiredPointsLive(), frame.howToMapToOutline(), label);
    }

    // ── Stored frame (reuse) ─────────────────────────────────────────────────────────────────────────

    private DocumentFrame readStoredFrame(ProposalOutlineDocument primary, String label) {
        // A document with no characterization JSON has no stored frame, so synthesis follows.
        if (primary.getCharacterization() == null) {
            return null;
        }
        try {
            var root = objectMapper.readTree(primary.getCharacterization().data());
            JsonNode frame = root.get(FRAME_KEY);
            // A missing or JSON-null frame field means there is no stored frame, not that it is
            // corrupt. If the frame object lacks one of the three strings, path yields a missing
            // node and asText(null) turns it into null for that string.
            if (frame == null || frame.isNull()) {
                return null;
            }
            // Stored frames are always typed UNKNOWN with "synthesized" signals, the same as
            // attemptSynthesis builds, so a reused frame matches a fresh one field for field.
            return new DocumentFrame(OutlineDocumentType.UNKNOWN, "synthesized",
                    frame.path("howToRead").asText(null),
                    frame.path("whereRequiredPointsLive").asText(null),
                    frame.path("howToMapToOutline").asText(null),
                    label);
        } catch (Exception e) {
            // A corrupt stored frame is not fatal — fall through to re-synthesis.
            log.warn("Unreadable stored frame for outline document {} — will re-synthesize: {}",
                    primary.getId(), e.getMessage());
            return null;
        }
    }

    // ── Synthesis ────────────────────────────────────────────────────────────────────────────────────

    private DocumentFrame synthesize(Integer outlineId, OutlineRunRecorder.Segment segment,
                                     ProposalOutlineDocument primary, String label,
                                     SystemAiSettingsResolvedDto aiSettings) {
        if (aiSettings == null) {
            return null; // No resolved provider — nothing to synthesize with.
        }
        // The sample is built once and shared by every attempt, so retries differ only in the
        // LLM's reply.
        String sample = buildSampleOrNull(primary);
        if (sample == null) {
            return null;
        }

        // With SYNTHESIS_ATTEMPTS at 2: if attempt 1 returns null, attempt 2 runs at once with no
        // pause, and a second null ends the loop. The first non-null frame returns immediately.
        for (int attempt = 1; attempt <= SYNTHESIS_ATTEMPTS; attempt++) {
            DocumentFrame frame = attemptSynthesis(outlineId, segment, primary, label, sample, aiSettings, attempt);
            if (frame != null) {
                return frame;
            }
        }
        return null; // Every attempt failed — caller fails open to UNKNOWN.
    }

    /**
     * Builds a classification sample of the primary document. Returns {@code null} when the sample is blank
     * or its build fails for a reason other than a source fault.
     */
    private String buildSampleOrNull(ProposalOutlineDocument primary) {
        try {
            // Only the primary document's nextgen id is sampled, not the run's other documents.
            String sample = streamingService.buildClassificationSample(
                    List.of(primary.getNextgenDocumentId()), 1);
            return StringUtils.isBlank(sample) ? null : sample;
        } catch (OutlineSourceException e) {
            // A source/sampling fault propagates to the caller rather than failing open to UNKNOWN.
            throw e;
        } catch (Exception e) {
            // Any other sampling failure reads as "no usable content", not a crash — fail open instead.
            log.warn("Frame synthesis sample build failed for outline document {}: {}",
                    primary.getId(), e.getMessage());
            return null;
        }
    }

    /** One synthesis attempt — returns the frame, or {@code null} on an AI/parse/empty failure. */
    private DocumentFrame attemptSynthesis(Integer outlineId, OutlineRunRecorder.Segment segment,
                                           ProposalOutlineDocument primary, String label, String sample,
                                           SystemAiSettingsResolvedDto aiSettings, int attempt) {
        try {
            // A new attributed client is built on each attempt, and its token usage goes to the
            // run recorder under the FRAME phase for this segment, so every attempt's tokens are
            // counted.
            ChatClient chatClient = llmResponseHelper.buildAttributedChatClient(aiSettings, segment.attribution(),
                    runRecorder.tokenSink(segment, OutlineRunRecorder.TokenPhase.FRAME));
            String raw = chatClient
                    .prompt()
                    .system(SYNTHESIS_SYSTEM_PROMPT)
                    .user(SYNTHESIS_USER_TEMPLATE.formatted(label, sample))
                    .options(providerResolver.chatOptionsFor(aiSettings, SYNTHESIS_TEMPERATURE, SYNTHESIS_MAX_TOKENS))
                    .call()
                    .content();

            // The reply is parsed through the recovery helper with a fixed source tag and the
            // segment's attribution. A null result is handled the same as a blank answer.
            FrameSynthesisLlmResponse parsed = jsonRecovery.parse(raw,
                    FrameSynthesisLlmResponse.class, "outline-frame-synthesis", segment.attribution());
            // Only howToRead is required. A reply with a blank whereRequiredPointsLive or
            // howToMapToOutline still yields a frame.
            if (parsed == null || StringUtils.isBlank(parsed.howToRead())) {
                log.warn("Frame synthesis returned unusable response for outline document {} (attempt {} of {})",
                        primary.getId(), attempt, SYNTHESIS_ATTEMPTS);
                return null;
            }
            return new DocumentFrame(OutlineDocumentType.UNKNOWN, "synthesized", parsed.howToRead(),
                    parsed.whereRequiredPointsLive(), parsed.howToMapToOutline(), label);
        } catch (Exception e) {
            // AI/parse exception — log and retry; exhaustion falls back to the UNKNOWN frame.
            log.warn("Frame synthesis failed for outline document {} (attempt {} of {}): {}",
                    primary.getId(), attempt, SYNTHESIS_ATTEMPTS, e.getMessage());
            return null;
        }
    }

    /**
     * Writes the frame into {@code characterization.frame} so a resume or another segment reuses the
     * exact guidance. The write is ownership-fenced inside one transaction so it does not land over a newer
     * attempt's row. A lost fence discards the frame with a warning.
     */
    private void persistFrame(ProposalOutlineDocument primary, DocumentFrame frame, OutlineExecutionContext execution) {
        try {
            // The existing characterization is read and only its frame field is replaced, so its
            // other keys survive. A stored root that is not a JSON object fails the cast, which
            // lands in the catch below.
            var root = primary.getCharacterization() == null
                    ? objectMapper.createObjectNode()
                    : (ObjectNode) objectMapper.readTree(primary.getCharacterization().data());
            var frameNode = root.putObject(FRAME_KEY);
            frameNode.put("howToRead", frame.howToRead());
            frameNode.put("whereRequiredPointsLive", frame.whereRequiredPointsLive());
            frameNode.put("howToMapToOutline", frame.howToMapToOutline());
            // The entity is updated in memory before the ownership-checked write, so primary
            // already holds the frame even if that write is refused or throws.
            primary.setCharacterization(JSONB.valueOf(objectMapper.writeValueAsString(root)));
            // In one transaction, the outline row is locked and checked against this workspace and
            // attempt run id, and then the document update is itself conditioned on the same
            // ownership. A failure of either check gives false, and a null result from execute is
            // also treated as not applied.
            boolean applied = Boolean.TRUE.equals(transactionTemplate.execute(status -> {
                if (!outlineRepository.lockAndVerifyOwned(
                        execution.outlineId(), execution.workspaceId(), execution.attemptRunId())) {
                    return false;
                }
                return documentRepository.updateIfOutlineOwned(
                        primary, execution.workspaceId(), execution.attemptRunId()) > 0;
            }));
            if (!applied) {
                log.warn("Discarding a synthesized frame for outline document {}: a newer attempt owns its "
                        + "outline, or it is no longer running", primary.getId());
            }
        } catch (Exception e) {
            // Best-effort persistence — a failed write means the frame is re-synthesized later, not a
            // broken run.
            log.warn("Could not persist synthesized frame for outline document {} — it will be re-synthesized "
                    + "next stage: {}", primary.getId(), e.getMessage());
        }
    }

    /** Exact mirror of the synthesis response: the three strings the built-in frames carry. */
    record FrameSynthesisLlmResponse(String howToRead, String whereRequiredPointsLive,
                                     String howToMapToOutline) { }
}
