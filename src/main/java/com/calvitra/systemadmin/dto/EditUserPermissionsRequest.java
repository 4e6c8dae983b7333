/*
 * Carries an edit to one user's licensed state and per-area admin flags, plus a list of
 * CollectionTransfer entries, from a JSON body into Java. Jackson builds it only through the
 * annotated nineteen-argument constructor, which maps the wire names onto fields. The shorter
 * constructors serve Java callers that know only the leading flags, and they forward to that same
 * constructor with false for the rest. Lombok supplies getters and setters, so every field stays
 * mutable after construction, and collectionTransfers is never a constructor argument and is
 * filled only through its setter.
 */
package com.calvitra.systemadmin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.collection.dto.CollectionTransfer;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EditUserPermissionsRequest {
    /**
     * Wire names differ from field names: active arrives as licensed, and several flags arrive
     * without the Admin suffix, such as readabilitySettings or editCurrencies. The mapping lives
     * only on the creator parameters, so renaming a field leaves the JSON contract unchanged.
     */
    private boolean active;
    private boolean userAdmin;
    private boolean readabilitySettingsAdmin;
    private boolean acronymSettingsAdmin;
    private boolean discoverySettingsAdmin;
    private boolean excelOutputsAdmin;
    private boolean dictionariesAdmin;
    private boolean proposalStagesAdmin;
    private boolean docStyleTemplatesAdmin;
    private boolean editCurrenciesAdmin;
    private boolean archiveStatusesAdmin;
    private boolean editCustomFieldsAdmin;
    private boolean shreddingTemplatesAdmin;
    private boolean customCategoriesAdmin;
    private boolean styleGuidesAdmin;
    private boolean watchwordListsAdmin;
    private boolean hyphenationListsAdmin;
    private boolean proposalOutlinesAdmin;

    /**
     * The constraint is checked only when a validator runs on this object; the creator itself
     * stores a null or blank name unchanged, and the JSON key it reads is the lowercase username.
     */
    @NotBlank(message="cannot be null nor empty")
    private String userName;

    /**
     * Starts as an empty list so callers can iterate it without a null check when nothing sets it;
     * Lombok's setter replaces the list rather than adding to it.
     */
    private List<CollectionTransfer> collectionTransfers = new ArrayList<>();

    /**
     * Canonical creator whose argument order every shorter constructor fills by position, so
     * adding a flag means appending a parameter here and a matching value to each delegating call.
     * A boolean missing from the JSON arrives as false under Jackson's default handling of absent
     * creator properties.
     */
    @JsonCreator
    public EditUserPermissionsRequest(
        @JsonProperty("username") final String userName,
        @JsonProperty("licensed") final boolean active,
        @JsonProperty("userAdmin") final boolean userAdmin,
        @JsonProperty("readabilitySettings") final boolean readabilitySettingsAdmin,
        @JsonProperty("acronymSettings") final boolean acronymSettingsAdmin,
        @JsonProperty("discoverySettings") final boolean discoverySettingsAdmin,
        @JsonProperty("excelOutputs") final boolean excelOutputsAdmin,
        @JsonProperty("dictionaries") final boolean dictionariesAdmin,
        @JsonProperty("proposalStages") final boolean proposalStagesAdmin,
        @JsonProperty("docStyleTemplates") final boolean docStyleTemplatesAdmin,
        @JsonProperty("editCurrencies") final boolean editCurrenciesAdmin,
        @JsonProperty("archiveStatusesAdmin") final boolean archiveStatusesAdmin,
        @JsonProperty("editCustomFields") final boolean editCustomFieldsAdmin,
        @JsonProperty("shreddingTemplatesAdmin") final boolean shreddingTemplatesAdmin,
        @JsonProperty("customCategoriesAdmin") final boolean customCategoriesAdmin,
        @JsonProperty("styleGuidesAdmin") final boolean styleGuidesAdmin,
        @JsonProperty("watchwordListsAdmin") final boolean watchwordListsAdmin,
        @JsonProperty("hyphenationListsAdmin") final boolean hyphenationListsAdmin,
        @JsonProperty("proposalOutlinesAdmin") final boolean proposalOutlinesAdmin
    ) {
        super();
        this.active = active;
        this.userAdmin = userAdmin;
        this.readabilitySettingsAdmin = readabilitySettingsAdmin;
        this.acronymSettingsAdmin = acronymSettingsAdmin;
        this.discoverySettingsAdmin = discoverySettingsAdmin;
        this.excelOutputsAdmin = excelOutputsAdmin;
        this.dictionariesAdmin = dictionariesAdmin;
        this.proposalStagesAdmin = proposalStagesAdmin;
        this.docStyleTemplatesAdmin = docStyleTemplatesAdmin;
        this.editCurrenciesAdmin = editCurrenciesAdmin;
        this.archiveStatusesAdmin = archiveStatusesAdmin;
        this.editCustomFieldsAdmin = editCustomFieldsAdmin;
        this.shreddingTemplatesAdmin = shreddingTemplatesAdmin;
        this.customCategoriesAdmin = customCategoriesAdmin;
        this.styleGuidesAdmin = styleGuidesAdmin;
        this.watchwordListsAdmin = watchwordListsAdmin;
        this.hyphenationListsAdmin = hyphenationListsAdmin;
        this.proposalOutlinesAdmin = proposalOutlinesAdmin;
        this.userName = userName;
    }

    /**
     * Sets the first ten values and forces the nine flags from editCurrencies through
     * proposalOutlines to false; for example, passing true only for userAdmin yields a request
     * whose other seventeen flags are all false.
     */
    public EditUserPermissionsRequest(
        final String userName,
        final boolean active,
        final boolean userAdmin,
        final boolean readabilitySettingsAdmin,
        final boolean acronymSettingsAdmin,
        final boolean discoverySettingsAdmin,
        final boolean excelOutputsAdmin,
        final boolean dictionariesAdmin,
        final boolean proposalStagesAdmin,
        final boolean docStyleTemplatesAdmin
    ) {
        this(
            userName,
            active,
            userAdmin,
            readabilitySettingsAdmin,
            acronymSettingsAdmin,
            discoverySettingsAdmin,
            excelOutputsAdmin,
            dictionariesAdmin,
            proposalStagesAdmin,
            docStyleTemplatesAdmin,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false
        );
    }

    /**
     * Like the ten-value form but also carries editCurrencies, so the eight trailing flags,
     * editCustomFields through proposalOutlines, are false.
     */
    public EditUserPermissionsRequest(
        final String userName,
        final boolean active,
        final boolean userAdmin,
        final boolean readabilitySettingsAdmin,
        final boolean acronymSettingsAdmin,
        final boolean discoverySettingsAdmin,
        final boolean excelOutputsAdmin,
        final boolean dictionariesAdmin,
        final boolean proposalStagesAdmin,
        final boolean docStyleTemplatesAdmin,
        final boolean editCurrenciesAdmin
    ) {
        this(
            userName,
            active,
            userAdmin,
            readabilitySettingsAdmin,
            acronymSettingsAdmin,
            discoverySettingsAdmin,
            excelOutputsAdmin,
            dictionariesAdmin,
            proposalStagesAdmin,
            docStyleTemplatesAdmin,
            editCurrenciesAdmin,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false
        );
    }

    /**
     * Adds archiveStatuses, leaving the seven flags from editCustomFields onward false.
     */
    public EditUserPermissionsRequest(
        final String userName,
        final boolean active,
        final boolean userAdmin,
        final boolean readabilitySettingsAdmin,
        final boolean acronymSettingsAdmin,
        final boolean discoverySettingsAdmin,
        final boolean excelOutputsAdmin,
        final boolean dictionariesAdmin,
        final boolean proposalStagesAdmin,
        final boolean docStyleTemplatesAdmin,
        final boolean editCurrenciesAdmin,
        final boolean archiveStatusesAdmin
    ) {
        this(
            userName,
            active,
            userAdmin,
            readabilitySettingsAdmin,
            acronymSettingsAdmin,
            discoverySettingsAdmin,
            excelOutputsAdmin,
            dictionariesAdmin,
            proposalStagesAdmin,
            docStyleTemplatesAdmin,
            editCurrenciesAdmin,
            archiveStatusesAdmin,
            false,
            false,
            false,
            false,
            false,
            false,
            false
        );
    }

    /**
     * Skips a position: shreddingTemplatesAdmin goes in as the fourteenth argument, after a false
     * that keeps editCustomFields off, so this overload can never turn editCustomFields on; the
     * five flags from customCategories through proposalOutlines are false.
     */
    public EditUserPermissionsRequest(
        final String userName,
        final boolean active,
        final boolean userAdmin,
        final boolean readabilitySettingsAdmin,
        final boolean acronymSettingsAdmin,
        final boolean discoverySettingsAdmin,
        final boolean excelOutputsAdmin,
        final boolean dictionariesAdmin,
        final boolean proposalStagesAdmin,
        final boolean docStyleTemplatesAdmin,
        final boolean editCurrenciesAdmin,
        final boolean archiveStatusesAdmin,
        final boolean shreddingTemplatesAdmin
    ) {
        // Every slot is a boolean, so the compiler cannot catch a value placed one position off;
        // it would silently set the wrong flag.
        this(
            userName,
            active,
            userAdmin,
            readabilitySettingsAdmin,
            acronymSettingsAdmin,
            discoverySettingsAdmin,
            excelOutputsAdmin,
            dictionariesAdmin,
            proposalStagesAdmin,
            docStyleTemplatesAdmin,
            editCurrenciesAdmin,
            archiveStatusesAdmin,
            false,
            shreddingTemplatesAdmin,
            false,
            false,
            false,
            false,
            false
        );
    }
}
