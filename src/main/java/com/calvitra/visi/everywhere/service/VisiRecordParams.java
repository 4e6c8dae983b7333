/*
 * Lenient parsers for record-naming params. Each one turns blank, unparsable or unserved input
 * into null instead of throwing.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/** Reads the params a caller supplies to name one of Visi's own records. */
final class VisiRecordParams {

	/** The owner types a caller may name; any other type is read as absent. */
	static final Set<EntityTypeEnum> OWNER_TYPES_SERVED = EnumSet.of(
			EntityTypeEnum.PROPOSAL,
			EntityTypeEnum.MISC_ANALYSIS,
			EntityTypeEnum.OPPORTUNITY,
			EntityTypeEnum.CONTRACT);

	private VisiRecordParams() {
	}

	/** The owner type a param names, or null when it is absent, malformed, or not a served type. */
	static EntityTypeEnum ownerType(String raw) {
		String declared = StringUtils.trimToNull(raw);
		if (declared == null) {
			return null;
		}
		try {
			// Matching ignores case and surrounding space: " proposal " is trimmed and uppercased
			// to PROPOSAL. Locale.ROOT keeps the uppercasing independent of the server's locale.
			EntityTypeEnum ownerType = EntityTypeEnum.valueOf(declared.toUpperCase(Locale.ROOT));
			return OWNER_TYPES_SERVED.contains(ownerType) ? ownerType : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The identifier a param names, or null when it is absent or does not parse as a number. */
	static Integer identifier(String raw) {
		String declared = StringUtils.trimToNull(raw);
		if (declared == null) {
			return null;
		}
		try {
			// For example, " 42 " gives 42 and "-3" gives -3, while "4.2" or a value beyond the
			// int range is caught and gives null.
			return Integer.valueOf(declared);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
