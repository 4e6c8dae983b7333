/*
 * Holds the configured conversion caps and checks a whole run's converted sources against the
 * per-run character budget. The reader uses the byte caps and the per-document cap while
 * converting; callers holding several converted sources call requireWithinRunLimit or
 * exceedingRunLimit afterwards.
 */
package com.calvitra.proposaloutline.source;

import com.calvitra.proposaloutline.exception.OutlineSourceException;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The conversion caps: compressed input size, <em>uncompressed</em> OOXML package size (checked before conversion),
 * and the <em>rendered-characters</em> count measured in real conversion — per document, and summed per run.
 */
@Component
public class ConvertedSourceLimits {

    private final long maxInputBytes;
    private final long maxUncompressedBytes;
    private final long maxCharsPerDocument;
    private final long maxCharsPerRun;

    /**
     * Defaults are 50 MiB of input, 200 MiB uncompressed, 400,000 characters per document and
     * 1,200,000 per run, so one run holds three documents at the per-document cap.
     */
    public ConvertedSourceLimits(
            @Value("${proposal.outline.converted-source.max-input-bytes:52428800}") long maxInputBytes,
            @Value("${proposal.outline.converted-source.max-uncompressed-bytes:209715200}")
            long maxUncompressedBytes,
            @Value("${proposal.outline.converted-source.max-chars-per-document:400000}") long maxCharsPerDocument,
            @Value("${proposal.outline.converted-source.max-chars-per-run:1200000}") long maxCharsPerRun) {
        this.maxInputBytes = maxInputBytes;
        this.maxUncompressedBytes = maxUncompressedBytes;
        this.maxCharsPerDocument = maxCharsPerDocument;
        this.maxCharsPerRun = maxCharsPerRun;
    }

    public long maxInputBytes() {
        return maxInputBytes;
    }

    public long maxUncompressedBytes() {
        return maxUncompressedBytes;
    }

    public long maxCharsPerDocument() {
        return maxCharsPerDocument;
    }

    public long maxCharsPerRun() {
        return maxCharsPerRun;
    }

    /**
     * Fails with every converted source named together when the run exceeds its rendered-character budget.
     */
    public void requireWithinRunLimit(List<ConvertedOutlineSource> sources) {
        List<FailedSource> exceeding = exceedingRunLimit(sources);
        if (!exceeding.isEmpty()) {
            throw OutlineSourceException.tooLargeTogether(exceeding);
        }
    }

    /**
     * Every source of the run, in the given order, when the run's total rendered volume exceeds the budget. Empty
     * means the run fits.
     */
    public List<FailedSource> exceedingRunLimit(List<ConvertedOutlineSource> sources) {
        long total = sources.stream().mapToLong(ConvertedOutlineSource::renderedChars).sum();
        // A total exactly at the cap passes; with the default budget, sources of 700,000 and
        // 500,001 characters sum to 1,200,001 and both are failed.
        if (total <= maxCharsPerRun) {
            return List.of();
        }
        // Every source is reported as too large, not only those that came after the budget was
        // passed, and in the input order.
        return sources.stream()
                .map(source -> new FailedSource(source.documentId(), source.name(),
                        SourceFailureReason.TOO_LARGE))
                .toList();
    }
}
