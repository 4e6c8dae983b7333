/*
 * Names the sub-areas of the activity log, each paired with a display label set once in the
 * constructor. Lombok's @Getter on the enum generates getLabel(), the only accessor for that
 * label. Labels often differ from constant names, so display text comes from getLabel() rather
 * than name().
 */
package com.calvitra.activitylog.enums;

import lombok.Getter;

@Getter
public enum SubArea {

    // ---- BD Capture ----
    OPPORTUNITY_SEARCH("Opportunity Search"),
    OPPORTUNITY_TRACKING("Opportunity Tracking"),
    TECHNICAL_ALIGNMENT("Technical Alignment"),
    RESEARCH("Research"),
    SAVED_SEARCHES("Saved Searches"),
    /**
     * SHREDDING renders as "Shred", not as its constant name.
     */
    SHREDDING("Shred"),
    MATRIX_SHRED("Matrix Shred"),
    COMPARE_DOCS("Compare Docs"),
    COMPARE_EXCEL("Compare Excel"),
    AMENDMENT("Amendment"),
    DOCUMENT_EDITING("Document Editing"),

    // ---- Proposals ----
    PROPOSAL_WRITING("Proposal Writing"),
    BUSINESS_ALIGNMENT("Business Alignment"),
    CONVERSION("Conversion"),
    OUTLINE("Outline"),
    ACRONYM("Acronym"),
    KANBAN("Kanban"),
    OVERVIEW("Overview"),

    // ---- Contracts ----
    MANAGEMENT("Management"),

    // ---- Config ----
    DICTIONARIES("Dictionaries"),
    COLLECTIONS("Collections"),
    PROMPTS("Prompts"),
    WATCHWORDS("Watchwords"),
    STYLE_GUIDES("Style Guides"),

    // ---- Document Analysis ----
    DOCUMENT_ANALYSIS("Document Analysis"),
    FOLDER_ANALYSIS("Folder Analysis"),
    FOLDER("Folder"),
    /**
     * UPLOAD is shown as "File Add", another label unrelated to its constant name.
     */
    UPLOAD("File Add"),
    READABILITY_PDF("Readability PDF"),
    READABILITY_EXCEL("Readability Excel"),
    DISCOVERY("Discovery"),
    STRUCTURE("Structure"),
    DICTIONARY_ASSOCIATION("Dictionary Association"),
    RECHECK("Recheck"),
    EXPORT("Export"),
    SIMPLE_SHRED("Simple Shred"),
    CATEGORY_SHRED("Category Shred"),
    DICTIONARY_SEARCH("Dictionary Search"),
    ANNOTATED_DOC("Annotated Document"),

    // ---- System ----
    UNMAPPED("Unmapped"),
    AUTH("Auth"),
    ACCOUNT("Account"),
    ADMIN("Admin"),
    FEATURE_FLAG("Feature Flag"),
    LICENSE("License"),
    VISI("Visi Query"),
    OWNERSHIP("Ownership"),
    AI_CONFIGURATION("AI Configuration");

    /**
     * Final and assigned once per constant.
     */
    private final String label;

    SubArea(final String label) {
        this.label = label;
    }

}
