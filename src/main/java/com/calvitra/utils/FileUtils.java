/*
 * Extends the commons-io FileUtils with helpers for the server's temporary storage. It trims
 * client-supplied file names, reads query parameters and file bytes, checks free space, and
 * creates, lists and removes temporary directories. createSecureTempDir makes directories that are
 * owner-only outside Windows, and cleanTempDir and deleteTempDirsFromEarlierRuns remove them
 * later. The second of these matches the numeric suffix that Files.createTempDirectory adds to the
 * prefix. Removal goes through the recursive Path-based deleteDirectory here, an overload of the
 * inherited File-based one.
 */
package com.calvitra.utils;

import com.calvitra.security.FileSecurity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

@Slf4j
public class FileUtils extends org.apache.commons.io.FileUtils {
    public static final String UNABLE_TO_CREATE_DIRECTORY = "Unable to create directory on VT Docs Server";
    public static final String SERVER_SPACE_ERROR_MESSAGE = "Not enough space on VT Docs server";

    public static String deleteSlashes(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return fileName;
        }
        // Everything up to the last backslash is dropped first, so "C:\docs\a.pdf" keeps only
        // "a.pdf".
        int lastSlash = fileName.lastIndexOf("\\");
        if (lastSlash != -1) {
            fileName = fileName.substring(lastSlash+1);
        }
        // Any remaining forward slashes or backslashes are removed rather than treated as
        // separators, so "dir/a.pdf" becomes "dira.pdf".
        return fileName.replaceAll("/|\\\\", "");
    }

    /**
     * Plain concatenation with no normalisation, so a tempPath that ends in a slash gives a double
     * slash.
     */
    public static String composeFileUri(String tempPath, String fileName) {
        return tempPath + "/" + fileName;
    }

    /**
     * Splits a query string on & and takes the first pair whose text contains param anywhere, not
     * only as the key. It returns the part between the first and second = sign. For
     * "id=7&name=a.pdf" and param "name", the result is "a.pdf".
     */
    public static String getFileName(String url, String param, String defaultValue) {
        return Arrays.stream(url.split("&"))
                .filter(word -> word.contains(param))
                .map(ele -> ele.split("="))
                .findFirst()
                .map(parts -> parts.length > 1 ? parts[1] : null)
                .orElse(defaultValue);
    }

    public static byte[] getBytesFromFile(final File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Returns the bytes available to this JVM on the partition that holds the directory;
     * File.getUsableSpace reports 0 when the path names no partition.
     */
    public static long checkUsableSpaceOfServerDirectory(String directory) {
        return new File(directory).getUsableSpace();
    }

    public static void cleanTempDir(String folderName) {
        final Path pathToDelete;
        try {
            // If resolveWithin throws a SecurityException for folderName, the method logs an error
            // and returns without deleting anything.
            pathToDelete = FileSecurity.resolveWithin(
                    Paths.get(System.getProperty("java.io.tmpdir")), folderName);
        } catch (SecurityException e) {
            log.error("Refusing to clean temp dir, invalid folder name: {}", folderName);
            return;
        }

        if (Files.exists(pathToDelete)) {
            try (Stream<Path> stream = Files.walk(pathToDelete)) {
                // Reverse path order puts every child before its parent, so files are removed
                // before the directories that hold them. File.delete signals failure only by
                // returning false.
                stream.sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException e) {
                log.error(CommonUtils.getStackTrace(e, "Was unable to delete folder" + folderName));
            }
        }
    }

    public static File[] listFilesInTempDir(String path) {
        File tmpdir = new File(path);
        File[] files = tmpdir.listFiles();
        assert files != null;
        return files;
    }

    /**
     * Creates a temporary directory prefixed with {@code prefix} and returns its absolute path.
     *
     * <p>On POSIX file systems the directory is created already locked down to the owner
     * ({@code rwx------}), so there is no gap between creating it and tightening its permissions.
     * On Windows the POSIX-only permission API is not available, so the default temp-directory
     * permissions are used.</p>
     *
     * @param prefix the prefix used to generate the temporary directory name
     * @return the path of the created temporary directory
     * @throws IOException if the directory could not be created
     */
    public static String createSecureTempDir(String prefix) throws IOException {
        Path tempDir;
        // Windows file systems lack the POSIX attribute view, so passing the attribute there would
        // make createTempDirectory throw UnsupportedOperationException.
        if (SystemUtils.IS_OS_WINDOWS) {
            tempDir = Files.createTempDirectory(prefix);
        } else {
            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rwx------");
            FileAttribute<Set<PosixFilePermission>> fileAttribute = PosixFilePermissions.asFileAttribute(permissions);
            tempDir = Files.createTempDirectory(prefix, fileAttribute);
        }
        return tempDir.toAbsolutePath().toString();
    }

    /**
     * Removes leftover {@code "<prefix><digits>"} directories directly beneath {@code parent}.
     *
     * <p>{@link Files#createTempDirectory(Path, String, java.nio.file.attribute.FileAttribute[])} appends
     * a random numeric suffix to {@code prefix}. When a process exits before deleting such a directory,
     * it is left behind; this sweep deletes those whole directories.</p>
     *
     * <p>Names are matched with an anchored regular expression rather than {@code startsWith}, so that
     * a sibling sharing the prefix but not followed only by digits is left alone.</p>
     *
     * <p>The sweep is best-effort: a missing parent, an unreadable directory listing, or a delete
     * failure is logged as a warning and never propagated.</p>
     *
     * @param parent the folder being cleaned of stale directories
     * @param prefix the directory-name prefix of the temporary directories
     */
    public static void deleteTempDirsFromEarlierRuns(Path parent, String prefix) {
        // Pattern.quote makes the prefix literal and matches() must cover the whole name. For the
        // prefix "vt-", the name "vt-12345" is removed, while "vt-cache" and "vt-12345.bak" are
        // kept.
        Pattern prefixWithTempSuffix = Pattern.compile(Pattern.quote(prefix) + "\\d+");
        try (Stream<Path> entries = Files.list(parent)) {
            // NOFOLLOW_LINKS leaves out symbolic links to directories, so the sweep never deletes
            // through a link into a target outside parent.
            entries
                .filter(entry -> Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS))
                .filter(entry -> prefixWithTempSuffix.matcher(entry.getFileName().toString()).matches())
                .forEach(FileUtils::deleteDirectoryOrWarn);
        } catch (IOException | UncheckedIOException e) {
            // UncheckedIOException is caught as well, because errors that occur while the listing
            // stream is consumed arrive wrapped in that type.
            log.warn("Failed to list {} for temporary directories left by earlier runs", parent, e);
        }
    }

    private static void deleteDirectoryOrWarn(Path directory) {
        try {
            // This call resolves to the Path overload below. Each directory's failure is logged on
            // its own, so the sweep goes on with the remaining directories.
            deleteDirectory(directory);
        } catch (IOException e) {
            log.warn("Failed to delete temporary directory left by an earlier run: {}", directory, e);
        }
    }

    public static File getZipFile(File[] files) throws FileNotFoundException {
        // The suffix check is case-sensitive, so "A.ZIP" is not found, and the first match in
        // array order wins.
        Optional<File> zipFile =  Stream.of(files)
                .filter(file -> file.getName().endsWith(".zip"))
                .findFirst();
        if (zipFile.isPresent()) {
            return zipFile.get();
        } else {
            throw new FileNotFoundException("Could not find any zip file");
        }
    }

    public static void setFilePermissionsToOwnerOnly(File file) {
        // Read and write are first cleared for everybody; passing ownerOnly as true then tells
        // setReadable and setWritable to grant only the owner's permission bits.
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
    }

    /**
     * Recursively deletes a directory and all its contents.
     *
     * @param path the directory to delete
     * @throws IOException if the deletion fails
     */
    public static void deleteDirectory(Path path) throws IOException {
        // A missing path counts as already deleted and returns quietly.
        if (!Files.exists(path)) {
            return;
        }
        // Files are deleted in visitFile and each directory in postVisitDirectory after its
        // contents, so a directory is empty when it is removed. walkFileTree does not follow links
        // by default, so a symbolic link is deleted as a file, and the first failure stops the
        // walk and propagates.
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
