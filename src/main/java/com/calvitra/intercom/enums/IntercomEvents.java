/*
 * Maps each tracked user action to a fixed human-readable label, and toString returns that label
 * instead of the constant identifier. Code that turns a constant into text therefore gets a string
 * such as "User Logged In" rather than "LOG".
 */
package com.calvitra.intercom.enums;

public enum  IntercomEvents {
    /**
     * Only the label reaches text produced through toString. Renaming a constant leaves that text
     * unchanged, while editing a label changes every string built from it.
     */
    LOG("User Logged In"),
    DCVRYTRMS("Generated Discovery Terms"),
    CATSHRED("Category Shred Generated"),
    PLNLNGRPRTPDF("Readability PDF"),
    DSCVRYRPRT("Discovery Terms Report Excel"),
    DSCVRYTHMCSV("Discovery Themes CSV"),
    ACRNYMSRPRT("Acronyms Report Excel"),
    ACRNYMSRPRTDOC("Acronyms Report Docx"),
    CMPRDCSRPRT("Compared Docs Report Excel "),
    CMPEXLRPRT("Compared Excel Report"),
    CREATEDDOCSET("Created Doc Set"),
    ADDDDCSET("Added Doc to Doc Set"),
    CHNGDICT("Changed Dictionary"),
    UPDTDICT("Updated Dictionary"),
    DLTDICT("Deleted Dictionary"),
    CRTDICT("Created Dictionary"),
    PLNLNGFRPTPDF("Readability Folder PDF"),
    PLNLNGDRPTPDF("Readability Document PDF"),
    PLNLNGRPRT("Readability Report Excel"),
    SIMPLESHRED("Simple Shred Generated"),
    RACIRPRT("RACI Report Excel"),
    VTANNTDDOC("VT Annotated Doc"),
    VTANNTDCLRLNGDOC("VT Annotated Readability Doc"),
    AAD("Generated an Annotated Acronym Document"),
    DICTSRCHXPRT("Dictionary Search Export"),
    SNPSHTCRT("Snapshot Created"),

    /**
     * From here on, constants use full-word names. Both naming styles live in one enum and differ
     * only in naming, since each constant still carries its own label.
     */
    TRACK_OPPORTUNITY("Tracked Opportunity"),
    OPPORTUNITY_TO_PROPOSAL("Started Proposal for Opportunity"),
    CREATE_CONTRACT("Created Contract"),
    EDIT_CONTRACT("Edited Contract"),
    ADD_DOC_OPPORTUNITY("Added Doc to Opportunity"),
    ADD_DOC_PROPOSAL("Added Doc to Proposal"),
    ADD_DOC_CONTRACT("Added Doc to Contract"),
    ADD_DOC_MISC_ANALYSIS("Added Doc to Misc Analysis"),
    CREATE_DOC_OPPORTUNITY("Created Document for Opportunity"),
    CREATE_DOC_PROPOSAL("Created Document for Proposal"),
    CREATE_DOC_CONTRACT("Created Document for Contract"),
    EDIT_DOC_OPPORTUNITY("Edited Document for Opportunity"),
    EDIT_DOC_PROPOSAL("Edited Document for Proposal"),
    EDIT_DOC_CONTRACT("Edited Document for Contract"),
    TAG_DOCUMENT("Tagged Document"),
    TECHNICAL_ALIGNMENT_GENERATED("Technical Alignment Generated"),
    ADD_BUSINESS_ALIGNMENT_SAM_GOV("Sam Gov Business Alignment added"),
    ADD_BUSINESS_ALIGNMENT_EBUY("EBuy Business Alignment added"),
    ADD_BUSINESS_ALIGNMENT_UK_TENDER("UK Tender Business Alignment added"),
    UPDATE_BUSINESS_ALIGNMENT_SAM_GOV("Sam Gov Business Alignment updated"),
    UPDATE_BUSINESS_ALIGNMENT_EBUY("EBuy Business Alignment updated"),
    UPDATE_BUSINESS_ALIGNMENT_UK_TENDER("UK Tender Business Alignment updated"),
    AI_PROMPT("AI Prompt called"),

    /**
     * This group has one constant per work area: opportunity, proposal, misc analysis and
     * contract. A new work area would need its own constant here and in the matching groups.
     */
    AMENDMENT_HANDLING_OPPORTUNITY("Amendment Handling generated for Opportunity"),
    AMENDMENT_HANDLING_PROPOSAL("Amendment Handling generated for Proposal"),
    AMENDMENT_HANDLING_MISC_ANALYSIS("Amendment Handling generated for Misc Analysis"),
    AMENDMENT_HANDLING_CONTRACT("Amendment Handling generated for Contract"),

    /**
     * This group follows the same per-area pattern as the amendment-handling group above.
     */
    SHRED_OPPORTUNITY("Shred generated for Opportunity"),
    SHRED_PROPOSAL("Shred generated for Proposal"),
    SHRED_MISC_ANALYSIS("Shred generated for Misc Analysis"),
    SHRED_CONTRACT("Shred generated for Contract"),
    ACRONYM_PROPOSAL("Acronyms generated for Proposal"),
    PROPOSAL_STAGE_UPDATED("Proposal has been moved to a new stage"),
    PROPOSAL_STAGES_MODIFIED("User modified proposal stages"),
    OPPORTUNITY_STAGE_UPDATED("Opportunity has been moved to a new stage"),
    UNTRACK_OPPORTUNITY("Untracked Opportunity"),
    DELETE_PROPOSAL("Deleted Proposal"),
    DELETE_CONTRACT("Deleted Contract"),
    CREATE_PROPOSAL_OUTLINE("Created Proposal Outline"),
    DELETED_PROPOSAL_OUTLINE("Deleted Proposal Outline"),
    ARCHIVED_TRACKED_OPPORTUNITY("Archived Tracked Opportunity"),
    UNARCHIVED_TRACKED_OPPORTUNITY("Unarchived Tracked Opportunity"),
    ARCHIVED_PROPOSAL("Archived Proposal"),
    UNARCHIVED_PROPOSAL("Unarchived Proposal"),
    ARCHIVED_CONTRACT("Archived Contract"),
    UNARCHIVED_CONTRACT("Unarchived Contract"),
    ARCHIVED_MISC_ANALYSIS("Archived Misc Analysis"),
    UNARCHIVED_MISC_ANALYSIS("Unarchived Misc Analysis"),
    IMPORT_PROMPT_LIBRARY("Imported Prompt Library"),
    /**
     * The semicolon ends the constant list, and Java requires it before the field and constructor
     * that follow.
     */
    EXPORT_PROMPT_LIBRARY("Exported Prompt Library");

    /**
     * Holds the label passed to the constructor. It is final, so each constant's text is fixed
     * once the enum is initialised.
     */
    private final String event;
    /**
     * Enum constructors are always private, so the explicit modifier changes nothing. Labels can
     * only come from the constant declarations above.
     */
    private IntercomEvents(final String value) {
        event = value;
    }

    /**
     * name() and valueOf still use the identifier, for example "LOG", while toString yields "User
     * Logged In". Parsing text back with valueOf therefore needs the identifier, not the label.
     */
    @Override
    public String toString() {
        return event;
    }
}
