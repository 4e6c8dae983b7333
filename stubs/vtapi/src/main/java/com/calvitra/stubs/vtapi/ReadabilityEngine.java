/*
 * Stand-in for the analysis done by the VT API (NLP / readability service): splits text into
 * sentences and words, counts syllables and long words, and finds passive constructions, hidden
 * verbs (nominalisations), adverbs and noun chunks with simple English rules. It is deterministic
 * and works on the text it is given, so results follow the input.
 */
package com.calvitra.stubs.vtapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReadabilityEngine {

    private static final Pattern SENTENCE = Pattern.compile("[^.!?]+(?:[.!?]+|$)");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}'’-]*");
    private static final Set<String> BE = Set.of("am", "is", "are", "was", "were", "be", "been", "being");
    private static final Set<String> IRREGULAR_PARTICIPLES = Set.of(
            "written", "given", "taken", "made", "done", "seen", "known", "shown", "sent", "held", "kept",
            "built", "brought", "bought", "found", "told", "sold", "paid", "put", "set", "read", "run", "won",
            "chosen", "driven", "eaten", "fallen", "forgotten", "frozen", "hidden", "spoken", "stolen", "broken",
            "begun", "drawn", "grown", "thrown", "worn", "torn", "left", "lost", "meant", "met", "led", "spent");
    private static final List<String> NOMINAL_SUFFIXES = List.of("tion", "sion", "ment", "ance", "ence", "ency", "ancy", "ity", "ness", "al");
    private static final Set<String> NOT_NOMINALISATIONS = Set.of("nation", "station", "mention", "information",
            "question", "position", "section", "government", "moment", "element", "comment", "document", "department",
            "city", "university", "quality", "total", "general", "final", "local", "original", "several", "animal");
    private static final Set<String> STOP_WORDS = Set.of("a", "an", "the", "and", "or", "but", "of", "to", "in",
            "on", "for", "with", "by", "at", "from", "as", "is", "are", "was", "were", "be", "been", "being", "it",
            "its", "this", "that", "these", "those", "we", "you", "they", "he", "she", "i", "our", "your", "their",
            "his", "her", "will", "shall", "would", "should", "can", "could", "may", "might", "must", "do", "does",
            "did", "has", "have", "had", "not", "no", "so", "if", "then", "than", "which", "who", "whom", "whose",
            "what", "when", "where", "why", "how", "all", "any", "each", "some", "such", "very", "also", "there");
    private static final Set<String> NOT_ADVERBS = Set.of("only", "early", "daily", "family", "reply", "apply",
            "supply", "july", "italy", "fly", "holy", "ugly", "belly", "jelly", "rally", "ally", "assembly");

    private ReadabilityEngine() {
    }

    public record Span(int start, int end, String text) {
    }

    public record Sentence(int start, int end, int wordCount, int syllableCount, int lixLongWordCount,
                           boolean passive, boolean hiddenVerb) {
    }

    public record Passive(int start, int end, String verb, String text) {
    }

    public record HiddenVerb(int start, int end, String noun, String text) {
    }

    public record NounChunk(int start, int end, String text, List<String> nouns) {
    }

    public record Analysis(List<Sentence> sentences, List<Passive> passives, List<HiddenVerb> hiddenVerbs,
                           List<Span> adverbs, List<NounChunk> nounChunks, List<Span> words) {
        public int wordCount() {
            return sentences.stream().mapToInt(Sentence::wordCount).sum();
        }
    }

    public static List<Span> words(String text, int from, int to) {
        List<Span> words = new ArrayList<>();
        Matcher m = WORD.matcher(text).region(from, to);
        while (m.find()) {
            words.add(new Span(m.start(), m.end(), m.group()));
        }
        return words;
    }

    public static Analysis analyse(String text) {
        List<Sentence> sentences = new ArrayList<>();
        List<Passive> passives = new ArrayList<>();
        List<HiddenVerb> hiddenVerbs = new ArrayList<>();
        List<Span> adverbs = new ArrayList<>();
        List<NounChunk> nounChunks = new ArrayList<>();
        List<Span> allWords = new ArrayList<>();
        Matcher s = SENTENCE.matcher(text);
        while (s.find()) {
            int start = s.start();
            int end = s.end();
            while (start < end && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            List<Span> words = words(text, start, end);
            if (words.isEmpty()) {
                continue;
            }
            allWords.addAll(words);
            int syllables = 0;
            int longWords = 0;
            for (Span w : words) {
                syllables += syllables(w.text());
                if (w.text().length() > 6) {
                    longWords++;
                }
            }
            boolean passive = false;
            for (int i = 0; i + 1 < words.size(); i++) {
                String be = words.get(i).text().toLowerCase(Locale.ROOT);
                int j = i + 1;
                if (j + 1 < words.size() && words.get(j).text().toLowerCase(Locale.ROOT).endsWith("ly")) {
                    j++;
                }
                String verb = words.get(j).text().toLowerCase(Locale.ROOT);
                if (BE.contains(be) && isParticiple(verb)) {
                    passive = true;
                    passives.add(new Passive(words.get(i).start(), words.get(j).end(), words.get(j).text(),
                            text.substring(words.get(i).start(), words.get(j).end())));
                }
            }
            boolean hidden = false;
            for (Span w : words) {
                String lower = w.text().toLowerCase(Locale.ROOT);
                if (isNominalisation(lower)) {
                    hidden = true;
                    hiddenVerbs.add(new HiddenVerb(w.start(), w.end(), w.text(), w.text()));
                }
                if (lower.length() > 4 && lower.endsWith("ly") && !NOT_ADVERBS.contains(lower)) {
                    adverbs.add(w);
                }
            }
            nounChunks.addAll(nounChunks(text, words));
            sentences.add(new Sentence(start, end, words.size(), syllables, longWords, passive, hidden));
        }
        return new Analysis(sentences, passives, hiddenVerbs, adverbs, nounChunks, allWords);
    }

    /** Runs of two or more content words (or one long one), the last word being the noun. */
    private static List<NounChunk> nounChunks(String text, List<Span> words) {
        List<NounChunk> chunks = new ArrayList<>();
        List<Span> run = new ArrayList<>();
        for (int i = 0; i <= words.size(); i++) {
            Span w = i < words.size() ? words.get(i) : null;
            boolean content = w != null && !STOP_WORDS.contains(w.text().toLowerCase(Locale.ROOT))
                    && !w.text().toLowerCase(Locale.ROOT).endsWith("ly") && !Character.isDigit(w.text().charAt(0));
            boolean adjacent = w != null && !run.isEmpty()
                    && text.substring(run.get(run.size() - 1).end(), w.start()).isBlank();
            if (content && (run.isEmpty() || adjacent)) {
                run.add(w);
                continue;
            }
            if (!run.isEmpty() && (run.size() > 1 || run.get(0).text().length() > 5)) {
                Span first = run.get(0);
                Span last = run.get(run.size() - 1);
                chunks.add(new NounChunk(first.start(), last.end(), text.substring(first.start(), last.end()),
                        List.of(last.text())));
            }
            run.clear();
            if (content) {
                run.add(w);
            }
        }
        return chunks;
    }

    private static boolean isParticiple(String word) {
        return (word.endsWith("ed") && word.length() > 3) || (word.endsWith("en") && word.length() > 4)
                || IRREGULAR_PARTICIPLES.contains(word);
    }

    private static boolean isNominalisation(String word) {
        if (word.length() < 7 || NOT_NOMINALISATIONS.contains(word)) {
            return false;
        }
        return NOMINAL_SUFFIXES.stream().filter(s -> s.length() > 2).anyMatch(word::endsWith);
    }

    /** English syllables estimated from vowel groups, discounting a silent final e. */
    public static int syllables(String word) {
        String w = word.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (w.isEmpty()) {
            return 1;
        }
        if (w.length() <= 3) {
            return 1;
        }
        int count = 0;
        boolean previousVowel = false;
        for (char c : w.toCharArray()) {
            boolean vowel = "aeiouy".indexOf(c) >= 0;
            if (vowel && !previousVowel) {
                count++;
            }
            previousVowel = vowel;
        }
        if (w.endsWith("e") && !w.endsWith("le") && count > 1) {
            count--;
        }
        return Math.max(1, count);
    }
}
