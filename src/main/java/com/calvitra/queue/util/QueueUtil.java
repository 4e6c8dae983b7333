package com.calvitra.queue.util;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.DocumentsDTO;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.util.Collection;
import java.util.OptionalInt;
import java.util.stream.Stream;

import lombok.Generated;

public class QueueUtil {
    /**
     * Composes the tracking id of a document set.
     *
     * @param username the owner of the document set
     * @param mainKey  stable identifier of the document set, see {@link #mainKeyOf}
     */
    public static String asMainTrackingId(String username, String mainKey) {
        return username + "_" + mainKey;
    }

    /**
     * Composes the tracking id of a single document.
     *
     * @param username   the owner of the document
     * @param fileName   the document name
     * @param fileSource the source the upload came from
     */
    public static String asDocumentTrackingId(String username, String fileName, FileSourceEnum fileSource) {
        return username + "_" + fileName + "_" + fileSource.name();
    }

    /**
     * Takes base file name and increments it by one and returns it
     * with the 'extension' at the end if one was provided. If the name was already incremented,
     * the number inside the parentheses is incremented instead of appending a new one.
     *
     *
     * @param fileName original file name to be incremented (with or without extension)
     * @return {@code String} incremented file name with the same extension (if one was present)
     */
    public static String incrementFileName(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);
        String extension = (dotIndex == -1) ? "" : fileName.substring(dotIndex);

        // Check if the base name ends with "(N)" (e.g. "filename (2)")
        int openParenIndex = baseName.lastIndexOf(" (");
        int closeParenIndex = baseName.lastIndexOf(")");

        int number = 1;
        if (openParenIndex != -1 && closeParenIndex == baseName.length() - 1) {
            String numberPart = baseName.substring(openParenIndex + 2, closeParenIndex);
            try {
                number = Integer.parseInt(numberPart) + 1;
                baseName = baseName.substring(0, openParenIndex);
            } catch (NumberFormatException e) {
                // numberPart is not a valid number; treat as no number present
                number = 1;
            }
        }

        return baseName + " (" + number + ")" + extension;
    }

    /**
     * Prepares a name for a LIKE query matching all incremented versions of the name.
     * LIKE wildcards in the name itself are escaped so they match literally.
     *
     * @param fileName file name (with or without extension)
     * @return SQL LIKE pattern, e.g. {@code "File (%)" or "File (%).txt"}
     */
    public static String appendLikeFilter(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        String namePart;
        String extensionPart;
        if (dotIndex == -1) {
            namePart = fileName;
            extensionPart = "";
        } else {
            namePart = fileName.substring(0, dotIndex);
            extensionPart = fileName.substring(dotIndex);
        }

        int openParenIndex = namePart.lastIndexOf(" (");
        int closeParenIndex = namePart.lastIndexOf(')');
        if (openParenIndex != -1 && closeParenIndex == namePart.length() - 1) {
            String inside = namePart.substring(openParenIndex + 2, closeParenIndex);
            try {
                Integer.parseInt(inside);
                namePart = namePart.substring(0, openParenIndex);
            } catch (NumberFormatException ignored) {
                // not a numeric incremented suffix; treat whole namePart as base name
            }
        }

        return escapeLike(namePart) + " (%)" + escapeLike(extensionPart);
    }

    /**
     * Escapes the LIKE wildcards and the escape character so the value matches literally.
     */
    public static String escapeLike(String value) {
        return value.replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_");
    }

    /**
     * Returns the database LIKE filter for a document name: all incremented versions
     * if the name was already incremented, otherwise the name itself.
     */
    public static String nameLikeFilter(String fileName) {
        return wasIncremented(fileName) ? appendLikeFilter(fileName) : escapeLike(fileName);
    }

    /**
     * Computes what an incremented upload should be called, given the names already
     * taken. Uses the highest number found among the given name and the existing
     * names that share its base.
     * <p>
     * The original name has no number of its own: "Calendar.png" conflicting yields
     * "Calendar (1).png". A name that already carries a number is incremented:
     * "Calendar (2).png" conflicting yields "Calendar (3).png".
     *
     * @param fileName      name provided by the user (with or without extension)
     * @param existingNames names already taken, e.g. the database matches of the
     *                      likeFilter query
     * @return {@code String} the next available incremented name
     */
    public static String nextIncrementedName(String fileName, Collection<String> existingNames) {
        int dotIndex = fileName.lastIndexOf('.');
        String extension = dotIndex == -1 ? "" : fileName.substring(dotIndex);
        String baseName = dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);

        // The uploaded name already carries a number ("Calendar (3).png" rather
        // than the original "Calendar.png"), so strip it to get the base name
        OptionalInt ownNumber = numericSuffix(baseName);
        if (ownNumber.isPresent()) {
            baseName = baseName.substring(0, baseName.lastIndexOf(" ("));
        }

        String prefix = baseName + " (";
        String suffix = ")" + extension;

        int highest = Stream.concat(Stream.of(fileName), existingNames.stream())
                .filter(name -> name.startsWith(prefix)
                        && name.endsWith(suffix)
                        && name.length() > prefix.length() + suffix.length())
                .map(name -> name.substring(prefix.length(), name.length() - suffix.length()))
                .map(QueueUtil::parseNonNegativeInt)
                .flatMapToInt(OptionalInt::stream)
                .max()
                .orElse(0);

        return prefix + (highest + 1) + suffix;
    }

    /**
     * @return the numeric increment suffix of the base name (e.g. 2 for "Name (2)"), or empty if there is none
     */
    private static OptionalInt numericSuffix(String baseName) {
        int openParenIndex = baseName.lastIndexOf(" (");
        if (openParenIndex == -1 || !baseName.endsWith(")")) {
            return OptionalInt.empty();
        }

        return parseNonNegativeInt(baseName.substring(openParenIndex + 2, baseName.length() - 1));
    }

    private static OptionalInt parseNonNegativeInt(String value) {
        if (value.isEmpty() || !value.chars().allMatch(Character::isDigit)) {
            return OptionalInt.empty();
        }

        try {
            return OptionalInt.of(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // Too many digits to fit in an int
            return OptionalInt.empty();
        }
    }

    /**
     * @return true when the file name already carries an incremented "(N)" suffix
     */
    public static boolean wasIncremented(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        String baseName = (dotIndex == -1) ? fileName : fileName.substring(0, dotIndex);

        int openParenIndex = baseName.lastIndexOf(" (");
        int closeParenIndex = baseName.lastIndexOf(")");
        if (openParenIndex == -1 || closeParenIndex != baseName.length() - 1) {
            return false;
        }
        String numberPart = baseName.substring(openParenIndex + 2, closeParenIndex);
        try {
            Integer.parseInt(numberPart);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Stable identifier of the document set a file belongs to:
     * entity-scoped when entity id and type are given, folder-scoped otherwise.
     */
    public static String mainKeyOf(Integer folderId, Integer entityId, EntityTypeEnum entityType) {
        if (folderId == null && (entityId == null || entityType == null)) {
            throw new IllegalArgumentException("Either folderId or (entityId and entityType) must be provided");
        }
        return entityId != null && entityType != null ?
                entityId + "_" + entityType.name() :
                folderId.toString();
    }

    public static String mainKeyOf(DocumentsDTO documentsDTO) {
        return mainKeyOf(documentsDTO.getFolderId(), documentsDTO.getEntityId(), documentsDTO.getEntityType());
    }

    public static boolean isNextGenDocument(DocumentsDTO documentsDTO) {
        return documentsDTO.getEntityId() != null && documentsDTO.getEntityType() != null;
    }

    public static DocumentEntityType asDocumentEntityType(EntityTypeEnum entityType) {
        return DocumentEntityType.valueOf(entityType.name());
    }

    public static EntityTypeEnum asEntityTypeEnum(DocumentEntityType documentEntityType) {
        return EntityTypeEnum.valueOf(documentEntityType.getLiteral());
    }

    @Generated
    QueueUtil() {
    }
}
