/*
 * Turns one stored custom field value into display text for export, using its definition to choose
 * formatting by field type. It returns null when the value is absent or empty. This is a static
 * utility with no state, and the private constructor blocks instantiation.
 */
package com.calvitra.customfields.service;

import com.calvitra.customfields.domain.CustomFieldType;
import com.calvitra.customfields.domain.NumberFormat;
import com.calvitra.customfields.dto.CustomFieldDefinitionDto;
import com.calvitra.customfields.dto.CustomFieldValueDto;
import com.calvitra.customfields.dto.PersonValueDto;
import com.calvitra.utils.DisplayDateFormats;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.lang.Nullable;

public class CustomFieldExportHelper {

    private CustomFieldExportHelper() {}

    public static @Nullable String formatValue(CustomFieldDefinitionDto def, CustomFieldValueDto value) {
        // valueOf throws IllegalArgumentException for a type string that matches no constant. The
        // switch covers every constant, so adding a type forces a new case here.
        return switch (CustomFieldType.valueOf(def.fieldType())) {
            case TEXT, LONG_TEXT, LINK -> value.textValue();
            // numberValue() is boxed here and unboxed into formatNumber's long, which is why it is
            // null-checked first.
            case NUMBER -> value.numberValue() != null
                ? formatNumber(value.numberValue(), def)
                : null;
            case DATE -> DisplayDateFormats.formatDate(value.dateValue(), null);
            case YES_NO -> value.yesNoValue() == null ? null : value.yesNoValue() ? "Yes" : "No";
            case SINGLE_SELECT, MULTI_SELECT -> {
                List<Long> ids = value.selectedOptionIds();
                // Names come out in the definition's option order, not the selection order, and
                // ids with no matching option are dropped. With options Red(1) and Blue(2), the
                // ids [2, 1] give "Red, Blue".
                yield ids == null || ids.isEmpty() ? null
                    : def.selectOptions().stream()
                        .filter(o -> ids.contains(o.id()))
                        .map(o -> o.name())
                        .collect(Collectors.joining(", "));
            }
            case PERSON -> {
                List<PersonValueDto> persons = value.persons();
                yield persons == null || persons.isEmpty() ? null
                    : persons.stream().map(p -> p.displayName()).collect(Collectors.joining(", "));
            }
        };
    }

    private static String formatNumber(long number, CustomFieldDefinitionDto def) {
        // A null format falls back to NONE, while an unrecognised string makes valueOf throw.
        NumberFormat format = def.numberFormat() != null
            ? NumberFormat.valueOf(def.numberFormat())
            : NumberFormat.NONE;
        return switch (format) {
            // "%,d" groups digits using the default locale's separator, so 1234567 becomes
            // "1,234,567" in an English locale.
            case NUMBER -> String.format("%,d", number);
            case PERCENT -> number + "%";
            case CURRENCY -> "$" + String.format("%,d", number);
            case CUSTOM_LABEL -> {
                String label = def.numberFormatLabel();
                if (label == null) yield String.valueOf(number);
                // The label goes after the number only when the flag is TRUE, and a null flag puts
                // it before. With label "kg" and 5, this gives "5 kg" or "kg 5".
                yield (def.numberFormatLabelAfter() != null && def.numberFormatLabelAfter())
                    ? (number + " " + label)
                    : (label + " " + number);
            }
            case NONE -> String.valueOf(number);
        };
    }
}
