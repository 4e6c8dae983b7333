/*
 * Adds a workspace's VBA macros to generated Excel reports. getMacro writes the workspace's
 * stored macro file (macros.content, under its stored file name) into a new temporary directory,
 * which the caller deletes afterwards. moveMacros puts the VBA project into a written .xlsx: the
 * macro file is either a macro-enabled workbook (its xl/vbaProject.bin is taken) or the
 * vbaProject.bin itself; the project becomes the workbook's vbaProject part and the workbook is
 * marked macro-enabled.
 */
package com.calvitra.macros.service;

import static com.calvitra.documentstore.db.Tables.MACROS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MacroService {

    static final String VBA_PROJECT_PART = "/xl/vbaProject.bin";
    static final String VBA_PROJECT_CONTENT_TYPE = "application/vnd.ms-office.vbaProject";
    static final String VBA_PROJECT_RELATIONSHIP =
            "http://schemas.microsoft.com/office/2006/relationships/vbaProject";
    static final String MACRO_ENABLED_WORKBOOK_CONTENT_TYPE =
            "application/vnd.ms-excel.sheet.macroEnabled.main+xml";

    private final DSLContext dslContext;

    /**
     * The workspace's macro file, written to a new temporary directory.
     *
     * @throws IllegalStateException when the workspace has no macros
     */
    public File getMacro(int workspaceId) throws IOException {
        var macro = dslContext.select(MACROS.FILENAME, MACROS.CONTENT).from(MACROS)
                .where(MACROS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(MACROS.ID.desc())
                .limit(1)
                .fetchOne();
        if (macro == null || macro.value2() == null) {
            throw new IllegalStateException("Workspace " + workspaceId + " has no macros");
        }
        Path directory = Files.createTempDirectory("macros");
        String name = macro.value1() == null || macro.value1().isBlank() ? "vbaProject.bin"
                : Path.of(macro.value1()).getFileName().toString();
        Path file = directory.resolve(name);
        Files.write(file, macro.value2());
        return file.toFile();
    }

    /** Puts the macro file's VBA project into the report workbook and marks it macro-enabled. */
    public void moveMacros(File macros, File reportFile) throws IOException {
        byte[] vbaProject = vbaProjectOf(Files.readAllBytes(macros.toPath()));
        try (OPCPackage pkg = OPCPackage.open(reportFile.getPath())) {
            PackagePartName partName = PackagingURIHelper.createPartName(VBA_PROJECT_PART);
            if (pkg.containPart(partName)) {
                pkg.removePart(partName);
            }
            PackagePart vbaPart = pkg.createPart(partName, VBA_PROJECT_CONTENT_TYPE);
            try (OutputStream out = vbaPart.getOutputStream()) {
                out.write(vbaProject);
            }
            PackagePart workbook = pkg.getPartsByName(java.util.regex.Pattern.compile("/xl/workbook\\.xml")).get(0);
            if (workbook.getRelationshipsByType(VBA_PROJECT_RELATIONSHIP).isEmpty()) {
                workbook.addRelationship(partName, TargetMode.INTERNAL, VBA_PROJECT_RELATIONSHIP);
            }
            workbook.setContentType(MACRO_ENABLED_WORKBOOK_CONTENT_TYPE);
        } catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
            throw new IOException("The report could not take the workspace macros", e);
        }
    }

    /** The VBA project of a macro file: a workbook's xl/vbaProject.bin, or the file itself. */
    private static byte[] vbaProjectOf(byte[] content) throws IOException {
        try (InputStream in = new ByteArrayInputStream(content); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if ("xl/vbaProject.bin".equals(entry.getName())) {
                    return zip.readAllBytes();
                }
            }
        } catch (IOException e) {
            log.debug("Macro file is not a workbook; using it as the VBA project: {}", e.getMessage());
        }
        return content;
    }
}
