/*
 * Checks an OOXML package's declared entry sizes before anything expands it, and returns a failure
 * reason or empty. The two-argument entry point plugs the real zip reader and a file channel into
 * the four-argument overload, which can also take stubs. Control runs in this order: the
 * magic-byte check, then summing the declared sizes. If that sum fails with an I/O error, the
 * shared classifier is tried first, then a direct look at the central directory, and only then is
 * the error rethrown.
 */
package com.calvitra.proposaloutline.source;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.poifs.filesystem.FileMagic;

/**
 * Refuses an OOXML package whose declared uncompressed entry sizes add up to more than the allowed size, before it is
 * expanded. A negative declared size marks the package as corrupt. Files that are not OOXML packages are not checked.
 */
final class OfficePackageSize {

    private OfficePackageSize() {}

    /**
     * Production entry point; the channel opener is used only when reading the entry sizes fails.
     */
    static Optional<SourceFailureReason> refusal(final File file, final long maxUncompressedBytes) throws IOException {

        return refusal(file, maxUncompressedBytes, OfficePackageSize::declaredEntrySizes,
                path -> Files.newByteChannel(path));
    }

    static Optional<SourceFailureReason> refusal(final File file, final long maxUncompressedBytes,
            final DeclaredEntrySizes entrySizes, final PackageChannels channels) throws IOException {

        // FileMagic goes by the file's leading bytes rather than its name, so any content that is
        // not OOXML returns empty here and is left to later stages.
        if (FileMagic.valueOf(file) != FileMagic.OOXML) {
            return Optional.empty();
        }
        try {
            return refusalFor(entrySizes.of(file), maxUncompressedBytes);
        } catch (IOException packageFailure) {
            // A classified failure wins; otherwise only a damaged central-directory entry header counts as
            // corruption here, and every other package failure propagates.
            var classified = SourceFailureClassifier.reasonFor(packageFailure, file.toPath());
            if (classified.isPresent()) {
                return classified;
            }
            // The package is reopened through the supplied channel factory only after the
            // classifier declines, so a package that reads normally is never opened twice.
            if (hasDamagedCentralDirectory(file.toPath(), channels, packageFailure)) {
                return Optional.of(SourceFailureReason.CORRUPT);
            }
            // Rethrown unchanged, with any inspection failure attached as suppressed, so callers
            // still see the original cause.
            throw packageFailure;
        }
    }

    private static List<Long> declaredEntrySizes(final File file) throws IOException {

        // Only the central directory is listed; no entry data is inflated here, and the list holds
        // each getSize value in directory order, where -1 means the size is unknown.
        try (ZipSecureFile zip = new ZipSecureFile(file)) {
            List<Long> sizes = new ArrayList<>();
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                sizes.add(entries.nextElement().getSize());
            }
            return sizes;
        }
    }

    /**
     * Stops at the first negative size or as soon as the running total passes the limit, so entry
     * order decides which reason wins. Example with limit 100: sizes 60, 50 reach 110 at the
     * second entry and give TOO_LARGE; sizes 60, -1 give CORRUPT; sizes 40, 60 total exactly 100
     * and pass, since only a total above the limit is refused. An empty list passes.
     */
    private static Optional<SourceFailureReason> refusalFor(final List<Long> entrySizes,
            final long maxUncompressedBytes) {

        long total = 0;
        for (long size : entrySizes) {
            if (size < 0) {
                return Optional.of(SourceFailureReason.CORRUPT);
            }
            total += size;
            if (total > maxUncompressedBytes) {
                return Optional.of(SourceFailureReason.TOO_LARGE);
            }
        }
        return Optional.empty();
    }

    private static boolean hasDamagedCentralDirectory(final Path file, final PackageChannels channels,
            final IOException packageFailure) {

        // Any inspection failure, checked or unchecked, means corruption cannot be shown, so false
        // is returned and the caller rethrows the original failure.
        try (var package_ = channels.open(file)) {
            return ZipCentralDirectory.hasDamagedEntryHeader(package_);
        } catch (IOException | RuntimeException inspectionFailure) {
            packageFailure.addSuppressed(inspectionFailure);
            return false;
        }
    }

    /**
     * Seams that let the size decision run with supplied entry sizes and channels instead of real
     * zip parsing.
     */
    @FunctionalInterface
    interface DeclaredEntrySizes {
        List<Long> of(File file) throws IOException;
    }

    @FunctionalInterface
    interface PackageChannels {
        SeekableByteChannel open(Path path) throws IOException;
    }

}
