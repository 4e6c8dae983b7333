/*
 * Decides whether a ZIP read through a seekable channel has a central directory that is malformed
 * or that describes entry data running into the directory. It finds the end-of-central-directory
 * record in the file's tail, accepts only simple single-disk, non-ZIP64 layouts where the
 * directory ends exactly at that record, and returns false for anything else. It then walks the
 * directory twice: once to check that every header is in bounds, and once to read each entry's
 * local header and compare where its data ends. Every read repositions the channel, so callers
 * must not rely on its position afterwards.
 */
package com.calvitra.proposaloutline.source;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SeekableByteChannel;

final class ZipCentralDirectory {

    /**
     * Record signatures, compared with the little-endian int read at the start of each record.
     */
    private static final int END_RECORD_SIGNATURE = 0x06054b50;
    private static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
    private static final int ENTRY_HEADER_SIGNATURE = 0x02014b50;

    private static final int END_RECORD_LENGTH = 22;
    private static final int ZIP64_LOCATOR_LENGTH = 20;
    private static final int MAX_COMMENT_LENGTH = 0xffff;
    /* Fixed-size part of a central directory header. */
    private static final int ENTRY_HEADER_LENGTH = 46;
    /* Fixed-size part of a local file header. */
    private static final int LOCAL_HEADER_LENGTH = 30;
    /**
     * Values the ZIP format uses to say a count, size or offset is stored in ZIP64 fields instead;
     * such values are never trusted here.
     */
    private static final int ZIP64_COUNT_MARKER = 0xffff;
    private static final long ZIP64_SIZE_MARKER = 0xffffffffL;

    /**
     * Byte offsets of fields within the end-of-central-directory record.
     */
    private static final int END_THIS_DISK = 4;
    private static final int END_DIRECTORY_DISK = 6;
    private static final int END_ENTRIES_ON_DISK = 8;
    private static final int END_ENTRIES = 10;
    private static final int END_DIRECTORY_SIZE = 12;
    private static final int END_DIRECTORY_OFFSET = 16;
    private static final int END_COMMENT_LENGTH = 20;

    /**
     * Byte offsets within a central directory header; the last two are offsets within a local file
     * header.
     */
    private static final int ENTRY_NAME_LENGTH = 28;
    private static final int ENTRY_EXTRA_LENGTH = 30;
    private static final int ENTRY_COMMENT_LENGTH = 32;
    private static final int ENTRY_COMPRESSED_SIZE = 20;
    private static final int ENTRY_LOCAL_HEADER_OFFSET = 42;
    private static final int LOCAL_NAME_LENGTH = 26;
    private static final int LOCAL_EXTRA_LENGTH = 28;

    private ZipCentralDirectory() {
    }

    static boolean hasDamagedEntryHeader(SeekableByteChannel zip) throws IOException {
        long zipSize = zip.size();
        if (zipSize < END_RECORD_LENGTH) {
            return false;
        }

        // The end record is 22 bytes plus a comment of at most 65535 bytes, so it must start
        // within the last 65557 bytes. A 1000-byte file is read whole, with searchStart 0.
        int searchLength = (int) Math.min(zipSize, END_RECORD_LENGTH + MAX_COMMENT_LENGTH);
        long searchStart = zipSize - searchLength;
        ByteBuffer tail = readAt(zip, searchStart, searchLength);
        int endRecord = endRecordIn(tail);
        // No unique end record, a ZIP64 locator, or a multi-disk archive all mean the layout is
        // not judged, so the result is false rather than damaged.
        if (endRecord < 0 || hasZip64Locator(tail, endRecord) || !isSingleDisk(tail, endRecord)) {
            return false;
        }

        int entries = unsignedShort(tail, endRecord + END_ENTRIES);
        long directorySize = unsignedInt(tail, endRecord + END_DIRECTORY_SIZE);
        long directoryOffset = unsignedInt(tail, endRecord + END_DIRECTORY_OFFSET);
        // The directory must end exactly where the end record starts. For example, offset 1000 and
        // size 200 require the record at absolute position 1200. The size limit keeps the int cast
        // below from overflowing.
        if (entries == 0
                || entries == ZIP64_COUNT_MARKER
                || directorySize == ZIP64_SIZE_MARKER
                || directoryOffset == ZIP64_SIZE_MARKER
                || directoryOffset + directorySize != searchStart + endRecord
                || directorySize > Integer.MAX_VALUE) {
            return false;
        }

        ByteBuffer directory = readAt(zip, directoryOffset, (int) directorySize);
        // The second check runs only if every header fits, so its fixed-field reads stay inside
        // the buffer.
        return !entryHeadersFit(directory, entries)
                || hasLocalEntryOverrunningTheDirectory(zip, directory, entries, directoryOffset);
    }

    private static int endRecordIn(ByteBuffer tail) {
        int endRecord = -1;
        // The scan runs backwards over every offset. A candidate counts only if its comment length
        // makes it end at the last byte. A comment of 10 bytes puts the record at limit minus 32.
        for (int offset = tail.limit() - END_RECORD_LENGTH; offset >= 0; offset--) {
            if (tail.getInt(offset) == END_RECORD_SIGNATURE
                    && offset + END_RECORD_LENGTH + unsignedShort(tail, offset + END_COMMENT_LENGTH) == tail.limit()) {
                // A second valid candidate makes the location ambiguous, so neither is used.
                if (endRecord >= 0) {
                    return -1;
                }
                endRecord = offset;
            }
        }
        return endRecord;
    }

    private static boolean hasZip64Locator(ByteBuffer tail, int endRecord) {
        // The locator would occupy the 20 bytes just before the end record. It can be seen only if
        // that space lies inside the tail buffer.
        int locator = endRecord - ZIP64_LOCATOR_LENGTH;
        return locator >= 0 && tail.getInt(locator) == ZIP64_LOCATOR_SIGNATURE;
    }

    private static boolean isSingleDisk(ByteBuffer tail, int endRecord) {
        return unsignedShort(tail, endRecord + END_THIS_DISK) == 0
                && unsignedShort(tail, endRecord + END_DIRECTORY_DISK) == 0
                && unsignedShort(tail, endRecord + END_ENTRIES_ON_DISK) == unsignedShort(tail, endRecord + END_ENTRIES);
    }

    private static boolean entryHeadersFit(ByteBuffer directory, int entries) {
        int offset = 0;
        for (int entry = 0; entry < entries; entry++) {
            // Each fixed 46-byte part must fit before its signature and length fields are read.
            if (offset + ENTRY_HEADER_LENGTH > directory.limit()
                    || directory.getInt(offset) != ENTRY_HEADER_SIGNATURE) {
                return false;
            }
            offset += entryHeaderLength(directory, offset);
        }
        // The last header's name, extra and comment bytes must also fit.
        return offset <= directory.limit();
    }

    private static boolean hasLocalEntryOverrunningTheDirectory(
            SeekableByteChannel zip,
            ByteBuffer directory,
            int entries,
            long directoryOffset
    ) throws IOException {
        int offset = 0;
        for (int entry = 0; entry < entries; entry++) {
            long compressedSize = unsignedInt(directory, offset + ENTRY_COMPRESSED_SIZE);
            long localHeaderOffset = unsignedInt(directory, offset + ENTRY_LOCAL_HEADER_OFFSET);
            // Entries using ZIP64 markers are skipped. A local header at 100 with a 10-byte name
            // has data from 140, and 900 compressed bytes end at 1040, which overruns a directory
            // at 1000.
            if (compressedSize != ZIP64_SIZE_MARKER
                    && localHeaderOffset != ZIP64_SIZE_MARKER
                    && localEntryEnd(zip, localHeaderOffset, directoryOffset) + compressedSize > directoryOffset) {
                return true;
            }
            offset += entryHeaderLength(directory, offset);
        }
        return false;
    }

    private static long localEntryEnd(SeekableByteChannel zip, long localHeaderOffset, long directoryOffset)
            throws IOException {
        long end = localHeaderOffset + LOCAL_HEADER_LENGTH;
        // A fixed header that already reaches past the directory settles the comparison without a
        // read.
        if (end > directoryOffset) {
            return end;
        }

        ByteBuffer header = readAt(zip, localHeaderOffset, LOCAL_HEADER_LENGTH);
        return end + unsignedShort(header, LOCAL_NAME_LENGTH) + unsignedShort(header, LOCAL_EXTRA_LENGTH);
    }

    private static int entryHeaderLength(ByteBuffer directory, int offset) {
        return ENTRY_HEADER_LENGTH
                + unsignedShort(directory, offset + ENTRY_NAME_LENGTH)
                + unsignedShort(directory, offset + ENTRY_EXTRA_LENGTH)
                + unsignedShort(directory, offset + ENTRY_COMMENT_LENGTH);
    }

    private static ByteBuffer readAt(SeekableByteChannel zip, long position, int length) throws IOException {
        // ZIP fields are little-endian. All buffer reads here use absolute indexes bounded by the
        // limit.
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        zip.position(position);
        while (buffer.hasRemaining()) {
            // A short read is retried until the buffer is full. Only end of stream fails.
            if (zip.read(buffer) < 0) {
                throw new EOFException("ZIP ended before " + length + " bytes at offset " + position
                        + " were read");
            }
        }
        return buffer.flip();
    }

    private static int unsignedShort(ByteBuffer buffer, int offset) {
        return Short.toUnsignedInt(buffer.getShort(offset));
    }

    private static long unsignedInt(ByteBuffer buffer, int offset) {
        return Integer.toUnsignedLong(buffer.getInt(offset));
    }
}
