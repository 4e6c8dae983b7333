package com.calvitra.analysis.stats;

import com.calvitra.analysis.nlp.model.NounChunkAnnotation;
import com.calvitra.entity.NounFrequencyList;

import java.util.List;

/** Counts the noun phrases of a document from the NLP noun chunks of its paragraphs. */
public class NounPhraseAggregator {

    private final NounFrequencyList termFrequency = new NounFrequencyList();

    public void accumulate(List<NounChunkAnnotation> nounChunks) {
        if (nounChunks == null) {
            return;
        }
        for (NounChunkAnnotation chunk : nounChunks) {
            termFrequency.add(chunk.getText(), chunk.getConstituentNouns());
        }
    }

    public NounFrequencyList getTermFrequency() {
        return termFrequency;
    }
}
