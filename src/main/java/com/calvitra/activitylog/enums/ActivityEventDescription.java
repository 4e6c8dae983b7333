/*
 * Holds one English message template per activity event, fixed when each constant is built.
 * Callers read the raw template through description() or fill its placeholders through format(),
 * which hands the template and arguments straight to String.format. The arguments must match the
 * template's placeholders in count and order. Most templates take one name, some take two or
 * three, a few use explicit indexes such as %2$s to place arguments out of order, and many take
 * none. The section headers only group constants visually; ordinal() and compareTo follow plain
 * declaration order.
 */
package com.calvitra.activitylog.enums;

/**
 * Each constant's name() and valueOf lookup use the spelled identifier, so renaming a constant
 * changes that string, while inserting one shifts the ordinal() of every constant declared after
 * it.
 */
public enum ActivityEventDescription {

    // ---- Document Analysis ----
    VT_DOCS_LEGACY_FOLDER_ANALYSE                      ("User initiated analysis from Dashboard"),
    /**
     * One-placeholder templates take a single argument that lands inside the quotes: format("Q3")
     * gives "Folder 'Q3' created".
     */
    VT_DOCS_LEGACY_FOLDER_CREATE                       ("Folder '%s' created"),
    /**
     * Same text as UPLOAD_CREATE further down; only the constant tells the two events apart.
     */
    VT_DOCS_LEGACY_UPLOAD_CREATE                   ("Document '%s' added"),
    /**
     * No placeholder here, so format() returns the text unchanged whatever arguments it gets,
     * since String.format ignores surplus arguments.
     */
    VT_DOCS_LEGACY_DOCUMENT_ANALYSIS_UPDATE            ("Document Saved"),
    VT_DOCS_LEGACY_FOLDER_UPDATE                       ("Folder '%s' renamed"),
    VT_DOCS_LEGACY_FOLDER_DELETE                       ("Folder '%s' deleted"),
    VT_DOCS_LEGACY_DOCUMENT_ANALYSIS_DELETE            ("Document '%s' removed"),
    VT_DOCS_LEGACY_DOCUMENT_ANALYSIS_MOVE              ("Document '%s' moved"),
    VT_DOCS_LEGACY_FOLDER_MOVE                         ("Folder '%s' moved"),
    /**
     * These association templates differ only in wording and take no arguments; the hyphenated and
     * folder-to-folder forms are separate constants with their own text.
     */
    VT_DOCS_LEGACY_DICTIONARY_ASSOCIATION_ASSOCIATE_DOCUMENT       ("Document Best Practice association changed"),
    VT_DOCS_LEGACY_DICTIONARY_ASSOCIATION_ASSOCIATE_FOLDER         ("Folder Best Practice association changed"),
    VT_DOCS_LEGACY_DICTIONARY_ASSOCIATION_ASSOCIATE_FOLDER_DOCUMENT("Folder - Best Practice association changed"),
    VT_DOCS_LEGACY_DICTIONARY_ASSOCIATION_ASSOCIATE_FOLDER_STRUCTURE("Folder - structure and Best Practice association changed"),
    VT_DOCS_LEGACY_DICTIONARY_ASSOCIATION_ASSOCIATE_FOLDER_FOLDER  ("Folder-to-folder Best Practice association changed"),
    VT_DOCS_LEGACY_STRUCTURE_DICTIONARY_ASSOCIATION_ASSOCIATE       ("Folder structure and dictionary association changed"),
    VT_DOCS_LEGACY_RECHECK_DOCUMENT_FOR_DOCUMENT_DICTIONARY        ("Document rechecked against document dictionary"),
    VT_DOCS_LEGACY_RECHECK_DOCUMENT_FOR_FOLDER_DICTIONARY          ("Document rechecked against folder dictionary"),
    VT_DOCS_LEGACY_RECHECK_FOLDER_FOR_DOCUMENT_DICTIONARY          ("Folder rechecked against document dictionary"),
    VT_DOCS_LEGACY_RECHECK_FOLDER_FOR_FOLDER_DICTIONARY            ("Folder rechecked against folder dictionary"),
    VT_DOCS_LEGACY_RECHECK_FOLDER_FOR_READABILITY                  ("Folder rechecked for readability"),
    VT_DOCS_LEGACY_DICTIONARY_ASSOCIATION_COMPLETE ("Document dictionary review completed"),
    VT_DOCS_LEGACY_READABILITY_PDF_DELETE("Readability ignore-list item removed"),

    // ---- Config: Dictionaries ----
    CONFIG_DICTIONARIES_CREATE              ("Dictionary '%s' created"),
    CONFIG_DICTIONARIES_UPDATE              ("Dictionary '%s' modified"),
    CONFIG_DICTIONARIES_DELETE              ("Dictionary '%s' deleted"),
    /**
     * Carries the VT_DOCS_LEGACY prefix yet is declared among the dictionary config constants;
     * grouping is by position only, so nothing ties a prefix to a section.
     */
    VT_DOCS_LEGACY_DICTIONARIES_IMPORT              ("Dictionary '%s' imported from CSV"),

    // ---- Auth ----
    USER_AUTH_LOGIN                         ("User logged in successfully"),
    /**
     * The failure text takes no argument, so any detail about the failed login passed to format()
     * is dropped from the message.
     */
    USER_AUTH_LOGIN_FAILED                  ("User login failed"),
    USER_AUTH_PASSWORD_CHANGE               ("Password change"),

    // ---- User Accounts ----
    USER_ACCOUNT_CREATE                        ("User '%s' added"),
    /**
     * User account templates take one argument shown in quotes, e.g. format("user1") gives "User
     * 'user1' deleted".
     */
    USER_ACCOUNT_DELETE                        ("User '%s' deleted"),
    USER_ACCOUNT_ACTIVATE                      ("User '%s' activated"),
    USER_ACCOUNT_DEACTIVATE                    ("User '%s' deactivated"),

    // ---- Exports ----
    VT_DOCS_LEGACY_SIMPLE_SHRED_GENERATE               ("Simple Shred generated for document/folder/multiple"),
    /**
     * The text document/folder/multiple is literal, not a placeholder, so this message is the same
     * whatever was shredded.
     */
    VT_DOCS_LEGACY_CATEGORY_SHRED_GENERATE               ("Category Shred generated for document/folder/multiple"),
    VT_DOCS_LEGACY_READABILITY_PDF_GENERATE            ("Plain Language Report generated for '%s'"),
    VT_DOCS_LEGACY_DISCOVERY_GENERATE_EXPORT           ("Discovery Export generated for '%s'"),
    VT_DOCS_LEGACY_DISCOVERY_GENERATE_PDF              ("Discovery PDF report generated for '%s'"),
    VT_DOCS_LEGACY_COMPARE_DOCS_GENERATE ("Doc Compare generated"),
    VT_DOCS_LEGACY_COMPARE_EXCEL_GENERATE ("Excel Compare generated"),
    VT_DOCS_LEGACY_ANNOTATED_DOC_GENERATE              ("Annotated DOC generated for '%s'"),
    VT_DOCS_LEGACY_READABILITY_EXCEL_GENERATE          ("Plain Language Excel export generated for '%s'"),
    VT_DOCS_LEGACY_ACRONYM_GENERATE                    ("Acronym report generated for '%s'"),
    VT_DOCS_LEGACY_DOCUMENT_ANALYSIS_EXPORT            ("Document Export generated for '%s'"),
    VT_DOCS_LEGACY_FOLDER_ANALYSIS_EXPORT              ("Folder Export generated for '%s'"),
    VT_DOCS_LEGACY_FOLDER_ANALYSIS_GENERATE_PDF        ("Folder PDF report generated for '%s'"),
    /**
     * Unlike the other folder exports this takes no argument, so format() cannot add the folder
     * name.
     */
    VT_DOCS_LEGACY_FOLDER_ANALYSIS_GENERATE_SUMMARY    ("Summary Report generated"),
    VT_DOCS_LEGACY_DOCUMENT_ANALYSIS_GENERATE          ("Document PDF report generated for '%s'"),
    VT_DOCS_LEGACY_READABILITY_EXCEL_EXPORT            ("Plain Language export generated for '%s'"),
    VT_DOCS_LEGACY_STRUCTURE_EXPORT                    ("Structure export generated for '%s'"),
    /**
     * Declared among the export constants despite its SYSTEM_ADMIN prefix; it takes one argument
     * like its neighbours.
     */
    SYSTEM_ADMIN_EXPORT                    ("Activity export generated for '%s'"),
    VT_DOCS_LEGACY_READABILITY_PDF_EXPORT              ("Readability Ignore List exported"),
    VT_DOCS_LEGACY_DISCOVERY_CREATE                    ("Discovery snapshot created"),
    VT_DOCS_LEGACY_DISCOVERY_UPDATE                    ("Discovery snapshot updated"),
    VT_DOCS_LEGACY_DISCOVERY_DELETE                    ("Discovery snapshot deleted"),
    VT_DOCS_LEGACY_DICTIONARY_SEARCH_GENERATE          ("Dictionary search report generated"),

    // ---- BD Capture: Opportunity Tracking ----
    BD_CAPTURE_OPPORTUNITY_TRACKING_TRACK                     ("Tracked Opportunity '%s'"),
    BD_CAPTURE_OPPORTUNITY_TRACKING_UNTRACK                   ("Untracked Opportunity '%s'"),
    BD_CAPTURE_OPPORTUNITY_TRACKING_ARCHIVE                   ("Archived Opportunity '%s'"),
    /**
     * Two placeholders filled in order, name then status: format("Alpha", "Won") gives "Archived
     * Opportunity 'Alpha' with status 'Won'"; passing only one argument makes String.format throw
     * MissingFormatArgumentException.
     */
    BD_CAPTURE_OPPORTUNITY_TRACKING_ARCHIVE_WITH_STATUS       ("Archived Opportunity '%s' with status '%s'"),
    BD_CAPTURE_OPPORTUNITY_TRACKING_UNARCHIVE                 ("Unarchived Opportunity '%s'"),
    BD_CAPTURE_OPPORTUNITY_TRACKING_ARCHIVE_REASON_EDITED     ("Edited archive reason for Opportunity '%s'"),
    BD_CAPTURE_OPPORTUNITY_TRACKING_CUSTOM_FIELDS_UPDATE      ("Edited Opportunity custom fields"),
    /**
     * The first argument lands before the arrow and the second after it, so format("Old", "New")
     * gives "Renamed 'Old' → 'New'"; the arrow is a literal non-ASCII character, so the compiler
     * must read this file in an encoding that keeps it.
     */
    BD_CAPTURE_OPPORTUNITY_TRACKING_NAME_CHANGE               ("Renamed '%s' → '%s'"),
    /**
     * Unlike the rename template the stage names are not quoted: format("Lead", "Qualified") gives
     * "Moved Lead → Qualified".
     */
    BD_CAPTURE_OPPORTUNITY_TRACKING_KANBAN_STAGE_CHANGE       ("Moved %s → %s"),
    BD_CAPTURE_OPPORTUNITY_TRACKING_KANBAN_REORDER            ("Opportunity '%s' reordered within its stage"),
    BD_CAPTURE_OPPORTUNITY_TRACKING_KANBAN_UPDATE             ("User modified opportunity stages"),

    // ---- BD Capture: Document Editing ----
    BD_CAPTURE_DOCUMENT_EDITING_CREATE_UPLOAD  ("Added Doc '%s' to Opportunity"),
    BD_CAPTURE_DOCUMENT_EDITING_CREATE_BLANK   ("Created Document '%s' for Opportunity"),
    BD_CAPTURE_DOCUMENT_EDITING_UPDATE         ("Edited Document '%s' for Opportunity"),

    // ---- BD Capture: Business Alignment ----
    BD_CAPTURE_BUSINESS_ALIGNMENT_CREATE_SAM_GOV      ("Sam Gov Business Alignment added"),
    BD_CAPTURE_BUSINESS_ALIGNMENT_CREATE_EBUY         ("EBuy Business Alignment added"),
    BD_CAPTURE_BUSINESS_ALIGNMENT_CREATE_UK_TENDER    ("UK Tender Business Alignment added"),
    BD_CAPTURE_BUSINESS_ALIGNMENT_UPDATE_SAM_GOV      ("Sam Gov Business Alignment updated"),
    BD_CAPTURE_BUSINESS_ALIGNMENT_UPDATE_EBUY         ("EBuy Business Alignment updated"),
    BD_CAPTURE_BUSINESS_ALIGNMENT_UPDATE_UK_TENDER    ("UK Tender Business Alignment updated"),
    /**
     * The text reads Compare Docs although the constant says AMENDMENT; the same pairing recurs
     * for proposals, contracts and misc analysis.
     */
    BD_CAPTURE_AMENDMENT_ANALYSE                      ("Compare Docs '%s' generated for Opportunity"),
    BD_CAPTURE_EXCEL_AMENDMENT_ANALYSE                ("Compare Excel '%s' generated for Opportunity"),
    BD_CAPTURE_SHREDDING_ANALYSE                      ("Shred '%s' generated for Opportunity"),

    // ---- BD Capture: Technical Alignment ----
    TECHNICAL_ALIGNMENT_CREATE("Technical Alignment Generated '%s'"),
    DOCUMENT_EDITING_UPDATE_TAG("Tagged Document"),
    /**
     * VISI_GENERATE takes no argument while VISI_EVERYWHERE_GENERATE takes one, so only the latter
     * can name its target.
     */
    VISI_GENERATE("AI Prompt called"),
    VISI_EVERYWHERE_GENERATE("AI Prompt called on '%s'"),

    // ---- Proposals ----
    BD_CAPTURE_CREATE_PROPOSAL  ("Started Proposal '%s' for Opportunity"),
    PROPOSALS_DOCUMENT_EDITING_CREATE_UPLOAD  ("Added Doc '%s' to Proposal"),
    PROPOSALS_DOCUMENT_EDITING_CREATE_BLANK   ("Created Document '%s' for Proposal"),
    PROPOSALS_DOCUMENT_EDITING_UPDATE         ("Edited Document '%s' for Proposal"),
    PROPOSALS_ACRONYM_GENERATE("Acronym report '%s' generated for Proposal"),
    /**
     * Same template as the opportunity stage change; only the constant distinguishes a proposal
     * move from an opportunity move.
     */
    PROPOSALS_KANBAN_STAGE_CHANGE       ("Moved %s → %s"),
    PROPOSALS_KANBAN_REORDER      ("Proposal '%s' reordered within its stage"),
    PROPOSALS_KANBAN_UPDATE      ("User modified proposal stages"),
    PROPOSALS_SHREDDING_ANALYSE("Shred '%s' generated for Proposal"),
    PROPOSALS_AMENDMENT_ANALYSE("Compare Docs '%s' generated for Proposal"),
    PROPOSALS_EXCEL_AMENDMENT_ANALYSE("Compare Excel '%s' generated for Proposal"),
    PROPOSALS_OUTLINE_CREATE       ("Created Proposal Outline '%s'"),
    PROPOSALS_OUTLINE_UPDATE       ("Updated Proposal Outline '%s'"),
    PROPOSALS_OUTLINE_DELETE       ("Deleted Proposal Outline '%s'"),
    PROPOSALS_OVERVIEW_DELETE       ("Deleted Proposal '%s'"),
    PROPOSALS_OVERVIEW_ARCHIVE                   ("Archived Proposal '%s'"),
    PROPOSALS_OVERVIEW_ARCHIVE_WITH_STATUS       ("Archived Proposal '%s' with status '%s'"),
    PROPOSALS_OVERVIEW_UNARCHIVE                 ("Unarchived Proposal '%s'"),
    PROPOSALS_OVERVIEW_ARCHIVE_REASON_EDITED     ("Edited archive reason for Proposal '%s'"),
    PROPOSALS_OVERVIEW_UPDATE ("Edited Proposal '%s'"),
    PROPOSALS_CUSTOM_FIELDS_UPDATE ("Edited Proposal custom fields"),

    // ---- Contracts ----
    CONTRACTS_MANAGEMENT_CREATE ("Created Contract '%s'"),
    CONTRACTS_MANAGEMENT_UPDATE ("Edited Contract '%s'"),
    CONTRACTS_CUSTOM_FIELDS_UPDATE("Edited Contract custom fields"),
    CONTRACTS_MANAGEMENT_DELETE   ("Deleted Contract '%s'"),
    CONTRACTS_OVERVIEW_ARCHIVE                   ("Archived Contract '%s'"),
    CONTRACTS_OVERVIEW_ARCHIVE_WITH_STATUS       ("Archived Contract '%s' with status '%s'"),
    CONTRACTS_OVERVIEW_UNARCHIVE                 ("Unarchived Contract '%s'"),
    CONTRACTS_OVERVIEW_ARCHIVE_REASON_EDITED     ("Edited archive reason for Contract '%s'"),
    CONTRACTS_DOCUMENT_EDITING_CREATE         ("Added Doc '%s' to Contract"),
    CONTRACTS_DOCUMENT_EDITING_UPDATE         ("Edited Document '%s' for Contract"),
    CONTRACTS_DOCUMENT_EDITING_DELETE         ("Deleted Document '%s' from Contract"),
    /**
     * The rendered text says Dictionary Search, and the three constants after it keep that
     * wording, so messages for these SHREDDING constants never contain the word Shred.
     */
    CONTRACTS_SHREDDING_ANALYSE("Dictionary Search '%s' generated for Contract"),
    CONTRACTS_SHREDDING_COMPLETE("Dictionary Search '%s' completed"),
    CONTRACTS_SHREDDING_UPDATE("Dictionary Search '%s' saved"),
    CONTRACTS_SHREDDING_DELETE("Dictionary Search '%s' deleted"),
    CONTRACTS_AMENDMENT_ANALYSE("Compare Docs '%s' generated for Contract"),
    CONTRACTS_EXCEL_AMENDMENT_ANALYSE("Compare Excel '%s' generated for Contract"),

    // ---- Misc Analysis ----
    MISC_ANALYSIS_AMENDMENT_ANALYSE("Compare Docs '%s' generated for Misc Analysis"),
    MISC_ANALYSIS_EXCEL_AMENDMENT_ANALYSE("Compare Excel '%s' generated for Misc Analysis"),
    MISC_ANALYSIS_SHREDDING_ANALYSE ("Shred '%s' generated for Misc Analysis"),
    MISC_ANALYSIS_OVERVIEW_ARCHIVE                   ("Archived Misc Analysis '%s'"),
    MISC_ANALYSIS_OVERVIEW_ARCHIVE_WITH_STATUS       ("Archived Misc Analysis '%s' with status '%s'"),
    MISC_ANALYSIS_OVERVIEW_UNARCHIVE                 ("Unarchived Misc Analysis '%s'"),
    MISC_ANALYSIS_OVERVIEW_ARCHIVE_REASON_EDITED     ("Edited archive reason for Misc Analysis '%s'"),
    MISC_ANALYSIS_OVERVIEW_CREATE                    ("Created Misc Analysis '%s'"),
    MISC_ANALYSIS_OVERVIEW_UPDATE                    ("Edited Misc Analysis '%s'"),
    MISC_ANALYSIS_CUSTOM_FIELDS_UPDATE               ("Edited Misc Analysis custom fields"),
    MISC_ANALYSIS_OVERVIEW_DELETE                    ("Deleted Misc Analysis '%s'"),
    MISC_ANALYSIS_DOCUMENT_EDITING_CREATE         ("Added Doc '%s' to Misc Analysis"),
    MISC_ANALYSIS_DOCUMENT_EDITING_UPDATE         ("Edited Document '%s' for Misc Analysis"),
    MISC_ANALYSIS_DOCUMENT_EDITING_DELETE         ("Deleted Document '%s' from Misc Analysis"),
    MISC_ANALYSIS_ACRONYM_GENERATE("Acronym Report '%s' generated for Misc Analysis"),

    // ---- BD Capture: Saved Searches ----
    BD_CAPTURE_SAVED_SEARCHES_CREATE("Saved search '%s' created"),
    BD_CAPTURE_SAVED_SEARCHES_UPDATE("Saved search '%s' updated"),
    BD_CAPTURE_SAVED_SEARCHES_DELETE("Saved search '%s' deleted"),

    /**
     * Declared outside any section header and with no area prefix, these constants are not tied to
     * one product area by their text.
     */
    SHREDDING_COMPLETE("Shred Report '%s' completed"),
    SHREDDING_UPDATE("Shred Report '%s' saved"),
    SHREDDING_DELETE("Shred Report '%s' deleted"),
    /**
     * %s accepts any object, so the count may be an Integer: format("M1", 5) gives "Matrix Shred
     * 'M1' run on 5 documents".
     */
    MATRIX_SHRED_ANALYSE           ("Matrix Shred '%s' run on %s documents"),
    /**
     * Old name first, new name second, matching the order in the text.
     */
    MATRIX_SHRED_RENAME            ("Matrix Shred '%s' renamed to '%s'"),
    MATRIX_SHRED_DELETE            ("Matrix Shred '%s' deleted"),
    MATRIX_SHRED_EXPORT            ("Matrix Shred '%s' exported"),

    /**
     * Comment templates take the name of the item commented on; the comment text itself has no
     * placeholder.
     */
    SHREDDING_COMMENT("Comment added on Shred Report '%s'"),
    AMENDMENT_COMMENT("Comment added on Compare Docs '%s'"),
    ACRONYM_COMMENT("Comment added on Acronym Report '%s'"),
    OUTLINE_COMMENT("Comment added on Outline '%s'"),
    MATRIX_SHRED_COMMENT           ("Comment added on Matrix Shred '%s'"),

    TECHNICAL_ALIGNMENT_DELETE("Technical Alignment '%s' deleted"),
    AMENDMENT_COMPLETE("Compare Docs '%s' completed"),
    AMENDMENT_UPDATE("Compare Docs '%s' saved"),
    AMENDMENT_DELETE("Compare Docs '%s' deleted"),
    DOCUMENT_EDITING_UPDATE("Document '%s' updated"),
    DOCUMENT_EDITING_DELETE("Document '%s' deleted"),
    /**
     * Only the new name has a placeholder, so the old name cannot appear in this message.
     */
    DOCUMENT_EDITING_RENAME("Document renamed to '%s'"),
    UPLOAD_CREATE("Document '%s' added"),

    // ---- Config: Collections ----
    CONFIG_COLLECTIONS_CREATE ("Collection '%s' created"),
    CONFIG_COLLECTIONS_UPDATE ("Collection '%s' updated"),
    CONFIG_COLLECTIONS_DELETE ("Collection '%s' deleted"),

    // ---- Config: Prompts ----
    CONFIG_PROMPTS_CREATE     ("Prompt category created"),
    CONFIG_PROMPTS_UPDATE     ("Prompt category updated"),
    CONFIG_PROMPTS_DELETE     ("Prompt category deleted"),

    // ---- Config: Watchwords ----
    CONFIG_WATCHWORDS_CREATE  ("Watch word list '%s' created"),
    CONFIG_WATCHWORDS_UPDATE  ("Watch word list '%s' updated"),
    CONFIG_WATCHWORDS_DELETE  ("Watch word list '%s' deleted"),

    // ---- Config: Style Guides ----
    CONFIG_STYLE_GUIDE_CREATE                   ("Created style guide '%s'"),
    /**
     * Explicit indexes reverse the argument order: the first argument is the new name and the
     * second the old one, so format("New", "Old") gives "Renamed style guide 'Old' to 'New'".
     */
    CONFIG_STYLE_GUIDE_RENAME                   ("Renamed style guide '%2$s' to '%1$s'"),
    CONFIG_STYLE_GUIDE_DESCRIPTION_UPDATE       ("Updated the description of '%s'"),
    /**
     * Guide name first, then the language, which is printed unquoted.
     */
    CONFIG_STYLE_GUIDE_LANGUAGE_UPDATE          ("Set the document language of '%s' to %s"),
    /**
     * Three arguments: 1 is the guide name, 2 what was updated, 3 the detail, even though 2 is
     * printed first; format("Guide A", "word list", "3 added") gives "Updated the word list on
     * 'Guide A': 3 added".
     */
    CONFIG_STYLE_GUIDE_LIST_UPDATE              ("Updated the %2$s on '%1$s': %3$s"),
    /**
     * This and the two check templates below keep the same order, guide name first and item
     * second, so callers pass arguments the same way for all of them.
     */
    CONFIG_STYLE_GUIDE_LIST_OFF                 ("Turned off the %2$s on '%1$s'"),
    CONFIG_STYLE_GUIDE_CHECK_ON                 ("Turned on %2$s on '%1$s'"),
    CONFIG_STYLE_GUIDE_CHECK_OFF                ("Turned off %2$s on '%1$s'"),
    CONFIG_STYLE_GUIDE_THRESHOLDS_UPDATE        ("Updated the readability thresholds on '%s'"),
    CONFIG_STYLE_GUIDE_SET_DEFAULT              ("Set '%s' as the default style guide"),
    CONFIG_STYLE_GUIDE_DELETE                   ("Deleted style guide '%s'"),

    // ---- Entity Ownership (cross-cutting) ----
    ENTITY_OWNER_ASSIGN     ("'%s' assigned as owner"),
    ENTITY_OWNER_UNASSIGN   ("'%s' removed as owner"),
    /**
     * Self-assignment templates take no argument; the acting user is not named in the text.
     */
    ENTITY_OWNER_SELF_ASSIGN   ("Assigned themselves as owner"),
    ENTITY_OWNER_SELF_UNASSIGN ("Removed themselves as owner"),

    // ---- Entity Style Guide assignment ----
    ENTITY_STYLE_GUIDE_CHANGED  ("Style guide changed from '%s' to '%s'"),

    // ---- System: AI Configuration ----
    SYSTEM_AI_CONFIGURATION_PROVIDER_CREATE  ("Provider '%s' added"),
    /**
     * The second placeholder is unquoted and follows the colon, so whatever string is passed
     * second is appended as is.
     */
    SYSTEM_AI_CONFIGURATION_PROVIDER_UPDATE  ("Provider '%s' changed: %s"),
    SYSTEM_AI_CONFIGURATION_PROVIDER_DELETE  ("Provider '%s' removed"),
    SYSTEM_AI_CONFIGURATION_ASSIGN           ("%s assigned to provider '%s'"),
    /**
     * Three arguments in text order: the item moved, the old provider, then the new provider.
     */
    SYSTEM_AI_CONFIGURATION_REASSIGN         ("%s moved from provider '%s' to '%s'"),
    SYSTEM_AI_CONFIGURATION_UNASSIGN         ("%s removed from provider '%s'"),
    SYSTEM_AI_CONFIGURATION_ACTIVATE         ("%s switched on"),
    /**
     * The semicolon ends the constant list, which Java requires before the field and constructor
     * that follow.
     */
    SYSTEM_AI_CONFIGURATION_DEACTIVATE       ("%s switched off");

    /**
     * Final and set only by the constructor, so each template stays fixed for the life of the
     * class.
     */
    private final String description;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialisation.
     */
    ActivityEventDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the template with its placeholders unfilled: for VT_DOCS_LEGACY_FOLDER_CREATE this
     * is "Folder '%s' created", not a finished message.
     */
    public String description() { return description; }

    /** Renders the description with the given format args. */
    public String format(Object... args) {
        // Fewer arguments than placeholders throws MissingFormatArgumentException, a null argument
        // prints as "null", and a percent sign inside an argument is printed as is because only
        // the template is parsed. A literal percent in a new template must be written %%, or
        // String.format throws.
        return String.format(description, args);
    }
}
