/*
 * Pairs each SAM.gov search-capture field with its counterpart on a stored opportunity through a
 * per-constant Accessor, so a single loop over values() can compare or copy every field. changes
 * diffs a capture against a stored opportunity with strict equality, reading dates as instants.
 * contentOnly then narrows that list to CONTENT fields that still differ once whitespace and case
 * are ignored, and contentChangesBetween applies the same test to two stored states. applyAll
 * writes every source value onto the stored opportunity. Stored details must be an
 * OpportunityDetailsSamGovDTO, because the details cast runs for every field except title and
 * description, and stored dates are local times interpreted in a caller-supplied zone.
 */
package com.calvitra.nextgen.enums;

import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchSamGov;
import com.calvitra.nextgen.domain.OpportunityDetailsSamGovDTO;
import com.calvitra.nextgen.domain.OpportunityFullDTO;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * The SAM.gov source-synced fields, each carrying its display label, its role and an accessor
 * between the search capture and the stored opportunity.
 */
public enum SamGovSyncedField {

    /**
     * Title and description use text(), which reads and writes the opportunity DTO directly rather
     * than the details object, so these two never go through the details cast.
     */
    TITLE("Title", Role.CONTENT, text(OpportunitySearchSamGov::getTitle,
            details -> details.getOpportunityDTO().getTitle(),
            (details, value) -> details.getOpportunityDTO().setTitle(value))),
    DESCRIPTION("Description", Role.CONTENT, text(OpportunitySearchSamGov::getDescription,
            details -> details.getOpportunityDTO().getDescription(),
            (details, value) -> details.getOpportunityDTO().setDescription(value))),
    /**
     * Built with detail(), so source and stored values are compared with Objects.equals and copied
     * as-is, with null source values overwriting the stored value.
     */
    DEPARTMENT_AGENCY("Department/Agency", Role.CONTENT, detail(OpportunitySearchSamGov::getDepartmentAgency,
            OpportunityDetailsSamGovDTO::getDepartmentAgency, OpportunityDetailsSamGovDTO::setDepartmentAgency)),
    /**
     * FILL_IN fields are still copied by applyAll and still reported by changes, but contentOnly
     * and contentChangesBetween drop them.
     */
    CGAC("CGAC", Role.FILL_IN, detail(OpportunitySearchSamGov::getCgac,
            OpportunityDetailsSamGovDTO::getCgac, OpportunityDetailsSamGovDTO::setCgac)),
    SUB_TIER("Sub-Tier", Role.FILL_IN, detail(OpportunitySearchSamGov::getSubTier,
            OpportunityDetailsSamGovDTO::getSubTier, OpportunityDetailsSamGovDTO::setSubTier)),
    FPDS_CODE("FPDS Code", Role.FILL_IN, detail(OpportunitySearchSamGov::getFpdsCode,
            OpportunityDetailsSamGovDTO::getFpdsCode, OpportunityDetailsSamGovDTO::setFpdsCode)),
    OFFICE("Office", Role.CONTENT, detail(OpportunitySearchSamGov::getOffice,
            OpportunityDetailsSamGovDTO::getOffice, OpportunityDetailsSamGovDTO::setOffice)),
    AAC_CODE("AAC Code", Role.FILL_IN, detail(OpportunitySearchSamGov::getAacCode,
            OpportunityDetailsSamGovDTO::getAacCode, OpportunityDetailsSamGovDTO::setAacCode)),
    PIEE_NOTICE_ID("PIEE Notice ID", Role.FILL_IN, detail(OpportunitySearchSamGov::getPieeNoticeId,
            OpportunityDetailsSamGovDTO::getPieeNoticeId, OpportunityDetailsSamGovDTO::setPieeNoticeId)),

    /**
     * Uses clearWhenSourceIsEmpty false, so a capture with no posted date leaves the stored date
     * in place; the VERSION_DATE role keeps date shifts out of the content diffs.
     */
    POSTED_DATE("Posted Date", Role.VERSION_DATE, timestamp(OpportunitySearchSamGov::getPostedDate,
            OpportunityDetailsSamGovDTO::getPostedDate, OpportunityDetailsSamGovDTO::setPostedDate, false)),
    CREATED_DATE("Created Date", Role.VERSION_DATE, timestamp(OpportunitySearchSamGov::getCreatedDate,
            OpportunityDetailsSamGovDTO::getCreatedDate, OpportunityDetailsSamGovDTO::setCreatedDate, false)),

    TYPE("Notice Type", Role.CONTENT, detail(OpportunitySearchSamGov::getType,
            OpportunityDetailsSamGovDTO::getType, OpportunityDetailsSamGovDTO::setType)),
    BASE_TYPE("Base Type", Role.CONTENT, detail(OpportunitySearchSamGov::getBaseType,
            OpportunityDetailsSamGovDTO::getBaseType, OpportunityDetailsSamGovDTO::setBaseType)),
    ARCHIVE_TYPE("Archive Type", Role.CONTENT, detail(OpportunitySearchSamGov::getArchiveType,
            OpportunityDetailsSamGovDTO::getArchiveType, OpportunityDetailsSamGovDTO::setArchiveType)),
    /**
     * Built with detail() rather than timestamp(), so unlike the posted, created and deadline
     * dates it gets no instant or zone conversion.
     */
    ARCHIVE_DATE("Archive Date", Role.CONTENT, detail(OpportunitySearchSamGov::getArchiveDate,
            OpportunityDetailsSamGovDTO::getArchiveDate, OpportunityDetailsSamGovDTO::setArchiveDate)),
    SET_ASIDE_CODE("Set-Aside Code", Role.CONTENT, detail(OpportunitySearchSamGov::getSetAsideCode,
            OpportunityDetailsSamGovDTO::getSetAsideCode, OpportunityDetailsSamGovDTO::setSetAsideCode)),
    SET_ASIDE("Set-Aside", Role.CONTENT, detail(OpportunitySearchSamGov::getSetAside,
            OpportunityDetailsSamGovDTO::getSetAside, OpportunityDetailsSamGovDTO::setSetAside)),

    /**
     * Unlike the VERSION_DATE fields, a null source deadline clears the stored value, and a moved
     * deadline counts as a CONTENT change.
     */
    RESPONSE_DEADLINE("Response Deadline", Role.CONTENT, timestamp(OpportunitySearchSamGov::getResponseDeadline,
            OpportunityDetailsSamGovDTO::getResponseDeadline, OpportunityDetailsSamGovDTO::setResponseDeadline, true)),
    NAICS_CODE("NAICS Code", Role.CONTENT, detail(OpportunitySearchSamGov::getNaicsCode,
            OpportunityDetailsSamGovDTO::getNaicsCode, OpportunityDetailsSamGovDTO::setNaicsCode)),
    CLASSIFICATION_CODE("Product Service Code", Role.CONTENT, detail(OpportunitySearchSamGov::getClassificationCode,
            OpportunityDetailsSamGovDTO::getClassificationCode, OpportunityDetailsSamGovDTO::setClassificationCode)),

    POP_STREET_ADDRESS("Place Of Performance Address", Role.CONTENT, detail(OpportunitySearchSamGov::getPopStreetAddress,
            OpportunityDetailsSamGovDTO::getPopStreetAddress, OpportunityDetailsSamGovDTO::setPopStreetAddress)),
    POP_CITY("Place Of Performance City", Role.CONTENT, detail(OpportunitySearchSamGov::getPopCity,
            OpportunityDetailsSamGovDTO::getPopCity, OpportunityDetailsSamGovDTO::setPopCity)),
    POP_STATE("Place Of Performance State", Role.CONTENT, detail(OpportunitySearchSamGov::getPopState,
            OpportunityDetailsSamGovDTO::getPopState, OpportunityDetailsSamGovDTO::setPopState)),
    POP_ZIP("Place Of Performance Zip", Role.CONTENT, detail(OpportunitySearchSamGov::getPopZip,
            OpportunityDetailsSamGovDTO::getPopZip, OpportunityDetailsSamGovDTO::setPopZip)),
    POP_COUNTRY("Place Of Performance Country", Role.CONTENT, detail(OpportunitySearchSamGov::getPopCountry,
            OpportunityDetailsSamGovDTO::getPopCountry, OpportunityDetailsSamGovDTO::setPopCountry)),

    ACTIVE("Status", Role.CONTENT, detail(OpportunitySearchSamGov::getActive,
            OpportunityDetailsSamGovDTO::getActive, OpportunityDetailsSamGovDTO::setActive)),
    AWARD_NUMBER("Award Number", Role.CONTENT, detail(OpportunitySearchSamGov::getAwardNumber,
            OpportunityDetailsSamGovDTO::getAwardNumber, OpportunityDetailsSamGovDTO::setAwardNumber)),
    AWARD_DATE("Award Date", Role.CONTENT, detail(OpportunitySearchSamGov::getAwardDate,
            OpportunityDetailsSamGovDTO::getAwardDate, OpportunityDetailsSamGovDTO::setAwardDate)),
    AWARD_AMOUNT("Award Amount", Role.CONTENT, detail(OpportunitySearchSamGov::getAwardAmount,
            OpportunityDetailsSamGovDTO::getAwardAmount, OpportunityDetailsSamGovDTO::setAwardAmount)),
    AWARDEE("Awardee", Role.CONTENT, detail(OpportunitySearchSamGov::getAwardee,
            OpportunityDetailsSamGovDTO::getAwardee, OpportunityDetailsSamGovDTO::setAwardee)),

    PRIMARY_CONTACT_TITLE("Primary Contact Title", Role.CONTENT, detail(OpportunitySearchSamGov::getPrimaryContactTitle,
            OpportunityDetailsSamGovDTO::getPrimaryContactTitle, OpportunityDetailsSamGovDTO::setPrimaryContactTitle)),
    PRIMARY_CONTACT_FULLNAME("Primary Contact Name", Role.CONTENT, detail(OpportunitySearchSamGov::getPrimaryContactFullname,
            OpportunityDetailsSamGovDTO::getPrimaryContactFullname, OpportunityDetailsSamGovDTO::setPrimaryContactFullname)),
    PRIMARY_CONTACT_EMAIL("Primary Contact Email", Role.CONTENT, detail(OpportunitySearchSamGov::getPrimaryContactEmail,
            OpportunityDetailsSamGovDTO::getPrimaryContactEmail, OpportunityDetailsSamGovDTO::setPrimaryContactEmail)),
    PRIMARY_CONTACT_PHONE("Primary Contact Phone", Role.CONTENT, detail(OpportunitySearchSamGov::getPrimaryContactPhone,
            OpportunityDetailsSamGovDTO::getPrimaryContactPhone, OpportunityDetailsSamGovDTO::setPrimaryContactPhone)),
    PRIMARY_CONTACT_FAX("Primary Contact Fax", Role.CONTENT, detail(OpportunitySearchSamGov::getPrimaryContactFax,
            OpportunityDetailsSamGovDTO::getPrimaryContactFax, OpportunityDetailsSamGovDTO::setPrimaryContactFax)),

    SECONDARY_CONTACT_TITLE("Secondary Contact Title", Role.CONTENT, detail(OpportunitySearchSamGov::getSecondaryContactTitle,
            OpportunityDetailsSamGovDTO::getSecondaryContactTitle, OpportunityDetailsSamGovDTO::setSecondaryContactTitle)),
    SECONDARY_CONTACT_FULLNAME("Secondary Contact Name", Role.CONTENT, detail(OpportunitySearchSamGov::getSecondaryContactFullname,
            OpportunityDetailsSamGovDTO::getSecondaryContactFullname, OpportunityDetailsSamGovDTO::setSecondaryContactFullname)),
    SECONDARY_CONTACT_EMAIL("Secondary Contact Email", Role.CONTENT, detail(OpportunitySearchSamGov::getSecondaryContactEmail,
            OpportunityDetailsSamGovDTO::getSecondaryContactEmail, OpportunityDetailsSamGovDTO::setSecondaryContactEmail)),
    SECONDARY_CONTACT_PHONE("Secondary Contact Phone", Role.CONTENT, detail(OpportunitySearchSamGov::getSecondaryContactPhone,
            OpportunityDetailsSamGovDTO::getSecondaryContactPhone, OpportunityDetailsSamGovDTO::setSecondaryContactPhone)),
    SECONDARY_CONTACT_FAX("Secondary Contact Fax", Role.CONTENT, detail(OpportunitySearchSamGov::getSecondaryContactFax,
            OpportunityDetailsSamGovDTO::getSecondaryContactFax, OpportunityDetailsSamGovDTO::setSecondaryContactFax)),

    ORGANIZATION_TYPE("Organization Type", Role.CONTENT, detail(OpportunitySearchSamGov::getOrganizationType,
            OpportunityDetailsSamGovDTO::getOrganizationType, OpportunityDetailsSamGovDTO::setOrganizationType)),
    STATE("Office State", Role.CONTENT, detail(OpportunitySearchSamGov::getState,
            OpportunityDetailsSamGovDTO::getState, OpportunityDetailsSamGovDTO::setState)),
    CITY("Office City", Role.CONTENT, detail(OpportunitySearchSamGov::getCity,
            OpportunityDetailsSamGovDTO::getCity, OpportunityDetailsSamGovDTO::setCity)),
    ZIP_CODE("Office Zip", Role.CONTENT, detail(OpportunitySearchSamGov::getZipCode,
            OpportunityDetailsSamGovDTO::getZipCode, OpportunityDetailsSamGovDTO::setZipCode)),
    COUNTRY_CODE("Office Country", Role.CONTENT, detail(OpportunitySearchSamGov::getCountryCode,
            OpportunityDetailsSamGovDTO::getCountryCode, OpportunityDetailsSamGovDTO::setCountryCode)),

    ADDITIONAL_INFO_LINK("External Link", Role.CONTENT, detail(OpportunitySearchSamGov::getAdditionalInfoLink,
            OpportunityDetailsSamGovDTO::getAdditionalInfoLink, OpportunityDetailsSamGovDTO::setAdditionalInfoLink)),
    /**
     * Constant order is the order in which every method visits fields, and so the order of the
     * change lists they return.
     */
    LINK("SAM Record", Role.FILL_IN, detail(OpportunitySearchSamGov::getLink,
            OpportunityDetailsSamGovDTO::getLink, OpportunityDetailsSamGovDTO::setLink));

    public enum Role {
        CONTENT, // the only role counted by contentOnly and contentChangesBetween
        FILL_IN, // synced, but not counted as a content change
        VERSION_DATE // synced dates, not counted as a content change
    }

    /**
     * previous and current are the two compared values: stored then source in changes, and earlier
     * then later in contentChangesBetween.
     */
    public record SyncedFieldChange(SamGovSyncedField field, Object previous, Object current) {
    }

    /**
     * Display text only; no comparison or copy reads it.
     */
    private final String label;
    private final Role role;
    /**
     * Bundles the read and write logic for this constant; every static operation dispatches
     * through it instead of switching on the constant.
     */
    private final Accessor accessor;

    SamGovSyncedField(final String label, final Role role, final Accessor accessor) {
        this.label = label;
        this.role = role;
        this.accessor = accessor;
    }

    public String label() {
        return label;
    }

    public Role role() {
        return role;
    }

    /** Every field whose stored value differs from the source capture's value. */
    public static List<SyncedFieldChange> changes(final OpportunitySearchSamGov source, final OpportunityFullDTO stored, final ZoneId storedZone) {
        // Result holds one entry per differing field in declaration order; an empty list means
        // every synced field already matches.
        final List<SyncedFieldChange> changes = new ArrayList<>();
        for (final SamGovSyncedField field : SamGovSyncedField.values()) {
            // Strict Objects.equals, so a whitespace-only or case-only text difference and a null
            // on either side all count; dates compare as Instants, so a stored 10:00 read in a
            // UTC-5 zone equals a source 15:00Z.
            addIfDifferent(changes, field, field.accessor.storedValue(stored, storedZone), field.accessor.sourceValue(source));
        }
        return changes;
    }

    /** The CONTENT changes that remain different beyond whitespace and letter case. */
    public static List<SyncedFieldChange> contentOnly(final List<SyncedFieldChange> changes) {
        // Only filters entries changes already produced; for example, a title going from "Road
        // Repair" to "road repair" appears in changes but is dropped here because both normalise
        // to "road repair".
        return changes.stream()
                .filter(change -> change.field().role == Role.CONTENT)
                .filter(change -> isMaterial(change.previous(), change.current()))
                .toList();
    }

    /** The material CONTENT differences between two stored states. */
    public static List<SyncedFieldChange> contentChangesBetween(final OpportunityFullDTO earlier, final OpportunityFullDTO later, final ZoneId storedZone) {
        // Both sides go through storedValue with the same zone, so their dates are read
        // consistently; the role test runs first, so non-CONTENT fields are skipped without being
        // compared.
        final List<SyncedFieldChange> changes = new ArrayList<>();
        for (final SamGovSyncedField field : SamGovSyncedField.values()) {
            final Object previous = field.accessor.storedValue(earlier, storedZone);
            final Object current = field.accessor.storedValue(later, storedZone);
            if (field.role == Role.CONTENT && isMaterial(previous, current)) {
                changes.add(new SyncedFieldChange(field, previous, current));
            }
        }
        return changes;
    }

    private static boolean isMaterial(final Object previous, final Object current) {
        // text is compared ignoring surrounding and repeated whitespace and letter case
        if (previous instanceof String earlier && current instanceof String later) {
            // The loose comparison applies only when both sides are Strings; "   " against "" is
            // not material because both trim to empty.
            return !comparableText(earlier).equals(comparableText(later));
        }
        // Non-text values and null-versus-text pairs fall back to equals, so null against "" is
        // material.
        return !Objects.equals(previous, current);
    }

    private static String comparableText(final String text) {
        // Locale.ROOT keeps lower-casing independent of the JVM's default locale; "  Small
        // Business " with a tab between the words becomes "small business".
        return text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Deliberately strict; the looser whitespace and case test is applied later by contentOnly and
     * contentChangesBetween.
     */
    private static void addIfDifferent(final List<SyncedFieldChange> changes, final SamGovSyncedField field, final Object previous, final Object current) {
        if (!Objects.equals(previous, current)) {
            changes.add(new SyncedFieldChange(field, previous, current));
        }
    }

    /** Copies every synced field from the source capture onto the stored opportunity. */
    public static void applyAll(final OpportunitySearchSamGov source, final OpportunityFullDTO stored, final ZoneId storedZone) {
        // No difference check precedes the write, so equal values are reassigned and null text and
        // detail values overwrite stored ones; only the posted and created dates skip a null
        // source.
        for (final SamGovSyncedField field : SamGovSyncedField.values()) {
            field.accessor.apply(source, stored, storedZone);
        }
    }

    /** The stored opportunity's details, read as SAM.gov details. */
    private static OpportunityDetailsSamGovDTO details(final OpportunityFullDTO opportunity) {
        // A details object of another type throws ClassCastException here; a null one passes the
        // cast, but the getter or setter then invoked on it throws NullPointerException.
        return (OpportunityDetailsSamGovDTO) opportunity.getOpportunityDetailsDTO();
    }

    /**
     * sourceValue and storedValue must return values of the same comparable type, because callers
     * compare them with equals; apply copies the source value onto the stored side.
     */
    private interface Accessor {
        Object sourceValue(OpportunitySearchSamGov source);

        /**
         * storedZone is used only by the timestamp accessor; text and detail ignore it.
         */
        Object storedValue(OpportunityFullDTO stored, ZoneId storedZone);

        void apply(OpportunitySearchSamGov source, OpportunityFullDTO stored, ZoneId storedZone);
    }

    /**
     * No conversion and no cast: values pass straight through between the capture and the
     * top-level DTO.
     */
    private static Accessor text(final Function<OpportunitySearchSamGov, String> source,
            final Function<OpportunityFullDTO, String> stored,
            final BiConsumer<OpportunityFullDTO, String> set) {
        return new Accessor() {
            @Override
            public Object sourceValue(final OpportunitySearchSamGov capture) {
                return source.apply(capture);
            }

            @Override
            public Object storedValue(final OpportunityFullDTO opportunity, final ZoneId storedZone) {
                return stored.apply(opportunity);
            }

            @Override
            public void apply(final OpportunitySearchSamGov capture, final OpportunityFullDTO opportunity, final ZoneId storedZone) {
                // The source value, null included, goes straight to the setter.
                set.accept(opportunity, source.apply(capture));
            }
        };
    }

    /**
     * The generic T ties the source getter to the stored getter and setter of the same type, so
     * comparisons rely on that type's equals.
     */
    private static <T> Accessor detail(final Function<OpportunitySearchSamGov, T> source,
            final Function<OpportunityDetailsSamGovDTO, T> stored,
            final BiConsumer<OpportunityDetailsSamGovDTO, T> set) {
        return new Accessor() {
            @Override
            public Object sourceValue(final OpportunitySearchSamGov capture) {
                return source.apply(capture);
            }

            @Override
            public Object storedValue(final OpportunityFullDTO opportunity, final ZoneId storedZone) {
                // Goes through the details cast, so this throws if the stored details are not
                // SAM.gov details.
                return stored.apply(details(opportunity));
            }

            @Override
            public void apply(final OpportunitySearchSamGov capture, final OpportunityFullDTO opportunity, final ZoneId storedZone) {
                set.accept(details(opportunity), source.apply(capture));
            }
        };
    }

    /**
     * Compared as instants, with stored values read and written in the given zone.
     * {@code clearWhenSourceIsEmpty} lets a null source value clear the stored date; otherwise a null
     * source value leaves the stored date unchanged.
     */
    private static Accessor timestamp(final Function<OpportunitySearchSamGov, OffsetDateTime> source,
            final Function<OpportunityDetailsSamGovDTO, LocalDateTime> stored,
            final BiConsumer<OpportunityDetailsSamGovDTO, LocalDateTime> set,
            final boolean clearWhenSourceIsEmpty) {
        return new Accessor() {
            @Override
            public Object sourceValue(final OpportunitySearchSamGov capture) {
                final OffsetDateTime value = source.apply(capture);
                // Converting to an Instant discards the offset, so 12:00+01:00 and 11:00Z compare
                // equal.
                return value == null ? null : value.toInstant();
            }

            @Override
            public Object storedValue(final OpportunityFullDTO opportunity, final ZoneId storedZone) {
                final LocalDateTime value = stored.apply(details(opportunity));
                // Stored values have no offset, so the zone decides the instant: a stored 09:00 is
                // 09:00Z when read in UTC and 08:00Z when read in a UTC+1 zone.
                return value == null ? null : value.atZone(storedZone).toInstant();
            }

            @Override
            public void apply(final OpportunitySearchSamGov capture, final OpportunityFullDTO opportunity, final ZoneId storedZone) {
                final OffsetDateTime value = source.apply(capture);
                // With clearWhenSourceIsEmpty false (posted and created dates) a null source skips
                // the setter entirely; with true (response deadline) null is written.
                if (value != null || clearWhenSourceIsEmpty) {
                    // Stores the source instant as the wall-clock time in storedZone, so
                    // 12:00+01:00 is stored as 11:00 for a UTC zone; storedValue reads that back
                    // as the same instant.
                    set.accept(details(opportunity), value == null ? null : value.atZoneSameInstant(storedZone).toLocalDateTime());
                }
            }
        };
    }

}
