/*
 * The "Document Regions:" list of a genre classification reply: which part of the document (as a
 * percentage range) holds what. describeOverlap names the regions a passage's percentage range
 * overlaps, so the extraction prompt knows what kind of text it is reading; without a map it just
 * states the range.
 */
package com.calvitra.technicalalignment.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DocumentRegionMap {

    private static final Pattern REGION =
            Pattern.compile("^\\s*[-*\u2022]?\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*%?\\s*[-\u2013to]+\\s*(\\d{1,3}(?:\\.\\d+)?)\\s*%\\s*:\\s*(.+)$");

    private final List<Region> regions;

    private DocumentRegionMap(List<Region> regions) {
        this.regions = regions;
    }

    /** The regions listed in the reply; an empty map when it lists none. */
    public static DocumentRegionMap parse(String reply) {
        List<Region> regions = new ArrayList<>();
        if (reply != null) {
            boolean inList = false;
            for (String line : reply.split("\\R")) {
                if (line.trim().toLowerCase(Locale.ROOT).startsWith("document regions:")) {
                    inList = true;
                    continue;
                }
                if (!inList) {
                    continue;
                }
                Matcher matcher = REGION.matcher(line);
                if (matcher.matches()) {
                    double start = Double.parseDouble(matcher.group(1));
                    double end = Double.parseDouble(matcher.group(2));
                    if (end > start) {
                        regions.add(new Region(start, end, matcher.group(3).trim()));
                    }
                } else if (!line.isBlank() && line.trim().matches("^[A-Za-z][A-Za-z ]*:.*$")) {
                    break;
                }
            }
        }
        return new DocumentRegionMap(regions);
    }

    /** The regions a passage from {@code startPercent} to {@code endPercent} overlaps. */
    public String describeOverlap(double startPercent, double endPercent) {
        String range = String.format(Locale.ROOT, "%.0f-%.0f%% of the document", startPercent, endPercent);
        List<String> overlapping = new ArrayList<>();
        for (Region region : regions) {
            if (region.start() < endPercent && region.end() > startPercent) {
                overlapping.add(region.description());
            }
        }
        return overlapping.isEmpty() ? range : range + " (" + String.join("; ", overlapping) + ")";
    }

    private record Region(double start, double end, String description) {
    }
}
