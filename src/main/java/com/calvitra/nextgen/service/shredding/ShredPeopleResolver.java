/*
 * Finds the users named in a review's person cells and looks up their display details. It collects
 * the column ids of person-type columns and gathers the text entries of cells in those columns
 * into an insertion-ordered set without duplicates. The whole set is resolved in one
 * CommentUserResolver call and wrapped as ShredPerson entries. Names the resolver does not return
 * are left out of the map.
 */
package com.calvitra.nextgen.service.shredding;

import com.fasterxml.jackson.databind.JsonNode;
import com.calvitra.comment.service.CommentUserResolver;
import com.calvitra.nextgen.domain.shredding.ShredCellValue;
import com.calvitra.nextgen.domain.shredding.ShredPerson;
import com.calvitra.nextgen.domain.shredding.ShredReportTemplate;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The display details of the users named in {@code person} cells of a review, keyed by user name.
 * Empty when no person column carries a value.
 */
@Component
@RequiredArgsConstructor(onConstructor_ = {@Autowired})
public class ShredPeopleResolver {

    private static final String PERSON_TYPE = "person";

    private final CommentUserResolver commentUserResolver;

    public Map<String, ShredPerson> resolve(
            ShredReportTemplate template, List<ShredCellValue> cells, int workspaceId) {
        // With no names, the resolver call is skipped entirely.
        Set<String> userNames = userNamesInPersonCells(template, cells);
        if (userNames.isEmpty()) {
            return Map.of();
        }
        // A LinkedHashMap keeps the entries in the order the resolver hands them over.
        Map<String, ShredPerson> people = new LinkedHashMap<>();
        commentUserResolver
                .resolve(userNames, workspaceId)
                .forEach((userName, user) -> people.put(
                        userName, new ShredPerson(userName, user.displayName(), user.active())));
        return people;
    }

    private static Set<String> userNamesInPersonCells(
            ShredReportTemplate template, List<ShredCellValue> cells) {
        // Cells in any other column type are ignored, even if they hold text.
        Set<Integer> personColumnIds = template.getColumns().stream()
                .filter(column -> PERSON_TYPE.equals(column.getType()))
                .map(ShredReportTemplate.Column::getId)
                .collect(Collectors.toSet());
        Set<String> userNames = new LinkedHashSet<>();
        for (ShredCellValue cell : cells) {
            if (personColumnIds.contains(cell.columnId())) {
                // A person cell's value is walked as a sequence of JSON nodes; non-text entries
                // such as numbers or nulls are skipped.
                for (JsonNode userName : cell.value()) {
                    if (userName.isTextual()) {
                        userNames.add(userName.asText());
                    }
                }
            }
        }
        return userNames;
    }
}
