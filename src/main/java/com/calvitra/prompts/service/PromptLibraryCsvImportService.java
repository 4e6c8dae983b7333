/*
 * Imports a prompt library CSV (the columns PromptLibraryCsvExporter writes) as categories owned
 * by the importing user. Rows are grouped by category name in file order; a category takes the
 * description and display contexts of its first row, and each row with a prompt title adds one
 * prompt. A name the workspace already has is skipped under SKIP_DUPLICATES; under
 * REPLACE_DUPLICATES the user's own category of that name gets the imported description, contexts
 * and prompts, while a system category or another user's category of that name is skipped. New
 * categories go after the workspace's last one. The file needs the Category header; a row without
 * a category name, an unknown display context or a file with no category raises
 * CSVReportException, and nothing is written then.
 */
package com.calvitra.prompts.service;

import com.calvitra.exception.CSVReportException;
import com.calvitra.prompts.dto.CategoryType;
import com.calvitra.prompts.dto.DisplayContext;
import com.calvitra.prompts.dto.ImportMode;
import com.calvitra.prompts.dto.PromptCategory;
import com.calvitra.prompts.dto.PromptLibraryImportResult;
import com.calvitra.prompts.dto.PromptResponse;
import com.calvitra.prompts.repository.PromptCategoriesRepository;
import com.calvitra.common.ContextManagerService;
import com.calvitra.common.repository.WorkspaceUsersRepository;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
@RequiredArgsConstructor
public class PromptLibraryCsvImportService {

    private final ContextManagerService contextManagerService;
    private final WorkspaceUsersRepository workspaceUsersRepository;
    private final PromptCategoriesRepository promptCategoriesRepository;
    private final PromptCategoriesService promptCategoriesService;

    @Transactional(rollbackFor = Exception.class)
    public PromptLibraryImportResult importCsv(MultipartFile file, ImportMode importMode)
            throws IOException, CSVReportException, SQLException {
        PromptRequestContext ctx = PromptRequestContext.resolve(contextManagerService, workspaceUsersRepository);
        Map<String, PromptCategory> imported = read(file);

        Set<String> existingNames = lowerCase(promptCategoriesRepository.getCategoryNamesForWorkspace(ctx.workspaceId()));
        Set<String> othersNames = lowerCase(promptCategoriesRepository.getCategoryNamesOwnedByOtherUsers(
                ctx.workspaceId(), ctx.workspaceUserId()));
        int order = promptCategoriesRepository.getMaxCategoryOrderForWorkspace(ctx.workspaceId());

        int created = 0;
        int replaced = 0;
        int prompts = 0;
        List<String> skipped = new ArrayList<>();
        for (PromptCategory category : imported.values()) {
            String key = category.getName().toLowerCase(Locale.ROOT);
            if (!existingNames.contains(key)) {
                category.setOrder(++order);
                promptCategoriesService.createCategoryWithOwner(ctx.workspaceId(), category, ctx.workspaceUserId());
                created++;
                prompts += category.getPrompts().size();
                continue;
            }
            Optional<PromptCategory> own = importMode == ImportMode.REPLACE_DUPLICATES && !othersNames.contains(key)
                    ? ownCategoryNamed(category.getName()) : Optional.empty();
            if (own.isEmpty()) {
                skipped.add(category.getName());
                continue;
            }
            PromptCategory target = own.get();
            target.setDescription(category.getDescription());
            target.setDisplayContexts(category.getDisplayContexts());
            target.setPrompts(category.getPrompts());
            promptCategoriesRepository.updateCategory(ctx.workspaceId(), target, false);
            replaced++;
            prompts += category.getPrompts().size();
        }
        log.info("Prompt library import for workspace {}: {} created, {} replaced, {} skipped",
                ctx.workspaceId(), created, replaced, skipped.size());
        return new PromptLibraryImportResult(created, replaced, skipped.size(), prompts, skipped);
    }

    private Optional<PromptCategory> ownCategoryNamed(String name) throws SQLException {
        return promptCategoriesService.getPromptCategories().stream()
                .filter(c -> c.getCategoryType() != CategoryType.SYSTEM && Boolean.TRUE.equals(c.getCanEdit()))
                .filter(c -> name.equalsIgnoreCase(c.getName()))
                .findFirst();
    }

    private Map<String, PromptCategory> read(MultipartFile file) throws IOException, CSVReportException {
        if (file == null || file.isEmpty()) {
            throw new CSVReportException("The imported file is empty");
        }
        Map<String, PromptCategory> byName = new LinkedHashMap<>();
        try (Reader reader = new InputStreamReader(BOMInputStream.builder().setInputStream(file.getInputStream()).get(),
                StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true)
                     .setIgnoreHeaderCase(true).setTrim(true).get().parse(reader)) {
            if (!parser.getHeaderMap().containsKey("Category")) {
                throw new CSVReportException("The imported file has no Category column");
            }
            for (CSVRecord record : parser) {
                String name = cell(record, "Category");
                if (name.isEmpty()) {
                    throw new CSVReportException("Row " + record.getRecordNumber() + " has no category name");
                }
                PromptCategory category = byName.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> {
                    PromptCategory c = new PromptCategory();
                    c.setName(name);
                    c.setDescription(cell(record, "Category Description"));
                    c.setPrompts(new ArrayList<>());
                    return c;
                });
                if (category.getDisplayContexts() == null) {
                    category.setDisplayContexts(contexts(cell(record, "Display Contexts"), record.getRecordNumber()));
                }
                String title = cell(record, "Prompt Title");
                if (!title.isEmpty()) {
                    category.getPrompts().add(new PromptResponse(title, cell(record, "Prompt")));
                }
            }
        }
        if (byName.isEmpty()) {
            throw new CSVReportException("The imported file has no categories");
        }
        return byName;
    }

    private static List<DisplayContext> contexts(String value, long rowNumber) throws CSVReportException {
        List<DisplayContext> contexts = new ArrayList<>();
        for (String part : value.split(";")) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                contexts.add(DisplayContext.valueOf(trimmed.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                throw new CSVReportException("Row " + rowNumber + " names an unknown display context: " + trimmed);
            }
        }
        return contexts;
    }

    private static String cell(CSVRecord record, String header) {
        if (!record.isMapped(header) || !record.isSet(header)) {
            return "";
        }
        String value = record.get(header);
        // Undo the formula guard the exporter adds.
        if (value.length() > 1 && value.charAt(0) == '\'' && "=+-@".indexOf(value.charAt(1)) >= 0) {
            value = value.substring(1);
        }
        return value.trim();
    }

    private static Set<String> lowerCase(Set<String> names) {
        Set<String> lower = new java.util.HashSet<>();
        names.forEach(n -> {
            if (n != null) {
                lower.add(n.toLowerCase(Locale.ROOT));
            }
        });
        return lower;
    }
}
