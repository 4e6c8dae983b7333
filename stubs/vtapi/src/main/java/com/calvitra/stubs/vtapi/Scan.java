/*
 * Builds the VT API stand-in's scan result for a document: document and per-paragraph statistics,
 * long words (more than six letters, whitelisted words excepted), long and very long sentences by
 * the submitted word counts, passives, adverbs, hidden verbs, watchword hits of the submitted
 * watchword lists, and the whitelist and watchword summaries.
 */
package com.calvitra.stubs.vtapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Scan {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Scan() {
    }

    /** Counters of a set of sentences. */
    private static final class Totals {
        int sentences;
        int words;
        int syllables;
        int lixLongWords;
        int passive;
        int longSentences;
        int veryLongSentences;

        void add(ReadabilityEngine.Sentence s, int longCutoff, int veryLongCutoff) {
            sentences++;
            words += s.wordCount();
            syllables += s.syllableCount();
            lixLongWords += s.lixLongWordCount();
            if (s.passive()) {
                passive++;
            }
            if (s.wordCount() >= veryLongCutoff) {
                veryLongSentences++;
            } else if (s.wordCount() >= longCutoff) {
                longSentences++;
            }
        }

        ObjectNode toJson() {
            ObjectNode n = MAPPER.createObjectNode();
            double wps = sentences == 0 ? 0 : (double) words / sentences;
            double spw = words == 0 ? 0 : (double) syllables / words;
            n.put("avgSentenceLength", (int) Math.round(wps));
            n.put("sentenceCount", sentences);
            // Unlike the plain Flesch–Kincaid grade formula, the grade is floored at 0 and rounded
            // to one decimal. On the next line, the plain Flesch reading-ease score is clamped to
            // 0–100 and rounded to a whole number, where the bare formula can fall outside that
            // range.
            n.put("fleschKincaidGradeLevel", words == 0 ? 0 : Math.round(Math.max(0, 0.39 * wps + 11.8 * spw - 15.59) * 10) / 10.0);
            n.put("fleschReadingLevel", words == 0 ? 0 : (int) Math.round(Math.max(0, Math.min(100, 206.835 - 1.015 * wps - 84.6 * spw))));
            n.put("longSentenceCount", longSentences);
            n.put("veryLongSentenceCount", veryLongSentences);
            n.put("passiveSentenceCount", passive);
            n.put("wordCount", words);
            int lix = words == 0 ? 0 : (int) Math.round(wps + 100.0 * lixLongWords / words);
            n.put("lixReadabilityScore", lix);
            n.put("lixGradeLevel", Math.max(1, Math.min(18, (lix - 15) / 5.0)));
            return n;
        }
    }

    static ObjectNode result(long id, String title, long now, List<String> paragraphs, int longCutoff,
                             int veryLongCutoff, JsonNode whiteLists, JsonNode watchwordLists, boolean textScan) {
        Map<String, String> whitelist = new LinkedHashMap<>();
        for (JsonNode list : whiteLists) {
            for (JsonNode term : list.path("terms")) {
                whitelist.put(term.asText().toLowerCase(Locale.ROOT), list.path("name").asText());
            }
        }
        List<JsonNode> entries = new ArrayList<>();
        for (JsonNode list : watchwordLists) {
            JsonNode listEntries = list.path("entries");
            JsonNode all = listEntries.isArray() ? listEntries : listEntries.path("entries");
            for (JsonNode entry : all) {
                ObjectNode copy = entry.deepCopy();
                if (!copy.hasNonNull("listId")) {
                    copy.put("listId", list.path("id").asText());
                }
                if (!copy.hasNonNull("listName")) {
                    copy.put("listName", list.path("name").asText());
                }
                entries.add(copy);
            }
        }

        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", id).put("title", textScan ? "Text scan" : title)
                .put("created", now).put("started", now).put("completed", System.currentTimeMillis())
                .put("languageDetected", "en");
        ArrayNode paragraphNodes = result.putArray("paragraphs");
        Totals document = new Totals();
        Totals withoutWhitelist = new Totals();
        Map<String, Integer> wordsFound = new LinkedHashMap<>();
        Map<String, Map<String, Integer>> wordsFoundByList = new LinkedHashMap<>();
        Map<String, ObjectNode> watchwordEntries = new LinkedHashMap<>();
        int watchwordTotal = 0;
        int counter = 0;
        for (int index = 0; index < paragraphs.size(); index++) {
            String text = paragraphs.get(index);
            ReadabilityEngine.Analysis analysis = ReadabilityEngine.analyse(text);
            Totals paragraph = new Totals();
            for (ReadabilityEngine.Sentence s : analysis.sentences()) {
                paragraph.add(s, longCutoff, veryLongCutoff);
                document.add(s, longCutoff, veryLongCutoff);
                withoutWhitelist.add(s, longCutoff, veryLongCutoff);
            }
            boolean readable = !analysis.sentences().isEmpty();
            ObjectNode p = paragraphNodes.addObject();
            p.put("id", id * 10_000 + index).put("text", text).put("isReadable", readable)
                    .put("paragraphIndex", index).put("paragraphCounter", readable ? ++counter : counter);
            p.set("stats", paragraph.toJson());
            ArrayNode longWords = p.putArray("longWords");
            for (ReadabilityEngine.Span w : analysis.words()) {
                String lower = w.text().toLowerCase(Locale.ROOT);
                if (whitelist.containsKey(lower)) {
                    wordsFound.merge(lower, 1, Integer::sum);
                    wordsFoundByList.computeIfAbsent(whitelist.get(lower), k -> new LinkedHashMap<>()).merge(lower, 1, Integer::sum);
                } else if (ReadabilityEngine.syllables(w.text()) > 3) {
                    // English text (the only language detected here): long words have more than three syllables.
                    longWords.addObject().put("start", w.start()).put("end", w.end()).put("text", w.text());
                }
            }
            ArrayNode longSentences = p.putArray("longSentences");
            ArrayNode veryLongSentences = p.putArray("veryLongSentences");
            for (ReadabilityEngine.Sentence s : analysis.sentences()) {
                ArrayNode target = s.wordCount() >= veryLongCutoff ? veryLongSentences
                        : s.wordCount() >= longCutoff ? longSentences : null;
                if (target != null) {
                    target.addObject().put("start", s.start()).put("end", s.end()).put("wordCount", s.wordCount());
                }
            }
            ArrayNode passives = p.putArray("passives");
            analysis.passives().forEach(x -> passives.addObject().put("start", x.start()).put("end", x.end())
                    .put("verb", x.verb()).put("passivePiece", x.text()));
            ArrayNode adverbs = p.putArray("adverbs");
            analysis.adverbs().forEach(x -> adverbs.addObject().put("start", x.start()).put("end", x.end()).put("text", x.text()));
            ArrayNode hidden = p.putArray("hiddenVerbs");
            analysis.hiddenVerbs().forEach(x -> hidden.addObject().put("start", x.start()).put("end", x.end())
                    .put("noun", x.noun()).put("text", x.text()));
            ArrayNode watchwords = p.putArray("watchwords");
            for (JsonNode entry : entries) {
                String pattern = entry.path("pattern").asText();
                if (pattern.isBlank()) {
                    continue;
                }
                int flags = entry.path("caseSensitive").asBoolean(false) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
                Matcher m = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(pattern) + "(?![\\p{L}\\p{N}])", flags).matcher(text);
                while (m.find()) {
                    watchwordTotal++;
                    ObjectNode hit = watchwords.addObject().put("start", m.start()).put("end", m.end())
                            .put("pattern", pattern).put("description", entry.path("description").asText(null))
                            .put("hint", entry.path("description").asText(null)).put("text", m.group())
                            .put("ignored", false).put("occurrences", 1)
                            .put("listId", entry.path("listId").asText(null)).put("listName", entry.path("listName").asText(null));
                    hit.set("changeTo", entry.path("changeTo").isArray() ? entry.path("changeTo") : MAPPER.createArrayNode());
                    hit.set("group", entry.path("group").isArray() ? entry.path("group") : MAPPER.createArrayNode());
                    ObjectNode summary = watchwordEntries.computeIfAbsent(pattern.toLowerCase(Locale.ROOT), k -> {
                        ObjectNode e = entry.deepCopy();
                        e.put("occurrences", 0);
                        return e;
                    });
                    summary.put("occurrences", summary.path("occurrences").asInt() + 1);
                }
            }
        }
        result.set("stats", document.toJson());
        ObjectNode settings = result.putObject("scanSettings");
        settings.put("longSentenceWordCount", longCutoff).put("veryLongSentenceWordCount", veryLongCutoff);
        ArrayNode whitelistWords = settings.putArray("readabilityWhiteList");
        whitelist.keySet().forEach(whitelistWords::add);
        settings.set("readabilityWhiteLists", whiteLists);
        settings.set("watchwordLists", watchwordLists);
        ObjectNode whiteListResults = result.putObject("whiteListResults");
        whiteListResults.put("totalOccurrences", wordsFound.values().stream().mapToInt(Integer::intValue).sum());
        ObjectNode found = whiteListResults.putObject("wordsFound");
        wordsFound.forEach(found::put);
        whiteListResults.set("statsWithoutWhiteList", withoutWhitelist.toJson());
        ObjectNode byList = whiteListResults.putObject("wordsFoundByList");
        wordsFoundByList.forEach((list, words) -> {
            ObjectNode listNode = byList.putObject(list);
            words.forEach(listNode::put);
        });
        ObjectNode watchwordResults = result.putObject("watchwordResults");
        watchwordResults.put("totalOccurrences", watchwordTotal);
        ArrayNode dictionaryEntries = watchwordResults.putArray("dictionaryEntries");
        watchwordEntries.values().forEach(dictionaryEntries::add);
        return result;
    }
}
