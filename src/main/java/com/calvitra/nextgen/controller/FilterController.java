/*
 * Saved search filters under /nextgen/filter: create, open, list (personal ones, or the
 * workspace's shared ones with allFilters), change and remove, each handed to FilterService.
 */
package com.calvitra.nextgen.controller;

import com.calvitra.nextgen.dto.Filter;
import com.calvitra.nextgen.service.FilterService;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Thin REST layer: each endpoint passes its input straight to FilterService and only chooses the
 * HTTP status. SQLException from the service propagates out of the handler.
 */
@RestController
@RequestMapping("/nextgen/filter")
@RequiredArgsConstructor
public class FilterController {

    private final FilterService filterService;

    /**
     * Answers 201 Created with the new filter's id, as returned by the service, in the body.
     */
    @PostMapping
    public ResponseEntity<Integer> createFilter(@RequestBody Filter filter) throws SQLException {
        return ResponseEntity.status(HttpStatus.CREATED).body(filterService.createFilter(filter));
    }

    /**
     * The id comes from the path; the result is wrapped in a 200 response as returned.
     */
    @GetMapping("/{id}")
    public ResponseEntity<Filter> getFilter(@PathVariable Integer id) throws SQLException {
        return ResponseEntity.ok(filterService.getFilter(id));
    }

    /** The repository needs allFilters set, so an absent flag lists the caller's personal filters. */
    @GetMapping
    public ResponseEntity<List<Filter>> getFilters(
            @RequestParam(required = false) Boolean simpleOnly,
            @RequestParam(required = false) String category,
            @RequestParam(required = false) String name,
            @RequestParam(defaultValue = "false") Boolean allFilters) {
        // simpleOnly, category and name reach the service as null when absent from the query
        // string.
        return ResponseEntity.ok(filterService.getFilters(simpleOnly, category, name, allFilters));
    }

    /**
     * The filter to change is identified by the id inside the body; there is no path id.
     */
    @PutMapping
    public ResponseEntity<Filter> updateFilter(@RequestBody Filter filter) throws SQLException {
        return ResponseEntity.ok(filterService.updateFilter(filter));
    }

    /**
     * Answers 204 No Content with an empty body once the service returns without throwing.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> removeFilter(@PathVariable Integer id) throws SQLException {
        filterService.removeFilter(id);
        return ResponseEntity.noContent().build();
    }
}
