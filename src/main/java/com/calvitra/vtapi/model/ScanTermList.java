package com.calvitra.vtapi.model;

import java.util.List;

/** One named, caller-supplied readability white list (or hyphenation-exception list). */
public record ScanTermList(String id, String name, List<String> terms) {
}
