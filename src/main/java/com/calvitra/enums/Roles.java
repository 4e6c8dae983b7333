/*
 * Holds two enums that pair each role's short name with its authority string, plus a helper that
 * turns an authority back into a short name. Every lookup walks the constants in declaration order
 * and returns null, or an empty Optional, when nothing matches. Lombok supplies the constructors
 * and getters.
 */
package com.calvitra.enums;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class Roles {

    @Getter
    @AllArgsConstructor
    public enum UserRoles {
        USER_ADMIN      ("user_admin","ROLE_USER_ADMIN"),
        USER            ("user", "ROLE_USER"),
        DICTIONARY      ("dictionary", "ROLE_DICTIONARY"),
        READABILITY_SETTINGS ("readability_settings", "ROLE_READABILITY_SETTINGS"),
        ACRONYM_SETTINGS ("acronym_settings", "ROLE_ACRONYM_SETTINGS"),
        DISCOVERY_SETTINGS ("discovery_settings", "ROLE_DISCOVERY_SETTINGS"),
        EXCEL_OUTPUTS ("excel_outputs", "ROLE_EXCEL_OUTPUTS"),
        CUSTOMER_SUCCESS("customer_success", "ROLE_CUSTOMER_SUCCESS"),
        PROPOSAL_STAGES("proposal_stages", "ROLE_PROPOSAL_STAGES"),
        DOC_STYLE_TEMPLATES("doc_style_templates", "ROLE_DOC_STYLE_TEMPLATES"),
        EDIT_CURRENCIES("edit_currencies", "ROLE_EDIT_CURRENCIES"),
        ARCHIVE_STATUSES("archive_statuses", "ROLE_ARCHIVE_STATUSES"),
        EDIT_CUSTOM_FIELDS("edit_custom_fields", "ROLE_EDIT_CUSTOM_FIELDS"),
        SHREDDING_TEMPLATES("shredding_templates", "ROLE_SHREDDING_TEMPLATES"),
        CUSTOM_CATEGORIES("custom_categories", "ROLE_CUSTOM_CATEGORIES"),
        STYLE_GUIDES("style_guides", "ROLE_STYLE_GUIDES"),
        WATCHWORD_LISTS("watchword_lists", "ROLE_WATCHWORD_LISTS"),
        HYPHENATION_LISTS("hyphenation_lists", "ROLE_HYPHENATION_LISTS"),
        /**
         * The short name differs from the constant name here, so findRoleByName needs
         * "proposal_outlines" to find this role.
         */
        EDIT_PROPOSAL_OUTLINE("proposal_outlines", "ROLE_EDIT_PROPOSAL_OUTLINE");


        private final String roleName;
        private final String authority;

        /**
         * Exact, case-sensitive match on roleName. A null or unknown name returns null, because
         * equals(null) is false for every constant.
         */
        public static UserRoles findRoleByName(String name) {
            for (UserRoles role : UserRoles.values()) {
                if (role.getRoleName().equals(name)) {
                    return role;
                }
            }
            return null;
        }

        /**
         * Compares against the full authority string, such as "ROLE_USER", not the short name.
         */
        public static UserRoles findRoleByAuthority(String authority) {
            for (UserRoles role : UserRoles.values()) {
                if (role.getAuthority().equals(authority)) {
                    return role;
                }
            }
            return null;
        }
        /**
         * Returns the short name, so string concatenation yields "user_admin" rather than
         * "USER_ADMIN".
         */
        @Override
        public String toString() {
            return roleName;
        }
    }

    @Getter
    @AllArgsConstructor
    public enum SystemRoles {
        SYSTEM_ADMIN("system_admin", "ROLE_SYSTEM_ADMIN"),
        /**
         * Has the same name and authority as UserRoles.CUSTOMER_SUCCESS, so a lookup by either
         * string can match in both enums.
         */
        CUSTOMER_SUCCESS("customer_success", "ROLE_CUSTOMER_SUCCESS"),
        FEATURE_FLAG("feature_flag", "ROLE_FEATURE_FLAG");

        private final String roleName;
        private final String authority;

        public static SystemRoles findRoleByName(String name) {
            for (SystemRoles role : SystemRoles.values()) {
                if (role.getRoleName().equals(name)) {
                    return role;
                }
            }
            return null;
        }

        public static SystemRoles findRoleByAuthority(String authority) {
            for (SystemRoles role : SystemRoles.values()) {
                if (role.getAuthority().equals(authority)) {
                    return role;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return roleName;
        }

    }

    /**
     * Searches UserRoles first and falls back to SystemRoles, so an authority defined in both
     * resolves through the user enum. For example, "ROLE_FEATURE_FLAG" misses the first lookup and
     * yields "feature_flag", while an unknown authority gives Optional.empty().
     */
    public static Optional<String> findRoleNameByAuthority(String authority) {
        UserRoles userRole = UserRoles.findRoleByAuthority(authority);
        if(userRole != null){
            return Optional.of(userRole.getRoleName());
        }
        return Optional.ofNullable(SystemRoles.findRoleByAuthority(authority))
                .map(SystemRoles::getRoleName);
    }
}
