/*
 * The built-in reading frames, one per OutlineDocumentType. resolve returns the frame of a type
 * (UNKNOWN's generic frame for a null type); signalCatalogue lists each type with the signals that
 * identify it, one "TYPE: signals" line per type, for the classifier prompt.
 */
package com.calvitra.proposaloutline.frame;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Spring creates one instance of this component. The constructor fills the frame table once, and
 * after that the registry is only read, so every prompt built from it sees the same guidance
 * texts.
 */
@Component
public class DocumentFrameRegistry {

    /**
     * Frames keyed by document type, built in the constructor. resolve and signalCatalogue look
     * types up here, so every OutlineDocumentType constant needs a put below. Without one, resolve
     * returns null for that type and signalCatalogue throws a NullPointerException.
     */
    private final Map<OutlineDocumentType, DocumentFrame> frames;

    public DocumentFrameRegistry() {
        // An EnumMap holds one slot per enum constant. The catalogue's line order still comes from
        // OutlineDocumentType.values() in signalCatalogue, not from the order of the puts below.
        Map<OutlineDocumentType, DocumentFrame> map = new EnumMap<>(OutlineDocumentType.class);
        // Each put takes four texts in a fixed order: identifying signals, how to read, where
        // required points live, and how to map to an outline. Swapping two arguments would put the
        // wrong guidance under the wrong heading, and the compiler would not catch it because all
        // four are Strings.
        put(map, OutlineDocumentType.US_FEDERAL_RFP,
                "Uniform Contract Format sections A-M; Section L (Instructions to Offerors) and Section M "
                        + "(Evaluation Factors); FAR/DFARS clauses; SF-33 or SF-1449; CLINs; Statement of Work "
                        + "or Performance Work Statement",
                "Read Section C (SOW/PWS) for the work to be performed, Section L for how the proposal must be "
                        + "organized and what each volume must contain, and Section M for how it is scored.",
                "Section L states the mandatory proposal content, volumes and page limits; Section C and its "
                        + "attachments state the performance requirements; Section M names the evaluation factors.",
                "Build one top-level entry per proposal volume named in Section L (e.g. Technical, Management, "
                        + "Past Performance, Price), following Section L's order and numbering; nest the "
                        + "factors and subfactors of Section M and the SOW tasks they address beneath them.");
        // The commercial frame falls back to a default section layout only when the submission
        // instructions prescribe none.
        put(map, OutlineDocumentType.COMMERCIAL_RFP,
                "Request for Proposal from a company; vendor questionnaire; submission instructions; pricing "
                        + "schedule; terms and conditions; scope of services",
                "Read the scope of services and the vendor questions as the content to answer; read the "
                        + "submission instructions for the required response layout.",
                "Required points live in the scope of services, the numbered requirements or questionnaire "
                        + "items, and the submission instructions.",
                "Follow the response layout the submission instructions prescribe; otherwise organize by "
                        + "executive summary, solution, implementation, support, company information and pricing, "
                        + "with each numbered requirement under the section that answers it.");
        // The tender frame makes each quality question or award criterion a top-level entry,
        // unlike the volume-based federal frame above.
        put(map, OutlineDocumentType.EU_UK_TENDER,
                "Invitation to Tender; Find a Tender or OJEU notice; selection questionnaire; award criteria "
                        + "with weightings; lots; Specification; Conditions of Contract",
                "Read the specification for what is to be delivered and the award criteria with their "
                        + "weightings for what each quality response must cover.",
                "Required points live in the specification, the quality questions and the award criteria; "
                        + "mandatory pass/fail items sit in the selection questionnaire.",
                "Build one top-level entry per quality question or award criterion in the order given, "
                        + "with its sub-criteria and the specification requirements it addresses beneath it.");
        // The grant frame orders top-level entries by the application instructions' own listing of
        // components.
        put(map, OutlineDocumentType.GRANT_APPLICATION,
                "Notice of Funding Opportunity (NOFO); funding announcement; eligibility; project narrative; "
                        + "specific aims; budget justification; review criteria",
                "Read the application instructions for the required narrative components and the review "
                        + "criteria for what reviewers will score.",
                "Required points live in the application and submission information and the review criteria.",
                "Build one top-level entry per required application component (e.g. abstract, project "
                        + "narrative, specific aims, evaluation plan, budget justification) in the order the "
                        + "instructions list them, with the review criteria each must address beneath it.");
        // The healthcare frame's reading guidance points the model at compliance duties such as
        // HIPAA as well as services.
        put(map, OutlineDocumentType.HEALTHCARE,
                "Health plan, hospital or public-health procurement; HIPAA; clinical services; member services; "
                        + "CMS or Medicaid requirements; provider network",
                "Read the scope of services and the program requirements; note compliance obligations such "
                        + "as HIPAA and regulatory reporting.",
                "Required points live in the scope of work, the program and compliance requirements, and the "
                        + "proposal response instructions.",
                "Follow the response instructions' sections; otherwise organize by program approach, clinical "
                        + "or member services, compliance and privacy, staffing, transition and reporting.");
        // The announcement frame builds top-level entries per volume, like the federal frame, but
        // nests research sections instead of evaluation factors.
        put(map, OutlineDocumentType.BROAD_AGENCY_ANNOUNCEMENT,
                "Broad Agency Announcement (BAA); research areas or topics of interest; white paper or abstract "
                        + "submission; technical and cost volumes; scientific merit",
                "Read the research areas for what the agency wants to fund and the submission instructions for "
                        + "the required volumes and their content.",
                "Required points live in the proposal preparation instructions and the evaluation criteria.",
                "Build one top-level entry per required volume (e.g. technical, cost), with the technical "
                        + "approach, innovation, team and schedule sections the instructions name beneath it.");
        // The UNKNOWN signals text never reaches the classifier prompt, because signalCatalogue
        // filters this type out. Its reading and mapping texts serve any document of unrecognised
        // type and any null type passed to resolve.
        put(map, OutlineDocumentType.UNKNOWN,
                "no distinctive signals of a known type",
                "Read the document for what is being asked of the responder and for any instructions on how "
                        + "the response must be laid out.",
                "Required points live wherever the document uses mandatory language (must, shall, will, "
                        + "required) or lists what a response has to include.",
                "Organize the outline by the response structure the document prescribes; without one, group "
                        + "the required points into logical top-level sections with sections and subsections "
                        + "(up to 3 levels) sized to how much the document requires.");
        // The map is a local that nothing else holds, so this unmodifiable view is the only
        // reference kept. The table therefore stays exactly as built here.
        this.frames = Collections.unmodifiableMap(map);
    }

    /**
     * Builds the frame and stores it under its type. A second call for the same type would replace
     * the earlier frame, because Map.put overwrites.
     */
    private static void put(Map<OutlineDocumentType, DocumentFrame> map, OutlineDocumentType type, String signals,
                            String howToRead, String whereRequiredPointsLive, String howToMapToOutline) {
        // The display label comes from the enum's label(), so renaming a label happens on
        // OutlineDocumentType, not here.
        map.put(type, new DocumentFrame(type, signals, howToRead, whereRequiredPointsLive, howToMapToOutline,
                type.label()));
    }

    /** The built-in frame of a type; a null type gives the UNKNOWN frame. */
    public DocumentFrame resolve(OutlineDocumentType type) {
        // Looks up the map directly, with no default beyond the null mapping. For example,
        // resolve(null) and resolve(OutlineDocumentType.UNKNOWN) return the same frame instance.
        return frames.get(type == null ? OutlineDocumentType.UNKNOWN : type);
    }

    /** One "TYPE: signals" line per known type (UNKNOWN left out), for the classifier prompt. */
    public String signalCatalogue() {
        // Lines follow enum declaration order and are joined with single newlines, with no
        // trailing newline. For example, the first two lines start "US_FEDERAL_RFP: Uniform
        // Contract Format..." and "COMMERCIAL_RFP: Request for Proposal...". An empty result would
        // need every type but UNKNOWN to be missing.
        return Arrays.stream(OutlineDocumentType.values())
                .filter(type -> type != OutlineDocumentType.UNKNOWN)
                .map(type -> type.name() + ": " + frames.get(type).classificationSignals())
                .collect(Collectors.joining("\n"));
    }
}
