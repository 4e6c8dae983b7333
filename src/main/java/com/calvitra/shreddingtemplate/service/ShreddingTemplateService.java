/*
 * Manages workspace-scoped shredding templates through ShreddingTemplateRepository: listing,
 * fetching, exporting, creating, duplicating, importing, updating and deleting them. Write methods
 * run in transactions set to roll back on the service's checked exceptions, so a row inserted
 * before a later check fails is undone. Names are checked for shape and uniqueness before writing.
 * Copy and import instead probe for an unused "base (N)" variant and insert only if it is still
 * free. An uploaded file must pass readTemplateFile (scan, parse, validate) before importTemplate
 * stores it, and an update requires the caller to hold the template's edit lock.
 */
package com.calvitra.shreddingtemplate.service;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.calvitra.documentstore.db.tables.records.ShreddingTemplatesRecord;
import com.calvitra.security.VirusScanService;
import com.calvitra.shreddingtemplate.dto.CreateShreddingTemplateRequest;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateFile;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateLayout;
import com.calvitra.shreddingtemplate.dto.ShreddingTemplateResponse;
import com.calvitra.shreddingtemplate.dto.UpdateShreddingTemplateRequest;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateErrorCode;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateLockedException;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateNotFoundException;
import com.calvitra.shreddingtemplate.exception.ShreddingTemplateValidationException;
import com.calvitra.shreddingtemplate.repository.ShreddingTemplateRepository;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.exception.DataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Persists and serves workspace shredding templates.
 *
 * <p>Template names are checked for uniqueness before insert; a duplicate that
 * slips past the check is recognised from the database's unique violation.
 */
@Service
@RequiredArgsConstructor
public class ShreddingTemplateService {

    /**
     * PostgreSQL's SQLSTATE for a unique-constraint violation, used to recognise a
     * duplicate template name the pre-insert check can't catch (see {@link #asDuplicateName}).
     */
    private static final String POSTGRES_UNIQUE_VIOLATION = "23505";

    /**
     * Starting text of the name given to a duplicated template; the source's name follows it
     * directly.
     */
    private static final String COPY_PREFIX = "Copy of ";
    /**
     * Caps how many probe-then-insert rounds insertUnderFreeName makes before giving up; it
     * applies to imports as well as duplicates.
     */
    private static final int MAX_COPY_NAME_ATTEMPTS = 5;
    /** The longest allowed template name. */
    private static final int MAX_TEMPLATE_NAME_LENGTH = 255;
    /** The longest allowed column key in a template file. */
    private static final int MAX_COLUMN_KEY_LENGTH = 32;
    /** The {@code column.type} value marking a formula column. */
    private static final String FORMULA_COLUMN_TYPE = "formula";
    /**
     * An empty template, used when validating a layout that has no existing
     * template to compare against.
     */
    private static final ShreddingTemplateResponse NO_EXISTING_TEMPLATE = ShreddingTemplateResponse.builder().build();

    /**
     * Every read and write goes through this repository, always scoped by workspace id.
     */
    private final ShreddingTemplateRepository shreddingTemplateRepository;
    private final VirusScanService virusScanService;
    /**
     * Used only by parseTemplateFile, which derives a stricter ObjectReader per call;
     * ObjectReader.with returns a new reader, so the shared mapper's settings are never changed.
     */
    private final ObjectMapper objectMapper;

    /**
     * Delegates straight to the repository; no filtering or ordering is applied here.
     */
    public List<ShreddingTemplateResponse> getTemplates(int workspaceId) {
        return shreddingTemplateRepository.findAll(workspaceId);
    }

    public ShreddingTemplateResponse getTemplate(int id, int workspaceId)
            throws ShreddingTemplateNotFoundException {
        // An id that exists in another workspace is reported exactly like one that doesn't exist,
        // with the id as the error detail.
        return shreddingTemplateRepository.findById(id, workspaceId)
                .orElseThrow(() -> new ShreddingTemplateNotFoundException(
                        ShreddingTemplateErrorCode.SHREDDING_TEMPLATE_NOT_FOUND, String.valueOf(id)));
    }

    /** Builds the portable file form of a template, ready to serve as a download. */
    public ShreddingTemplateFile exportTemplate(int id, int workspaceId)
            throws ShreddingTemplateNotFoundException {
        // Going through getTemplate means a missing template raises not found rather than
        // producing an empty file.
        return ShreddingTemplateFile.of(getTemplate(id, workspaceId));
    }

    /**
     * Spring rolls back only on unchecked exceptions by default, so listing these checked ones
     * makes a failure after insertTemplate, such as a layout the validator rejects, undo the new
     * row.
     */
    @Transactional(rollbackFor = {SQLException.class, ShreddingTemplateValidationException.class, ShreddingTemplateNotFoundException.class})
    public ShreddingTemplateResponse createTemplate(int workspaceId, String username,
                                                    CreateShreddingTemplateRequest request)
            throws ShreddingTemplateValidationException, ShreddingTemplateNotFoundException {
        String name = trimToEmpty(request.getName());
        // Null excludes no row from the uniqueness check, since the template doesn't exist yet.
        validateName(name, workspaceId, null);
        // Resolve any copy-from source before inserting, so an unknown id fails
        // without creating a template.
        ShreddingTemplateResponse source = resolveSource(request.getCopyFromTemplateId(), workspaceId);

        int templateId;
        try {
            // The name check above can lose a race with another insert; asDuplicateName turns the
            // resulting unique violation into DUPLICATE_NAME, and any other data error propagates
            // unchanged.
            templateId = shreddingTemplateRepository.insertTemplate(
                    workspaceId, username, name, trimToNull(request.getDescription()));
        } catch (DataAccessException e) {
            throw asDuplicateName(e, name);
        }
        // An explicit layout takes priority over the copy source. The source was still resolved
        // above, so an unknown copy id fails even when a layout is supplied. With neither, no
        // layout is written here.
        if (request.getLayout() != null) {
            ShreddingTemplateLayoutValidator.validate(request.getLayout(), NO_EXISTING_TEMPLATE);
            shreddingTemplateRepository.writeLayout(templateId, request.getLayout());
        } else if (source != null) {
            shreddingTemplateRepository.copyLayoutInto(templateId, source);
        }
        // Re-reads the stored template so the response shows what was persisted, not what was
        // requested.
        return getTemplate(templateId, workspaceId);
    }

    /**
     * Copies an existing template to a new template named
     * {@code "Copy of <source name>"}, falling back to
     * {@code "Copy of <source name> (N)"} for the lowest N from 2 that's free.
     */
    @Transactional(rollbackFor = {SQLException.class, ShreddingTemplateValidationException.class, ShreddingTemplateNotFoundException.class})
    public ShreddingTemplateResponse duplicateTemplate(int sourceId, int workspaceId, String username)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateValidationException {
        // Loading the source first makes a missing source fail before anything is inserted.
        ShreddingTemplateResponse source = getTemplate(sourceId, workspaceId);
        // A source name close to 255 characters is cut by fitToNameLength so the prefixed name,
        // plus any " (N)" suffix, still fits the limit.
        int templateId = insertUnderFreeName(COPY_PREFIX + source.getName(),
                trimToNull(source.getDescription()), workspaceId, username);
        shreddingTemplateRepository.copyLayoutInto(templateId, source);
        return getTemplate(templateId, workspaceId);
    }

    /**
     * Reads and validates an uploaded template {@code .json} file without importing
     * it, so a bad file is rejected before the user names the new template.
     */
    public ShreddingTemplateFile readTemplateFile(MultipartFile upload)
            throws ShreddingTemplateValidationException, IOException {
        // Checks run from cheapest to costliest: presence and extension, then the virus scan, then
        // parsing. The null test short-circuits, so later lines never see a null upload.
        requireTemplateFile(upload != null && !upload.isEmpty(), "the file is empty");
        requireTemplateFile(hasJsonExtension(upload.getOriginalFilename()), "the file is not a .json file");
        virusScanService.scan(upload);
        byte[] content = upload.getBytes();
        ShreddingTemplateFile file = parseTemplateFile(content);
        // Reached when the body parses to null, such as a bare JSON null, which the parser returns
        // without error.
        requireTemplateFile(file != null, "the file is empty");
        requireTemplateFile("calvitra-shredding-template".equals(file.getFormat()), "unexpected format");
        requireTemplateFile(ShreddingTemplateFile.SUPPORTED_VERSIONS.contains(file.getVersion()),
                "unsupported version");
        requireTemplateFile(file.getLayout() != null, "missing layout");
        // Only the name's shape is checked. A name clash is not an error here, because
        // importTemplate picks a free variant.
        validateNameShape(trimToEmpty(file.getName()));
        // Runs before the formula check, so a version 1 file carrying formulas is rejected as
        // having an unknown field rather than as a formula fault.
        validateColumnKeys(file);
        Optional<String> formulaProblem = TemplateFileFormulaValidator.problemIn(file.getLayout());
        // requireTemplateFile evaluates its message eagerly, so orElse(null) passes a null detail
        // when there is no problem; the condition then holds and that detail is never used.
        requireTemplateFile(formulaProblem.isEmpty(), formulaProblem.orElse(null));
        ShreddingTemplateLayoutValidator.validate(file.getLayout(), NO_EXISTING_TEMPLATE);
        return file;
    }

    /**
     * Imports an already-validated template {@code file} as a new template under
     * the first free variant of its name.
     */
    @Transactional(rollbackFor = {SQLException.class, ShreddingTemplateValidationException.class, ShreddingTemplateNotFoundException.class})
    public ShreddingTemplateResponse importTemplate(int workspaceId, String username, ShreddingTemplateFile file)
            throws ShreddingTemplateValidationException, ShreddingTemplateNotFoundException {
        // The file checks are not repeated here. The trimmed name goes through the free-name
        // search, so importing a file named "Budget" twice yields "Budget" and then "Budget (2)".
        int templateId = insertUnderFreeName(trimToEmpty(file.getName()),
                trimToNull(file.getDescription()), workspaceId, username);
        // Reuse the same persistence path as create/update so an imported template is
        // shaped exactly like one the UI builds.
        shreddingTemplateRepository.writeLayout(templateId, file.getLayout());
        return getTemplate(templateId, workspaceId);
    }

    /**
     * Parses a template file strictly, rejecting unknown fields and trailing
     * content. A malformed file or failed parse is rejected as an invalid template file.
     */
    private ShreddingTemplateFile parseTemplateFile(byte[] content)
            throws ShreddingTemplateValidationException, IOException {
        try {
            // FAIL_ON_TRAILING_TOKENS rejects anything after the first JSON value, such as two
            // objects placed back to back.
            return objectMapper.readerFor(ShreddingTemplateFile.class)
                    .with(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readValue(content);
        } catch (UnrecognizedPropertyException e) {
            // The catches run from most to least specific: UnrecognizedPropertyException is a
            // JsonMappingException, which is a JsonProcessingException, so reordering them would
            // send every error to a broader message.
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.INVALID_TEMPLATE_FILE,
                    "unknown field \"" + pathOf(e) + "\"");
        } catch (JsonMappingException e) {
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.INVALID_TEMPLATE_FILE,
                    "field \"" + pathOf(e) + "\" could not be read: "
                            + e.getOriginalMessage());
        } catch (JsonProcessingException e) {
            // Syntax errors have a parser location rather than a field path. getOriginalMessage
            // omits the location text Jackson appends, and locationOf renders the location
            // instead.
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.INVALID_TEMPLATE_FILE,
                    "the file is not valid JSON at " + locationOf(e.getLocation()) + ": "
                            + e.getOriginalMessage());
        }
    }

    /**
     * The JSONPath-style location of the value a mapping error refers to, such as
     * {@code layout.columns[2]}, built from the parser's own reference chain so the
     * message names the field a user sees in their file.
     */
    private static String pathOf(JsonMappingException e) {
        StringBuilder path = new StringBuilder();
        // Field names are joined with a dot, while indexes are appended in brackets with no dot.
        // The references columns, index 0, key therefore give "columns[0].key".
        for (JsonMappingException.Reference reference : e.getPath()) {
            if (reference.getFieldName() != null) {
                path.append(path.isEmpty() ? "" : ".").append(reference.getFieldName());
            } else {
                path.append('[').append(reference.getIndex()).append(']');
            }
        }
        return path.toString();
    }

    /**
     * Renders a parse location as a readable position; a missing location reads as
     * an unknown position.
     */
    private static String locationOf(JsonLocation location) {
        return location == null ? "an unknown position"
                : "line " + location.getLineNr() + ", column " + location.getColumnNr();
    }

    /**
     * Enforces the version-dependent column contract the parser cannot express on
     * its own: version 1 files carry no keys, formulas or formula columns, and later
     * versions require a key on every column.
     */
    private static void validateColumnKeys(ShreddingTemplateFile file)
            throws ShreddingTemplateValidationException {
        List<ShreddingTemplateLayout.Column> columns = file.getLayout().getColumns();
        // A layout with no column list has nothing to check here.
        if (columns == null) {
            return;
        }
        // Calling equals on the constant keeps a null version from throwing; any version other
        // than 1 takes the key-required branch.
        boolean firstVersion = Integer.valueOf(1).equals(file.getVersion());
        for (int index = 0; index < columns.size(); index++) {
            ShreddingTemplateLayout.Column column = columns.get(index);
            // Null entries are skipped, not rejected.
            if (column == null) {
                continue;
            }
            // The index is the entry's position in the file, so messages point at the column as
            // the user wrote it.
            String path = "layout.columns[" + index + "]";
            if (firstVersion) {
                requireTemplateFile(column.getKey() == null, "unknown field \"" + path + ".key\"");
                requireTemplateFile(column.getFormula() == null,
                        "unknown field \"" + path + ".formula\"");
                requireTemplateFile(!FORMULA_COLUMN_TYPE.equals(column.getType()),
                        "unsupported column type in " + path);
            } else {
                String key = column.getKey();
                // Example: an empty key, a key of only spaces or a 33-character key is rejected,
                // while 32 characters is the longest accepted. Keys aren't trimmed, and their
                // uniqueness across columns isn't checked here.
                requireTemplateFile(key != null && !key.isBlank() && key.length() <= MAX_COLUMN_KEY_LENGTH,
                        "field \"" + path + ".key\" is missing or too long");
            }
        }
    }

    /** Whether {@code fileName} ends with a {@code .json} extension, in any case. */
    private static boolean hasJsonExtension(String fileName) {
        // Locale.ROOT makes the lowercasing independent of the server locale, so "PLAN.JSON"
        // matches.
        return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".json");
    }

    /**
     * Rejects an incoming template file that fails the named {@code condition}, so the
     * failure message shows the specific reason. {@code readTemplateFile} runs the
     * checks in order, so the first one to fail wins.
     */
    private static void requireTemplateFile(boolean condition, String details)
            throws ShreddingTemplateValidationException {
        if (!condition) {
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.INVALID_TEMPLATE_FILE, details);
        }
    }

    /**
     * Inserts a template under the first free variant of {@code baseName}, retrying a
     * few times if a concurrent insert claims the same free name in the gap.
     */
    private int insertUnderFreeName(String baseName, String description, int workspaceId, String username)
            throws ShreddingTemplateValidationException {
        // Each attempt searches for a free name again. If another insert takes "X (2)" between the
        // probe and the insert, the next attempt moves on to "X (3)".
        for (int attempt = 0; attempt < MAX_COPY_NAME_ATTEMPTS; attempt++) {
            String name = nextFreeName(baseName, workspaceId);
            // An empty result means the repository didn't insert under that name, so the loop
            // tries again.
            Optional<Integer> templateId = shreddingTemplateRepository.insertTemplateUnlessNameTaken(workspaceId, username, name, description);
            if (templateId.isPresent()) {
                return templateId.get();
            }
        }
        // After the last attempt, the error carries the base name, not the last candidate tried.
        throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.FREE_NAME_UNAVAILABLE, baseName);
    }

    /**
     * Deletes a template. A workspace's last template can't be deleted, and a
     * template locked by another user can't be deleted either. The template count
     * and the target are read under {@code FOR UPDATE} locks so a concurrent delete
     * can't remove the other of the last two templates.
     */
    @Transactional(rollbackFor = {SQLException.class, ShreddingTemplateValidationException.class, ShreddingTemplateNotFoundException.class, ShreddingTemplateLockedException.class})
    public void deleteTemplate(int id, int workspaceId, String username)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateValidationException, ShreddingTemplateLockedException {
        // findForUpdate runs before the count is tested, so a missing id fails as not found even
        // in a workspace that holds a single template.
        int templateCount = shreddingTemplateRepository.countForUpdate(workspaceId);
        ShreddingTemplatesRecord template = findForUpdate(id, workspaceId);
        if (templateCount <= 1) {
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.LAST_TEMPLATE_NOT_DELETABLE, String.valueOf(id));
        }
        // An unlocked template can be deleted by anyone, but a locked one only by its holder. If
        // user A holds the lock, user B's delete fails with A's name as the detail.
        if (Boolean.TRUE.equals(template.getLocked()) && !username.equals(template.getLockedBy())) {
            throw new ShreddingTemplateLockedException(ShreddingTemplateErrorCode.TEMPLATE_LOCKED, template.getLockedBy());
        }
        shreddingTemplateRepository.deleteTemplate(id, workspaceId);
    }

    /**
     * Replaces a template's name, description and column layout. Only the caller who
     * currently holds the template's edit lock may write it. A successful save also
     * releases the lock.
     */
    @Transactional(rollbackFor = Exception.class)
    public ShreddingTemplateResponse updateTemplate(int id, int workspaceId, String username,
                                                    UpdateShreddingTemplateRequest request)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateValidationException,
            ShreddingTemplateLockedException {
        // The lock check comes first, so a caller without the lock gets LOCK_NOT_HELD before any
        // name or layout error, and the row stays locked until commit.
        requireEditableBy(id, workspaceId, username);
        String name = trimToEmpty(request.getName());
        // Passing this template's id excludes it from the check, so saving under its current name
        // isn't reported as a duplicate.
        validateName(name, workspaceId, id);
        // The layout is validated against the stored template as it was before this save.
        ShreddingTemplateLayoutValidator.validate(request, getTemplate(id, workspaceId));
        try {
            // The method rolls back on any exception, so a failure in the later writeLayout also
            // undoes this rename and unlock.
            shreddingTemplateRepository.updateTemplateAndUnlock(
                    id, username, name, trimToNull(request.getDescription()));
        } catch (DataAccessException e) {
            throw asDuplicateName(e, name);
        }
        // The request itself is passed as the layout to write.
        shreddingTemplateRepository.writeLayout(id, request);
        return getTemplate(id, workspaceId);
    }

    /**
     * Confirms {@code username} holds the edit lock on the template. A template not in
     * the workspace is reported as not found; one the user isn't holding (including an
     * unlocked one) is reported as {@link ShreddingTemplateLockedException} carrying
     * the holder's name. The row is read under a {@code FOR UPDATE} lock.
     */
    private void requireEditableBy(int id, int workspaceId, String username)
            throws ShreddingTemplateNotFoundException, ShreddingTemplateValidationException,
            ShreddingTemplateLockedException {
        ShreddingTemplatesRecord template = findForUpdate(id, workspaceId);
        // Both conditions are needed: a row whose locked flag is off fails even if lockedBy still
        // names this user.
        if (Boolean.TRUE.equals(template.getLocked()) && username.equals(template.getLockedBy())) {
            return;
        }
        throw new ShreddingTemplateLockedException(ShreddingTemplateErrorCode.LOCK_NOT_HELD, template.getLockedBy());
    }

    /**
     * Reads a template under a {@code FOR UPDATE} row lock, reporting one that's
     * absent from the workspace as not found.
     */
    private ShreddingTemplatesRecord findForUpdate(int id, int workspaceId)
            throws ShreddingTemplateNotFoundException {
        return shreddingTemplateRepository.findForUpdate(id, workspaceId)
                .orElseThrow(() -> new ShreddingTemplateNotFoundException(
                        ShreddingTemplateErrorCode.SHREDDING_TEMPLATE_NOT_FOUND, String.valueOf(id)));
    }

    /**
     * Returns {@code "base"} if that name is free, otherwise the first
     * {@code "base (N)"}, counting N from 2, that is free in the workspace.
     */
    private String nextFreeName(String base, int workspaceId) {
        // Starting at 1 makes the first increment produce " (2)", and the bare base is always
        // tried first. Example: if "Plan" and "Plan (2)" are taken, this returns "Plan (3)". The
        // loop has no cap.
        int copyNumber = 1;
        String candidate = fitToNameLength(base, "");
        // A null exclusion means every template in the workspace counts as taking the name.
        while (shreddingTemplateRepository.nameIsTaken(candidate, workspaceId, null)) {
            copyNumber++;
            candidate = fitToNameLength(base, " (" + copyNumber + ")");
        }
        return candidate;
    }

    /**
     * Appends {@code suffix} to {@code base}, cutting the base first (and dropping
     * any trailing whitespace left by the cut) so the name fits the maximum length.
     */
    private String fitToNameLength(String base, String suffix) {
        // Example: a 254-character base with the suffix " (10)", which is 5 characters, leaves 250
        // characters of room. The base is cut to 250 characters and stripped of trailing spaces,
        // so the result is at most 255, or shorter if spaces were stripped.
        int room = MAX_TEMPLATE_NAME_LENGTH - suffix.length();
        String trimmedBase = base.length() > room ? base.substring(0, room).stripTrailing() : base;
        return trimmedBase + suffix;
    }

    /** Checks shape and workspace-wide uniqueness; used on create and rename. */
    private void validateName(String name, int workspaceId, Integer excludeTemplateId)
            throws ShreddingTemplateValidationException {
        validateNameShape(name);
        if (shreddingTemplateRepository.nameIsTaken(name, workspaceId, excludeTemplateId)) {
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.DUPLICATE_NAME, name);
        }
    }

    /**
     * The name rules that are data-independent, shared by the full create/update
     * validation and the file-reading path.
     */
    private static void validateNameShape(String name) throws ShreddingTemplateValidationException {
        // Callers pass trimmed names, so a name of only whitespace arrives here empty and is
        // reported as BLANK_NAME.
        if (name.isEmpty()) {
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.BLANK_NAME, name);
        }
        // Length is counted in UTF-16 chars, as String.length does.
        if (name.length() > MAX_TEMPLATE_NAME_LENGTH) {
            throw new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.NAME_TOO_LONG, name);
        }
    }

    /** Resolves the template to clone the layout from, or {@code null} for none. */
    private ShreddingTemplateResponse resolveSource(Integer copyFromTemplateId, int workspaceId)
            throws ShreddingTemplateNotFoundException {
        if (copyFromTemplateId == null) {
            return null;
        }
        // Uses SOURCE_TEMPLATE_NOT_FOUND instead of the plain not-found code, so a missing copy
        // source is told apart from a missing target.
        return shreddingTemplateRepository.findById(copyFromTemplateId, workspaceId)
                .orElseThrow(() -> new ShreddingTemplateNotFoundException(
                        ShreddingTemplateErrorCode.SOURCE_TEMPLATE_NOT_FOUND, String.valueOf(copyFromTemplateId)));
    }

    /**
     * Translates the race where the pre-insert name check passed but a concurrent
     * insert of the same name won: the unique violation becomes the same
     * {@code DUPLICATE_NAME} a clean check would report. Any other failure is
     * rethrown.
     */
    private ShreddingTemplateValidationException asDuplicateName(DataAccessException e, String name)
            throws DataAccessException {
        // The exception is returned rather than thrown so callers can write "throw
        // asDuplicateName(...)", which lets the compiler see that the catch block always exits.
        if (!isUniqueViolation(e)) {
            throw e;
        }
        return new ShreddingTemplateValidationException(ShreddingTemplateErrorCode.DUPLICATE_NAME, name);
    }

    /**
     * Detects a PostgreSQL unique violation anywhere in the exception's cause chain,
     * by SQLSTATE rather than constraint name.
     */
    private boolean isUniqueViolation(DataAccessException e) {
        // The SQLException may sit below the DataAccessException wrapper, so every cause is
        // examined. A violation of any unique constraint counts, not only the one on the name.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sqlException
                    && POSTGRES_UNIQUE_VIOLATION.equals(sqlException.getSQLState())) {
                return true;
            }
        }
        return false;
    }

    private String trimToEmpty(String value) {
        // Turning null into empty makes a missing name fail validateNameShape as blank instead of
        // throwing on null.
        return value == null ? "" : value.trim();
    }

    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // A description of only whitespace is stored as null.
        return trimmed.isEmpty() ? null : trimmed;
    }

}
