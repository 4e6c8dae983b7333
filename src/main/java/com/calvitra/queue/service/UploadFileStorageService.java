/*
 * Stores uploaded chunks as ".part" files under a per-user folder of the configured root
 * directory. It also joins a list of chunks into one ".tmp" file, writes whole files from byte
 * arrays, and purges stale ".part" and ".tmp" files. Every disk operation goes through the
 * injected FileSystemWrapper. Assembly of the same output file is serialized by a per-key lock
 * held in a shared map. The timed variant runs assembly on a shared daemon pool and waits only a
 * bounded time for the result.
 */
package com.calvitra.queue.service;

import com.calvitra.documentstore.db.tables.pojos.FileUpload;
import com.calvitra.documentstore.db.tables.pojos.FileUploadChunk;
import com.calvitra.properties.FileUploadProperties;
import com.calvitra.queue.domain.SaveChunkParameters;
import com.calvitra.queue.service.wrapper.FileSystemWrapper;
import com.calvitra.security.FileSecurity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class UploadFileStorageService {
    private static final int BUFFER_SIZE = 8192;
    // One lock per assembled file so concurrent calls for the same file assemble it one at a time
    private final ConcurrentHashMap<String, ReentrantLock> assemblyLocks = new ConcurrentHashMap<>();
    /**
     * Defaults to 300 when the property is absent; it bounds only how long the timed variant's
     * caller waits.
     */
    @Value("${file.assembly.timeout.seconds:300}")
    private int assemblyTimeoutSeconds;
    // Shared executor for timed file assembly operations — bounds thread usage to CPU count
    private static final ExecutorService ASSEMBLY_EXECUTOR = Executors.newFixedThreadPool(
            Runtime.getRuntime().availableProcessors(),
            r -> {
                // Every pool thread gets the same name, and daemon status keeps idle assembly
                // threads from holding the JVM open at shutdown.
                Thread t = new Thread(r, "file-assembly");
                t.setDaemon(true);
                return t;
            }
    );
    private final FileUploadProperties properties;
    private final FileSystemWrapper fs;

    /**
     * Saves a chunk of a file to the file system.
     *
     * @param parameters the parameters required to save the chunk
     * @return the file path of the saved chunk
     * @throws IOException if an I/O error occurs
     */
    public String saveChunk(SaveChunkParameters parameters) throws IOException {
        createDirectoryIfNotExist(Paths.get(properties.getDirectory()));
        // The path depends only on user, file name and chunk index, so a resent chunk maps to the
        // same file.
        String filePath = getChunkPath(parameters.getUsername(),
                parameters.getFileName(),
                parameters.getChunkIndex());
        createDirectoryIfNotExist(Paths.get(filePath).getParent());
        try (InputStream fileInputStream = parameters.getChunk().getMultipartFile().getInputStream()) {
            // REPLACE_EXISTING makes a resent chunk overwrite the earlier copy instead of failing.
            fs.copy(fileInputStream, Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
        }
        return filePath;
    }

    /**
     * Creates a directory at the specified path if it does not already exist.
     *
     * @param directoryPath the path to the directory to create
     * @throws IOException if an I/O error occurs
     */
    private void createDirectoryIfNotExist(Path directoryPath) throws IOException {
        if (!fs.exists(directoryPath)) {
            fs.createDirectories(directoryPath);
        }
    }

    /**
     * Example: "My Report.pdf" at index 3 gives extension "pdf", then "My_Report.pdf", then
     * "My_Report", and finally "My_Report_pdf_3.part" under root/userId. The extension is kept
     * inside the name so "a.pdf" and "a.doc" chunks never collide. A null or blank name throws at
     * the end.
     */
    public String getChunkPath(String userId, String fileName, int chunkIndex) {
        if (fileName != null && !fileName.isBlank()) {
            String extension = FilenameUtils.getExtension(fileName);
            String fileNameWithoutSpace = fileName.replaceAll("\\s", "_");
            String fileNameWithoutExtension = FilenameUtils.removeExtension(fileNameWithoutSpace);
            String chunkFileName = String.format("%s_%s_%s.part", fileNameWithoutExtension, extension, chunkIndex);
            // userId and fileName are treated as untrusted: the path is resolved and bounds-checked
            // against the managed root.
            Path baseDirectory = Paths.get(properties.getDirectory()).toAbsolutePath().normalize();
            // normalize collapses ".." segments, so a userId such as "../x" lands outside the base
            // and fails the startsWith check below.
            Path userDirectory = baseDirectory.resolve(userId).normalize();
            if (!userDirectory.startsWith(baseDirectory)) {
                throw new IllegalArgumentException("Chunk path escapes the upload directory");
            }
            String chunkPath = FileSecurity.resolveWithin(userDirectory, chunkFileName).toString();
            log.debug("Chunk path: {}", chunkPath);
            return chunkPath;
        }
        throw new IllegalArgumentException("Invalid chunk file name: " + fileName);
    }

    /**
     * Delete chunk files older than a given number of minutes.
     * This method checks the directory for files that end with ".part" or ".tmp"
     * and deletes those that are older than the specified number of minutes.
     *
     * @param retentionMinutes file retention time in minutes
     */
    public void deleteOldChunks(int retentionMinutes) {
        // A missing root is logged and treated as nothing to clean.
        if (!fs.exists(Paths.get(properties.getDirectory()))) {
            log.warn("Directory '{}' does not exist.", properties.getDirectory());
            return;
        }
        try (Stream<Path> walk = fs.walk(Paths.get(properties.getDirectory()))) {
            // The threshold is computed once for the whole walk; with 60 minutes at 10:00, files
            // last modified before 09:00 are removed.
            LocalDateTime thresholdDate = LocalDateTime.now().minusMinutes(retentionMinutes);
            walk.filter(fs::isRegularFile)
                    .filter(path -> isExpiredChunk(path, thresholdDate))
                    .forEach(this::deleteFile);
        } catch (IOException e) {
            log.error("Error while cleaning up old chunks", e);
        }
    }

    /**
     * Only ".part" and ".tmp" names qualify. The modification time is converted in the system
     * default zone to match LocalDateTime.now. A failed lookup returns false, so the file is kept
     * and the walk goes on.
     */
    private boolean isExpiredChunk(Path path, LocalDateTime thresholdDate) {
        try {
            String fileName = path.getFileName().toString().trim();
            return (fileName.endsWith(".part") || fileName.endsWith(".tmp")) &&
                    LocalDateTime.ofInstant(fs.getLastModifiedTime(path).toInstant(),
                            ZoneId.systemDefault()).isBefore(thresholdDate);
        } catch (IOException e) {
            log.error("Error checking file expiration: {}", path, e);
            return false;
        }
    }

    /**
     * Failures are logged and not rethrown, so one undeletable file does not stop the rest of the
     * cleanup.
     */
    private void deleteFile(Path path) {
        try {
            fs.delete(path);
        } catch (IOException e) {
            log.error("Error deleting file: {}", path, e);
        }
    }

    /**
     * Same as assembleAndReturnFileFromChunks but with a timeout to prevent
     * the caller from hanging indefinitely if assembly stalls.
     */
    public File assembleAndReturnFileFromChunksWithTimeout(List<FileUploadChunk> chunks, FileUpload fileUpload) {
        // Errors all surface as IllegalStateException. An IllegalStateException raised inside
        // assembly (no chunks, I/O error) is rethrown unchanged, and any other cause is wrapped
        // with its original exception.
        try {
            return CompletableFuture.supplyAsync(
                    () -> assembleAndReturnFileFromChunks(chunks, fileUpload), ASSEMBLY_EXECUTOR
            ).get(assemblyTimeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IllegalStateException("File assembly timed out after " + assemblyTimeoutSeconds
                    + "s for: " + fileUpload.getFileName(), e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IllegalStateException ise) throw ise;
            throw new IllegalStateException("File assembly failed for: " + fileUpload.getFileName(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("File assembly interrupted for: " + fileUpload.getFileName(), e);
        }
    }

    /**
     * Assembles (combines) a single file from a list of file chunks.
     *
     * @param chunks     a list of {@link FileUploadChunk} objects representing
     *                   chunks of a single file that need to be assembled
     * @param fileUpload indicates a single file upload request
     * @return the assembled File
     * @throws IllegalStateException if there's an error during assembly or no chunks are found
     */
    File assembleAndReturnFileFromChunks(List<FileUploadChunk> chunks, FileUpload fileUpload) {
        // An empty list is rejected before any path, lock or disk work.
        if (chunks.isEmpty()) {
            throw new IllegalStateException("No chunks found for file upload " + fileUpload.getFileName());
        }
        // getFullPath keeps the trailing separator, so "/data/alice/My_Report_pdf_0.part" yields
        // "/data/alice/". The output file "/data/alice/My Report.pdf.tmp" goes beside the first
        // chunk.
        String assembledFilePath = FilenameUtils.getFullPath(chunks.get(0).getChunkDataPath());
        // fileUpload.getFileName() is the original upload filename (untrusted); resolveWithin keeps
        // the assembled temp file inside the directory where the chunks were written.
        Path finalFileLocation = FileSecurity.resolveWithin(
                Paths.get(assembledFilePath), fileUpload.getFileName() + ".tmp");
        // Gives a key such as "/data/alice/My Report.pdf"; calls naming the same file in the same
        // directory share one lock.
        String lockKey = assembledFilePath + fileUpload.getFileName();
        // Prevents concurrent requests for the same file from assembling the file
        // at the same time
        ReentrantLock lock;
        while (true) {
            lock = assemblyLocks.computeIfAbsent(lockKey, k -> new ReentrantLock());
            log.debug("Acquiring assembly lock for key: {}", lockKey);
            lock.lock();
            if (assemblyLocks.get(lockKey) == lock) {
                break;
            }
            lock.unlock();
        }
        try {
            createDirectoryIfNotExist(finalFileLocation.getParent());
            // Assembly starts from no file, so output left by an earlier attempt is not reused.
            fs.deleteIfExists(finalFileLocation);
            return assembleChunksIntoFile(finalFileLocation, chunks);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new IllegalStateException("Error assembling file", e);
        } finally {
            // Unlocking in finally means a failed assembly never leaves later callers for the same
            // key blocked.
            assemblyLocks.remove(lockKey, lock);
            lock.unlock();
            log.debug("Released assembly lock for key: {}", lockKey);
        }
    }

    private File assembleChunksIntoFile(Path finalFileLocation, List<FileUploadChunk> chunks) throws IOException {
        File outputFile = finalFileLocation.toFile();
        // try-with-resources flushes and closes the buffered stream before the File is returned,
        // so callers see the complete content.
        try (BufferedOutputStream outputStream = new BufferedOutputStream(fs.newOutputStream(finalFileLocation))) {
            assembleChunks(outputStream, chunks);
        }
        return outputFile;
    }

    private void assembleChunks(BufferedOutputStream outputStream,
                                List<FileUploadChunk> chunks) throws IOException {
        // One buffer is allocated per assembly and reused for every chunk.
        byte[] buffer = new byte[BUFFER_SIZE];
        // Chunks are appended in list order with no sorting here, so the caller's ordering defines
        // the byte order of the result.
        for (FileUploadChunk chunk : chunks) {
            writeChunkToOutputStream(chunk, buffer, outputStream);
        }
    }

    private void writeChunkToOutputStream(FileUploadChunk chunk,
                                          byte[] buffer,
                                          BufferedOutputStream outputStream) throws IOException {
        Path chunkPath = Paths.get(chunk.getChunkDataPath());
        try (BufferedInputStream inputStream = new BufferedInputStream(fs.newInputStream(chunkPath))) {
            int bytesRead;
            // read returns -1 at end of stream; writing only bytesRead bytes keeps a short final
            // read from copying stale buffer contents.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Creates a file from a sequence of bytes and stores it in the
     * directory specified by the properties file.
     *
     * @param fileBytes an array of bytes representing the file content
     * @param fileName  the name of the file to be created
     * @param username  of the user for who the file is being created
     * @return a File object representing the target path; write errors are logged and rethrown
     *         as IllegalStateException
     */
    public File createFileFromBytes(byte[] fileBytes, String fileName, String username) {
        String fileNameWithoutSpace = fileName.replaceAll("\\s", "_");
        String fileNameWithoutExtension = FilenameUtils.removeExtension(fileNameWithoutSpace);
        // Example: "Q1 plan.docx" at time t becomes "Q1_plan_t.tmp". The extension is dropped, and
        // the millisecond timestamp separates repeated uploads of one name.
        String tempFileName = String.format("%s_%s.tmp", fileNameWithoutExtension, System.currentTimeMillis());
        // fileName is the original upload filename (untrusted); resolveWithin keeps the created file
        // inside <managed directory>/<username>.
        Path path = FileSecurity.resolveWithin(Paths.get(properties.getDirectory(), username), tempFileName);
        try {
            createDirectoryIfNotExist(path.getParent());
            fs.write(path, fileBytes);
        } catch (IOException e) {
            log.error("Error writing file to managed directory: {}", path, e);
            throw new IllegalStateException("Error writing file", e);
        }
        return path.toFile();
    }
}
