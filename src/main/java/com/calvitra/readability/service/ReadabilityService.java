/*
 * Turns a paragraph's stored analysis JSON into readability issues, and sets IssueMask flags from
 * an analysed paragraph. getIssues parses the JSON and runs the passive, hidden-verb and sentence
 * lists through addIssues. It then scans the raw text for long words. The static methods set mask
 * bits and never clear them. addLongWords later reads those bits to decide whether to scan at all.
 * DocumentService is used only to re-analyse a folder.
 */
package com.calvitra.readability.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.calvitra.analysisschema.entity.Analysis;
import com.calvitra.analysisschema.entity.Paragraph;
import com.calvitra.analysisschema.entity.Sentence;
import com.calvitra.document.service.DocumentService;
import com.calvitra.dto.ReadabilityIssue;
import com.calvitra.dto.ReadabilityIssueHit;
import com.calvitra.entity.EnglishSyllableCounter;
import com.calvitra.entity.SentenceInfo;
import com.calvitra.enums.IssueType;
import com.calvitra.plainlanguage.PlainLanguageStats;
import com.calvitra.readability.dto.IssueMask;
import com.calvitra.settings.dto.ReadabilityThresholdSettings;
import com.calvitra.terms.LegendHint;
import com.calvitra.terms.SentenceSuggestion;
import com.calvitra.utils.CommonUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class ReadabilityService {	

	private final DocumentService documentService;
	
	public ReadabilityService(@Lazy DocumentService documentService) {
		this.documentService = documentService;
	}
	
	public void recheckReadability(int folderId) throws SQLException {
		documentService.reanalyseFolder(folderId);
	}
	
	/**
	 * Builds at most one ReadabilityIssue per metric, with one hit per included element. If the
	 * list is null, or every element is filtered out, nothing is added.
	 */
	private void addIssues(Locale locale, List<ReadabilityIssue> issues, List<Map<String, Object>> elements,
	        PlainLanguageStats.Metric metric, ReadabilityThresholdSettings thresholdSettings) {
		if (elements == null) {
			return;
		}

		SentenceSuggestion s = new SentenceSuggestion(locale);
		List<ReadabilityIssueHit> hits = new ArrayList<>();
		for (Map<String, Object> e : elements) {
			LegendHint lh = new LegendHint();
			lh.hintType = metric.getMetricName();

			boolean include = true;
			switch (metric) {
				case PASSIVE:
					lh.verb = (String) e.get("verb");
					break;
				case HIDDEN_VERB:
					lh.noun = (String) e.get("noun");
					break;
				// The two sentence cases use disjoint bands. With a long cutoff of 20 and a
				// very-long cutoff of 30, length 25 is only LONG, length 35 is only VERY_LONG, and
				// length 15 is neither.
				case VERY_LONG_SENTENCE: {
					// Jackson stores JSON numbers that fit in an int as Integer. A missing key or
					// a larger value fails this cast.
					int length = (int) e.get("length");
					if (length < thresholdSettings.getVeryLongSentenceCutoff()) {
						include = false;
					}
					lh.wordCount = length;
					break;
				}
				case LONG_SENTENCE: {
					int length = (int) e.get("length");
					if (length < thresholdSettings.getLongSentenceCutoff()
							|| length >= thresholdSettings.getVeryLongSentenceCutoff()) {
						include = false;
					}
					lh.wordCount = length;
					break;
				}
				// Passive and hidden-verb elements are never filtered out, and neither are any
				// other metrics.
				default:
					break;
			}

			if (!include) {
				continue;
			}

			// s collects every included hint, so the issue-level title and description cover all
			// hits. hitSuggestion holds just this one hint.
			s.addIssue(lh);
			SentenceSuggestion hitSuggestion = new SentenceSuggestion(locale);
			hitSuggestion.addIssue(lh);
			hits.add(ReadabilityIssueHit.builder()
					.start((int) e.get("start"))
					.end((int) e.get("end"))
					.title(hitSuggestion.getIssueTitle(metric.getMetricName()))
					.description(hitSuggestion.getIssues(metric.getMetricName()))
					.build());
		}
		
		if (!hits.isEmpty()) {
			issues.add(ReadabilityIssue.builder()
					.issueType(metric.getMetricName())
					.title(s.getIssueTitle(metric.getMetricName()))
					.description(s.getIssues(metric.getMetricName()))
					.hits(hits)
					.build());
		}
	}
	
	
	/**
	 * Unlike addIssues, this always adds a LONG_WORDS issue when the mask bit is set, even with no
	 * hits.
	 */
	private void addLongWords(Locale locale, String languageCode, List<String> whitelist, IssueMask issueMask, List<ReadabilityIssue> issues, String text) {		
		int longWordThreshold;
		// "UNKNOWN" and "EN" count syllables, flagging words with more than 3. Other languages
		// count characters, so "readability" (11) is flagged and "simple" (6) is not.
		if (languageCode.equalsIgnoreCase("UNKNOWN") || languageCode.equalsIgnoreCase("EN")) {
			longWordThreshold=3;  //syllable level
			if (!issueMask.has(IssueType.LONG_WORD_ISSUE)) {
				return;
			}				
		} else {
			longWordThreshold=6;  //char level
			if (!issueMask.has(IssueType.LONG_WORD_LIX_ISSUE)) {
				return;
			}
		}
		
		ResourceBundle i18n = ResourceBundle.getBundle("com.calvitra.i18n.readability", locale);
		// Only "EN" uses the flesch message. "UNKNOWN" is checked by syllables but gets the lix
		// text.
		String longWordsMessage = i18n.getString(languageCode.equalsIgnoreCase("EN") ? "flesch-long-words" : "lix-long-words");
		
		List<ReadabilityIssueHit> hits = new ArrayList<>();
		String words[] = SentenceInfo.getWords(text);
		Set<String> seenWords = new HashSet<>();
		for (String w : words) {
			if (w.trim().isEmpty() || !seenWords.add(w)) {
				continue;
			}
			// Words are lowercased before lookup, so the whitelist must hold lowercase entries,
			// such as those from getWhitelistAsWordList.
			if (whitelist != null && whitelist.contains(w.toLowerCase())) {
				continue;
			}
			// The threshold value doubles as the mode flag. Changing either number without
			// updating this test disables the check.
			if ((longWordThreshold==3 && EnglishSyllableCounter.countSyllables(w) > longWordThreshold) ||
					(longWordThreshold==6 && w.length() > longWordThreshold)) {
				int start = 0;
				// Every substring occurrence is marked, including inside longer words. For
				// "reading" at index 10, end is 16, the hit spans [10,17), and the next search
				// starts at 16.
				while((start = text.indexOf(w, start))!= -1){
				    int end = start + w.length()-1 ;
						hits.add(ReadabilityIssueHit.builder()
								.start(start)
								.end(end+1)
							.description(longWordsMessage)
							.build());
				    start=end;
				}
			}
		}
		
		
		issues.add(ReadabilityIssue.builder()
				.issueType(PlainLanguageStats.Metric.LONG_WORDS.getMetricName())				
				.hits(hits)
				.build());
	}

	/**
	 * If paragraphStats is null or has no "analysis" key, the result is empty. Malformed JSON
	 * throws JsonProcessingException.
	 */
	public List<ReadabilityIssue> getIssues(String languageCode, Locale locale, ReadabilityThresholdSettings thresholdSettings, List<String> whiteList, String paragraphStats, IssueMask issueMask) throws JsonProcessingException {
		List<ReadabilityIssue> issues = new ArrayList<>();
		if (paragraphStats != null) {
			ObjectMapper om = new ObjectMapper().registerModule(new JavaTimeModule());
			Map<String, Object> stats = om.readValue(paragraphStats, HashMap.class);
			@SuppressWarnings("unchecked")
			Map<String, Object> analysis = (Map<String, Object>) stats.get("analysis");
			if (analysis != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> passives = (List<Map<String, Object>>) analysis.get("passive");
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> hiddenVerbs = (List<Map<String, Object>>) analysis.get("hiddenVerb");
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> sentences = (List<Map<String, Object>>) analysis.get("sentence");

				addIssues(locale, issues, passives, PlainLanguageStats.Metric.PASSIVE, thresholdSettings);
				addIssues(locale, issues, hiddenVerbs, PlainLanguageStats.Metric.HIDDEN_VERB, thresholdSettings);
				// The same sentence list is passed twice. Each sentence lands in at most one of
				// the two length bands.
				addIssues(locale, issues, sentences, PlainLanguageStats.Metric.VERY_LONG_SENTENCE, thresholdSettings);
				addIssues(locale, issues, sentences, PlainLanguageStats.Metric.LONG_SENTENCE, thresholdSettings);

				addLongWords(locale, languageCode, whiteList, issueMask, issues, (String) stats.get("text"));
			}
		}
		
		return issues;
	}
	
	/**
	 * Returns the sentence lengths in analysis order, setting the passive and hidden-verb bits as
	 * it goes.
	 */
	public static List<Integer> getSentenceCountsAndUpdateIssueMask(Analysis analysis, IssueMask issueMask) {
		List<Integer> sentenceCountList = new ArrayList<>();		
		for (Sentence s : analysis.getSentence()) {
			if (s.isPassive()) {
				issueMask.set(IssueType.PASSIVE_ISSUE);
			}
			if (s.isHiddenVerb()) {
				issueMask.set(IssueType.HIDDEN_VERB_ISSUE);
			}
			sentenceCountList.add(s.getLength());
		}
		return sentenceCountList;
	}
	
	public static void analyseParagraphIssueMask(List<String> whitelist, Paragraph p, int readabilityThreshold, IssueMask issueMask) {
		String words[] = SentenceInfo.getWords(p.getText());
		// "NA" is passed only to select the character-length check, not a real language.
		if (CommonUtils.hasLongWords("NA", whitelist, words)) { //check versus LIX threshold
			issueMask.set(IssueType.LONG_WORD_LIX_ISSUE);
		}
		if (CommonUtils.hasLongWords("EN", whitelist, words)) { //check versus Flesch threshold
			issueMask.set(IssueType.LONG_WORD_ISSUE);
		}
		// Only 7 or more words set the flag.
		if (words.length > 6) { //minimum number of words before an issue is flagged
			issueMask.set(IssueType.ADEQUATE_WORD_COUNT);
		}
		
		int readability = p.getAnalysis().getSentenceStatistics().getFleschReadingLevel();
		// With a threshold of 50, a score of 45 sets the flag and 60 does not. Scores of -1 or
		// below never set it.
		if (readability <= readabilityThreshold && readability > -1) {
			issueMask.set(IssueType.BAD_READABILITY_SCORE_ISSUE);
		}
	}

}
