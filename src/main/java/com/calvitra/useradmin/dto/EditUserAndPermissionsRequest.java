/*
 * Carries a request to edit a user: name fields, an optional password, the licensed flag, one
 * admin-permission flag per settings area, and the collection transfers to apply. Jackson builds
 * it through the @JsonCreator constructor, matching each JSON property name to a parameter.
 * collectionTransfers is not a constructor parameter, so Jackson fills it through the Lombok
 * setter after construction. The shorter constructors let code build a request with fewer flags;
 * each chains to the full constructor and sets every flag it does not take to false. The
 * controller hands this object, its licensed flag and its transfers to
 * UserLeavingService.changePermissions.
 */
package com.calvitra.useradmin.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calvitra.collection.dto.CollectionTransfer;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class EditUserAndPermissionsRequest {

    @NotBlank(message = "The username cannot be null nor empty")
    private String userName;

    @NotEmpty(message = "The firstname cannot be empty")
    private String firstName;

    /**
     * Same rule as firstName: " " is accepted, "" and null are rejected.
     */
    @NotEmpty(message = "The lastname cannot be empty")
    private String lastName;

    /**
     * No constraint applies, so the password may be null or empty; what an empty value means is
     * left to the service that consumes the request.
     */
    private String password;

    /**
     * Primitive boolean, so a request that omits "licensed" yields false under Jackson's default
     * settings instead of null. The controller passes this value to changePermissions on its own.
     */
    private boolean licensed;

    /**
     * All permission flags are primitive booleans, so any flag missing from the JSON becomes false
     * under Jackson defaults. A request therefore has to send every permission it wants to keep.
     */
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
     * Starts as an empty list, so a request without "collectionTransfers" still hands
     * changePermissions a list rather than null.
     */
    private List<CollectionTransfer> collectionTransfers = new ArrayList<>();

    /**
     * Jackson's construction path. Every JSON property maps to the parameter of the same name, and
     * the parameter order here fixes the positional order that the shorter constructors must
     * follow exactly.
     */
    @JsonCreator
    public EditUserAndPermissionsRequest(
                                         @JsonProperty("userName")
                                         String userName,
                                         @JsonProperty("firstName")
                                         String firstName,
                                         @JsonProperty("lastName")
                                         String lastName,
                                         @JsonProperty("password")
                                         String password,
                                         @JsonProperty("licensed")
                                         boolean licensed,
                                         @JsonProperty("userAdmin")
                                         boolean userAdmin,
                                         @JsonProperty("readabilitySettingsAdmin")
                                         boolean readabilitySettingsAdmin,
                                         @JsonProperty("acronymSettingsAdmin")
                                         boolean acronymSettingsAdmin,
                                         @JsonProperty("discoverySettingsAdmin")
                                         boolean discoverySettingsAdmin,
                                         @JsonProperty("excelOutputsAdmin")
                                         boolean excelOutputsAdmin,
                                         @JsonProperty("dictionariesAdmin")
                                         boolean dictionariesAdmin,
                                         @JsonProperty("proposalStagesAdmin")
                                         boolean proposalStagesAdmin,
                                         @JsonProperty("docStyleTemplatesAdmin")
                                         boolean docStyleTemplatesAdmin,
                                         @JsonProperty("editCurrenciesAdmin")
                                         boolean editCurrenciesAdmin,
                                         @JsonProperty("archiveStatusesAdmin")
                                         boolean archiveStatusesAdmin,
                                         @JsonProperty("editCustomFieldsAdmin")
                                         boolean editCustomFieldsAdmin,
                                         @JsonProperty("shreddingTemplatesAdmin")
                                         boolean shreddingTemplatesAdmin,
                                         @JsonProperty("customCategoriesAdmin")
                                         boolean customCategoriesAdmin,
                                         @JsonProperty("styleGuidesAdmin")
                                         boolean styleGuidesAdmin,
                                         @JsonProperty("watchwordListsAdmin")
                                         boolean watchwordListsAdmin,
                                         @JsonProperty("hyphenationListsAdmin")
                                         boolean hyphenationListsAdmin,
                                         @JsonProperty("proposalOutlinesAdmin")
                                         boolean proposalOutlinesAdmin
                                         ) {
        // Plain one-to-one assignment with no checks or defaults. Validation happens only through
        // the field annotations when a validator runs.
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.licensed = licensed;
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
    }

    /**
     * Takes thirteen flags, through docStyleTemplatesAdmin; all later permissions are set to
     * false. Because every argument is positional and boolean, swapping two flags still compiles,
     * so callers must follow the parameter order exactly.
     */
    public EditUserAndPermissionsRequest(String userName,
                                         String firstName,
                                         String lastName,
                                         String password,
                                         boolean licensed,
                                         boolean userAdmin,
                                         boolean readabilitySettingsAdmin,
                                         boolean acronymSettingsAdmin,
                                         boolean discoverySettingsAdmin,
                                         boolean excelOutputsAdmin,
                                         boolean dictionariesAdmin,
                                         boolean proposalStagesAdmin,
                                         boolean docStyleTemplatesAdmin) {
        // Forwards to the full constructor, adding false for the nine permissions this signature
        // lacks.
        this(userName,
             firstName,
             lastName,
             password,
             licensed,
             userAdmin,
             readabilitySettingsAdmin,
             acronymSettingsAdmin,
             discoverySettingsAdmin,
             excelOutputsAdmin,
             dictionariesAdmin,
             proposalStagesAdmin,
             docStyleTemplatesAdmin,
             false, // editCurrenciesAdmin = false
             false, // archiveStatusesAdmin = false
             false, // editCustomFieldsAdmin = false
             false, // shreddingTemplatesAdmin = false
             false, // customCategoriesAdmin = false
             false, // styleGuidesAdmin = false
             false, // watchwordListsAdmin = false
             false, // hyphenationListsAdmin = false
             false // proposalOutlinesAdmin = false
        );
    }

    /**
     * Adds editCurrenciesAdmin to the thirteen-flag form. Example: passing true as the final
     * argument gives editCurrenciesAdmin true, while archiveStatusesAdmin through
     * proposalOutlinesAdmin stay false.
     */
    public EditUserAndPermissionsRequest(String userName,
                                         String firstName,
                                         String lastName,
                                         String password,
                                         boolean licensed,
                                         boolean userAdmin,
                                         boolean readabilitySettingsAdmin,
                                         boolean acronymSettingsAdmin,
                                         boolean discoverySettingsAdmin,
                                         boolean excelOutputsAdmin,
                                         boolean dictionariesAdmin,
                                         boolean proposalStagesAdmin,
                                         boolean docStyleTemplatesAdmin,
                                         boolean editCurrenciesAdmin) {
        // editCurrenciesAdmin sits in its own position, right after docStyleTemplatesAdmin, and
        // the remaining eight flags are false.
        this(userName,
             firstName,
             lastName,
             password,
             licensed,
             userAdmin,
             readabilitySettingsAdmin,
             acronymSettingsAdmin,
             discoverySettingsAdmin,
             excelOutputsAdmin,
             dictionariesAdmin,
             proposalStagesAdmin,
             docStyleTemplatesAdmin,
             editCurrenciesAdmin,
             false, // archiveStatusesAdmin = false
             false, // editCustomFieldsAdmin = false
             false, // shreddingTemplatesAdmin = false
             false, // customCategoriesAdmin = false
             false, // styleGuidesAdmin = false
             false, // watchwordListsAdmin = false
             false, // hyphenationListsAdmin = false
             false // proposalOutlinesAdmin = false
        );
    }

    /**
     * Adds archiveStatusesAdmin after editCurrenciesAdmin. Everything from editCustomFieldsAdmin
     * onward is false.
     */
    public EditUserAndPermissionsRequest(String userName,
                                         String firstName,
                                         String lastName,
                                         String password,
                                         boolean licensed,
                                         boolean userAdmin,
                                         boolean readabilitySettingsAdmin,
                                         boolean acronymSettingsAdmin,
                                         boolean discoverySettingsAdmin,
                                         boolean excelOutputsAdmin,
                                         boolean dictionariesAdmin,
                                         boolean proposalStagesAdmin,
                                         boolean docStyleTemplatesAdmin,
                                         boolean editCurrenciesAdmin,
                                         boolean archiveStatusesAdmin
                                         ) {
        // The two supplied trailing flags fill positions fourteen and fifteen, and the seven false
        // values cover editCustomFieldsAdmin through proposalOutlinesAdmin.
        this(userName,
             firstName,
             lastName,
             password,
             licensed,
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
        false, // editCustomFieldsAdmin = false
        false, // shreddingTemplatesAdmin = false
        false, // customCategoriesAdmin = false
        false, // styleGuidesAdmin = false
        false, // watchwordListsAdmin = false
        false, // hyphenationListsAdmin = false
                false // proposalOutlinesAdmin = false
        );
    }

    /**
     * Takes shreddingTemplatesAdmin as its sixteenth argument while skipping
     * editCustomFieldsAdmin, which is always false here. A variant taking editCustomFieldsAdmin in
     * that slot could not coexist, because Java would see the same parameter types and reject the
     * duplicate signature.
     */
    public EditUserAndPermissionsRequest(String userName,
                                         String firstName,
                                         String lastName,
                                         String password,
                                         boolean licensed,
                                         boolean userAdmin,
                                         boolean readabilitySettingsAdmin,
                                         boolean acronymSettingsAdmin,
                                         boolean discoverySettingsAdmin,
                                         boolean excelOutputsAdmin,
                                         boolean dictionariesAdmin,
                                         boolean proposalStagesAdmin,
                                         boolean docStyleTemplatesAdmin,
                                         boolean editCurrenciesAdmin,
                                         boolean archiveStatusesAdmin,
                                         boolean shreddingTemplatesAdmin) {
        // shreddingTemplatesAdmin is placed after the false for editCustomFieldsAdmin, matching
        // the full constructor's order. For example, a final argument of true yields
        // editCustomFieldsAdmin false and shreddingTemplatesAdmin true.
        this(userName,
                firstName,
                lastName,
                password,
                licensed,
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
                false, // editCustomFieldsAdmin = false
                shreddingTemplatesAdmin,
                false, // customCategoriesAdmin = false
                false, // styleGuidesAdmin = false
                false, // watchwordListsAdmin = false
                false, // hyphenationListsAdmin = false
                false // proposalOutlinesAdmin = false
        );
    }

}
