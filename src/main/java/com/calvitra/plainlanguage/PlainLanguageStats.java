/*
 * Plain-language statistics of one document: its readability scores (Flesch reading level and
 * grade for English, LIX readability and grade otherwise), its long and passive sentence counts
 * with their densities, and its paragraphs tagged for the requested metrics. Metric names the
 * readability checks (their "<name>-title"/"<name>-hint" resource keys and legend hint types).
 *
 * The folder/document constructor reads the tagged paragraphs through the ParagraphSource bean of
 * the running application (the document feature supplies it); the scores of such an instance are
 * zero unless set.
 */
package com.calvitra.plainlanguage;

import com.calvitra.terms.ParagraphInfo;
import com.calvitra.utils.ApplicationContextUtils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlainLanguageStats {

    /** The plain-language checks, by the name their resources and hints use. */
    public enum Metric {
        PASSIVE("passive"),
        HIDDEN_VERB("hiddenVerb"),
        LONG_SENTENCE("longSentence"),
        VERY_LONG_SENTENCE("veryLongSentence"),
        LONG_WORDS("longWords");

        private final String metricName;

        Metric(String metricName) {
            this.metricName = metricName;
        }

        public String getMetricName() {
            return metricName;
        }
    }

    /** Supplies a document's paragraphs tagged for the given report metrics (e.g. "LongWord"). */
    @FunctionalInterface
    public interface ParagraphSource {
        List<ParagraphInfo> paragraphsOf(int folderId, String documentName, String[] metrics, String language);
    }

    private int fleschReadingLevel;
    private float gradeLevel;
    private int lixReadability;
    private float lixGradeLevel;
    private int longSentenceCount;
    private float longSentenceDensity;
    private int passiveSentenceCount;
    private float passiveSentenceDensity;
    private List<ParagraphInfo> paragraphInstances;

    /** The paragraphs of a folder's document tagged for the given metrics, in the document's language. */
    public PlainLanguageStats(int folderId, String documentName, String[] metrics, String language) {
        ParagraphSource source = ApplicationContextUtils.getApplicationContext().getBean(ParagraphSource.class);
        this.paragraphInstances = source.paragraphsOf(folderId, documentName, metrics, language);
    }
}
