/*
 * Finds acronyms in a document's paragraphs, pairs each with a nearby long form when one fits, and
 * builds report views over the results. All three entry points turn their input into ParagraphInfo
 * lists and feed runExtraction. That method splits each paragraph into sentences, scans bracketed
 * acronyms first and bare ones second, and records every accepted occurrence through addAcronym.
 * After the last paragraph it links early uses to later definitions, flags acronyms defined more
 * than once, and groups spellings that differ only in case. The acronyms list, the defined-name
 * set and the ignored set are instance state that later extractions add to, so the report getters
 * read whatever all extractions so far have built.
 */
package com.calvitra.acronym;

import com.calvitra.acronym.entity.Acronym;
import com.calvitra.acronym.entity.Definition;
import com.calvitra.common.ContextManagerService;
import com.calvitra.db.DocumentAnalysisLoader;
import com.calvitra.document.repository.DocumentRepository;
import com.calvitra.nextgen.dto.NextgenDocument;
import com.calvitra.report.DocHeadingMap;
import com.calvitra.report.TermListManager;
import com.calvitra.settings.dto.AcronymIgnore;
import com.calvitra.settings.dto.AcronymIgnoreList;
import com.calvitra.settings.repository.AcronymIgnoreListRepository;
import com.calvitra.terms.ParagraphInfo;
import com.calvitra.terms.TermInstanceHelper;
import com.calvitra.utils.FileTypeUtils;
import com.calvitra.utils.RegexUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.NodeList;

/**
 * Prototype scope gives each injection point its own instance, and with it its own acronyms,
 * definedAcronymNames and ignoredAcronyms state.
 */
@Component
@Scope("prototype")
public class AcronymExtractor {
    /**
     * Splits on any run of characters that are not ASCII letters or digits, so "R&D/IT-1" becomes
     * R, D, IT, 1. It is used both for context words and for the parts of a multi-part acronym.
     */
    public static final String PRECEDING_TEXT_REGEX = "[^a-zA-Z0-9]+";
    /**
     * Greedy stem ending in a letter, then a hyphen and digits up to the end. "XDCR-1" gives stem
     * "XDCR", while "AB-1-2" does not match, because no stem ending in a letter is followed by a
     * single hyphen-and-digits tail.
     */
    private static final Pattern NUMERIC_SUFFIX = Pattern.compile("(.*[A-Za-z])-\\d+");
    // A stem left after stripping a numeric suffix needs at least this many
    // letters before a definition is searched for it.
    private static final int MIN_LETTERS_WITHOUT_SUFFIX = 3;
    /**
     * Compared with the length of the whole matched text, separators included, so "DAQ/DIS" (7) is
     * kept undefined but "ABCD-123" (8) is kept only if it is already defined.
     */
    private static final int MAX_UNDEFINED_ACRONYM_CHARS = 7;
    // stored as definition span start/end when an acronym has no definition
    private static final int NO_SPAN = -1;

    private final DocumentRepository documentRepository;
    private final AcronymIgnoreListRepository acronymIgnoreListRepository;
    private final ContextManagerService contextManagerService;
    /**
     * Every accepted occurrence, defined or not, in the order found. Within a sentence, bracketed
     * ones come before bare ones, so this is not strict document order, and nothing in this class
     * clears it.
     */
    public List<Acronym> acronyms = new ArrayList<>();
    /**
     * Replaced as a whole by groupInconsistentForms at the end of each extraction, and empty
     * before the first one.
     */
    private List<InconsistentAcronymGroup> inconsistentGroups = List.of();
    // derived lookup set over `acronyms`, maintained by addAcronym(); do not
    // add to `acronyms` from outside this class or it will go stale.
    private final Set<String> definedAcronymNames = new HashSet<>();
    // acronyms swallowed by an AcronymIgnore rule during extraction; the set
    // is never cleared, so it accumulates across extractions on this instance.
    private final Set<String> ignoredAcronyms = new LinkedHashSet<>();
    // paragraphs of the most recent NextGen load
    private List<ParagraphInfo> nextgenParagraphs = List.of();

    /**
     * Lower-case words. An acronym right after one of them, as in "see Table AB", is rejected by
     * isAcronymValid unless the acronym sits directly between "(" and ")".
     */
    List<String> precedingWordExclude = Arrays.asList(
            "appendix", "table", "section", "figure", "item", "ref",
            "reference", "amendment", "contract", "part", "number"
    );
    /**
     * Captures the final run of non-space characters and allows one trailing whitespace character,
     * so "see the Table " yields "Table".
     */
    Pattern theLastWord = Pattern.compile("(\\S+)\\s?$");
    /**
     * Splits on the whitespace after ".", "?", "!" or ";" (or one of ".!?" followed by a quote)
     * when the next character is an uppercase letter or an opening quote, but not after the listed
     * abbreviations or dot runs. "Call the FCC. The rule" splits; "see e.g. The rule" does not.
     * The whitespace is consumed, which is why runExtraction recovers sentence offsets with
     * indexOf.
     */
    Pattern sentenceSplit = Pattern.compile(
            "(?<=[.?!;]|[.!?]['\"”])(?<!i\\.e\\.|e\\.g\\.|U\\.S\\.|Mr\\.|Mrs\\.|Ms\\.|Jr\\.|Dr\\.|Ir\\.|Prof\\.|\\.\\.|\\.\\.\\.|Sr\\.|T\\.V\\.A\\.)\\s+(?=\\p{Lu}|[“\"])"
    );
    /**
     * Matches a run of three or more letters followed by one or more dot-separated segments and an
     * optional path without spaces. Together with emailPattern, it builds the ranges in which
     * acronym matches are ignored.
     */
    Pattern urlPattern = Pattern.compile("(http://)?[a-zA-Z|]{3,50}(\\.[a-zA-Z0-9|]{2,50}){1,50}(/[^ ]*)?\\b");
    /**
     * A non-space run, then "@", then a domain of word characters with exactly one dot.
     */
    Pattern emailPattern = Pattern.compile("[^ ]+@\\w{2,50}\\.\\w{2,50}");

    @Autowired
    public AcronymExtractor(DocumentRepository documentRepository,
                            AcronymIgnoreListRepository acronymIgnoreListRepository,
                            ContextManagerService contextManagerService) {
        this.documentRepository = documentRepository;
        this.acronymIgnoreListRepository = acronymIgnoreListRepository;
        this.contextManagerService = contextManagerService;
    }

    /**
     * Finds the defined word/s to acronym
     *
     * Strict matching is tried first on the text preceding the acronym, then on the trailing text.
     * If the acronym is not yet defined, a looser fallback match is tried on the preceding and then
     * the trailing text. If nothing is found and the acronym ends in a numeric suffix ("XDCR-1"),
     * the search is repeated for the stem.
     *
     * @param paragraphInfo Paragraph Information
     * @param paragraphIndex offset of the paragraph within the document
     * @param pStart offset of the sentence within the paragraph
     * @param m Matcher
     * @param s String
     * @param insideBrackets If inside brackets
     * @return Acronym definition, null if no definition found.
     */
    Definition findAcronymDefinition(ParagraphInfo paragraphInfo,
                                     int paragraphIndex,
                                     int pStart,
                                     Matcher m,
                                     String s,
                                     boolean insideBrackets) {
        String acronym = m.group(1); // match without optional pluralized suffixes
        // The matched text is tried first; only a miss reaches the numeric-suffix retry below.
        Definition definition = findDefinitionFor(acronym, paragraphInfo, paragraphIndex, pStart, m, s, insideBrackets);
        if (definition != null) {
            return definition;
        }
        // The stem is searched with the same matcher and sentence, so the word windows are sized
        // by the stem: "XDCR-1" is looked up with four-word windows rather than six. The
        // already-defined test inside findDefinitionFor still reads the matched text, not the
        // stem.
        Optional<String> acronymWithoutSuffix = withoutNumericSuffix(acronym);
        return acronymWithoutSuffix
                .map(stem -> findDefinitionFor(stem, paragraphInfo, paragraphIndex, pStart, m, s, insideBrackets))
                .orElse(null);
    }

    // "XDCR-1" falls back to "XDCR": the stripped stem must keep at least
    // MIN_LETTERS_WITHOUT_SUFFIX letters.
    private static Optional<String> withoutNumericSuffix(String acronym) {
        Matcher suffix = NUMERIC_SUFFIX.matcher(acronym);
        if (!suffix.matches()) {
            return Optional.empty();
        }
        String stem = suffix.group(1);
        // Only letters count. "A1B-2" gives stem "A1B" with two letters, so it gets no retry.
        long letterCount = stem.chars().filter(Character::isLetter).count();
        return letterCount >= MIN_LETTERS_WITHOUT_SUFFIX ? Optional.of(stem) : Optional.empty();
    }

    private Definition findDefinitionFor(String acronym,
                                         ParagraphInfo paragraphInfo,
                                         int paragraphIndex,
                                         int pStart,
                                         Matcher m,
                                         String s,
                                         boolean insideBrackets) {
        // Try to find the definition for the given acronym
        Definition definition = null;
        // Reads the matched text rather than the acronym parameter. Once an occurrence with this
        // exact spelling carries a definition, only the strict checks below run.
        boolean alreadyDefined = isDefined(m.group(1));
        // Try finding words preceding the acronym
        String precedingText = s.substring(0, m.start());
        // A leading delimiter yields an empty first word
        String[] words = precedingText.trim().split(PRECEDING_TEXT_REGEX,-1);
        // For a bracket match m.start() is the "(" itself, so the preceding text stops before the
        // bracket. For a bare match it stops just before the acronym.
        if (words.length > 0) {
            // Three windows, all ending at the last preceding word, are tried: as many words as
            // the acronym has characters, then one fewer, then one more. In "Federal
            // Communications Commission (FCC)" the first window is exactly those three words, and
            // their initials give "FCC".
            definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                    words.length - acronym.length(), words.length - 1, paragraphIndex, pStart, 0);
            if (!checkAcronymDefinition(acronym, definition.getWords(), insideBrackets)) {
                definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                        words.length - acronym.length()+1, words.length - 1, paragraphIndex, pStart, 0);
                if (!checkAcronymDefinition(acronym, definition.getWords(), insideBrackets)) {
                    definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                            words.length - acronym.length()-1, words.length - 1, paragraphIndex, pStart, 0);
                    if (!checkAcronymDefinition(acronym, definition.getWords(), insideBrackets)) {
                        definition = null;
                    }
                }
            }
        }

        if (definition == null) {
            // Try finding words trailing the acronym
            String succeedingText = s.substring(m.end());
            // Trailing text after the acronym. When it starts with a delimiter such as ")" or ",",
            // the split yields a leading empty word, which removeElement drops; it removes only
            // the first empty string.
            words = succeedingText.trim().split(PRECEDING_TEXT_REGEX,-1);
            words = ArrayUtils.removeElement(words, "");
            if (words.length > 0) {
                // Trailing windows all start at the first word and are sized to the acronym
                // length, then one fewer, one more and two more. The last argument is m.end(), the
                // sentence offset where this text begins, whereas preceding windows pass 0.
                definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                        0, acronym.length() - 1, paragraphIndex, pStart, m.end());
                if (!checkAcronymDefinition(acronym, definition.getWords(), insideBrackets)) {
                    definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                            0, acronym.length() - 2, paragraphIndex, pStart, m.end());
                    if (!checkAcronymDefinition(acronym, definition.getWords(), insideBrackets)) {
                        definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                                0, acronym.length(), paragraphIndex, pStart, m.end());
                        if (!checkAcronymDefinition(acronym, definition.getWords(), insideBrackets)) {
                            definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                                    0, acronym.length() + 1, paragraphIndex, pStart, m.end());
                            if (!checkAcronymDefinition(acronym, definition.getWords(), insideBrackets)) {
                                definition = null;
                            }
                        }
                    }
                }
            }
        }

        // The loose pass runs only for a spelling with no recorded definition yet.
        // checkAcronymDefinitionFallback accepts acronym letters found in order anywhere in the
        // window, so more window sizes are tried.
        if (!alreadyDefined) {
            // If no trusted definitions could be found, let's try finding un-trusted matches
            if (definition == null) {
                // Try finding words preceding the acronym
                // A leading delimiter yields an empty first word
                words = precedingText.trim().split(PRECEDING_TEXT_REGEX,-1);
                if (words.length > 0) {
                    // Preceding windows again end at the last word. They are sized one fewer than
                    // the acronym, then equal, then one, two and three more.
                    definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                            words.length - acronym.length()+1, words.length - 1, paragraphIndex, pStart, 0);

                    if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                        definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                                words.length - acronym.length(), words.length - 1, paragraphIndex, pStart, 0);

                        if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                            definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                                    words.length - acronym.length()-1, words.length - 1, paragraphIndex, pStart, 0);

                            if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                                definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                                        words.length - acronym.length()-2, words.length - 1, paragraphIndex, pStart, 0);

                                if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                                    definition = new Definition(paragraphInfo.getParagraphIndex(), precedingText, words,
                                            words.length - acronym.length()-3, words.length - 1, paragraphIndex, pStart, 0);

                                    if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                                        definition = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (definition == null) {
                // Try finding words trailing the acronym
                String succeedingText = s.substring(m.end());
                words = succeedingText.trim().split(PRECEDING_TEXT_REGEX,-1);
                words = ArrayUtils.removeElement(words, "");
                if (words.length > 0) {
                    // Trailing windows start at the first word and are sized one fewer than the
                    // acronym, then equal, one more and two more.
                    definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                            0, acronym.length() - 2, paragraphIndex, pStart, m.end());

                    if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                        definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                                0, acronym.length()-1, paragraphIndex, pStart, m.end());

                        if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                            definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                                    0, acronym.length(), paragraphIndex, pStart, m.end());

                            if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                                definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                                        0, acronym.length()+1, paragraphIndex, pStart, m.end());

                                if (!checkAcronymDefinitionFallback(acronym, definition.getWords(), insideBrackets)) {
                                    definition = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The first passing window wins, in the order strict-preceding, strict-trailing,
        // loose-preceding, loose-trailing. Null means none passed.
        return definition;
    }

    // Strict check: the acronym must equal the initials of the definition
    // words (with or without "and"/"of") or its uppercase letters and digits.
    private boolean checkAcronymDefinition(String acronym, String[] definition, boolean isInsideBrackets) {
        // A window that contains every part of a multi-part acronym, in order, is the acronym
        // repeated rather than a long form.
        if (definition == null || repeatsAcronym(definition, acronym)) {
            return false;
        }

        // Non-alphanumerics are dropped before comparing, so "R&D" is compared as "RD" and
        // "Research and Development" can match it.
        acronym = acronym.replaceAll("[^a-zA-Z0-9]","");
        // Extract possible acronym from definition
        StringBuilder extractedAcronym = new StringBuilder();

        // A definition may not start with "of" or "and"
        if (definition[0].equalsIgnoreCase("of") || definition[0].equalsIgnoreCase("and")) {
            return false;
        }

        for (String w : definition) {
            if (!w.isEmpty() && !w.equalsIgnoreCase("and") && !w.equalsIgnoreCase("of")) {
                extractedAcronym.append(w.charAt(0));
            }
            // A window word equal to the stripped acronym means the acronym itself is inside the
            // window, so the window is rejected.
            if (w.equalsIgnoreCase(acronym)) {
                return false;
            }
        }

        // Try to match with the acronym
        boolean isMatch = acronym.equalsIgnoreCase(extractedAcronym.toString());

        // If definition does not match the acronym, include the initials of "and"/"of" as well
        if (!isMatch) {
            // The second pass keeps the initials of "and" and "of". "Department of Defense" gives
            // "DD" on the first pass but "DoD" here, which matches "DoD" ignoring case.
            extractedAcronym.setLength(0);
            for (String w : definition) {
                if (!w.isEmpty()) {
                    extractedAcronym.append(w.charAt(0));
                }
            }
        }

        // Try to match with the acronym
        isMatch = acronym.equalsIgnoreCase(extractedAcronym.toString());

        // If definition still doesn't match the acronym, try finding matches from uppercase letters
        if (!isMatch) {
            // Check every letter in the definition
            extractedAcronym.setLength(0);
            // The third pass takes every uppercase letter and digit of the joined window, which
            // covers compound words: for "GB", the word "GigaByte" yields "GB" although its
            // initial is only "G".
            for (char c : StringUtils.join(definition, ' ').toCharArray()) {
                if (Character.isUpperCase(c) || Character.isDigit(c)) {
                    extractedAcronym.append(c);
                }
            }
            isMatch = acronym.equalsIgnoreCase(extractedAcronym.toString());
        }

        // Tests the string from whichever pass ran last. Initials keep their case, so "federal
        // communications commission" yields "fcc"; this matches, but is accepted only for a
        // bracketed acronym.
        boolean isAtLeastOneUppercase = extractedAcronym.toString().matches(".*?[A-Z].*");

        // A match counts only inside brackets or with at least one uppercase letter
        return isMatch && (isInsideBrackets || isAtLeastOneUppercase);
    }

    private boolean checkAcronymDefinitionFallback(String acronym, String[] definition, boolean isInsideBrackets) {
        if (definition == null || repeatsAcronym(definition, acronym)) {
            return false;
        }
        // Boolean to check if any match is found between current acronym and definition
        boolean isMatch = true;
        // Stripped and lower-cased. Letters are searched in a lower-cased copy of the window,
        // while uppercase is read from the original text at the same index.
        acronym = acronym.replaceAll("[^a-zA-Z0-9]","").toLowerCase();

        for (String w : definition) {
            if (w.equalsIgnoreCase(acronym)) {
                return false;
            }
        }

        String definitionStr = StringUtils.join(definition, ' ');
        String definitionLower = definitionStr.toLowerCase();
        boolean isAtLeastOneUppercase = false;

        // Every letter of the acronym must occur in the definition, in order
        int defIndex = 0;
        for (int i = 0; i < acronym.length(); i++) {
            // Each search resumes just after the previous hit, so a doubled letter must land on
            // two different characters. For "FCC" against "Federal Communications", F is at 0 and
            // the C's are at 8 and 15. Any letter found at an uppercase character satisfies the
            // uppercase requirement.
            defIndex = definitionLower.indexOf(acronym.charAt(i), i == 0 ? 0 : defIndex + 1);
            // First letter must be found at the start of the definition
            if (i == 0 && defIndex > 0 && definitionLower.charAt(defIndex) != ' ') {
                isMatch = false;
                break;
            } else if (defIndex == -1) {
                isMatch = false;
                break;
            }
            // At least one match against an uppercase
            isAtLeastOneUppercase = isAtLeastOneUppercase || Character.isUpperCase(definitionStr.charAt(defIndex));
        }

        // A match counts only inside brackets or with at least one uppercase letter
        return isMatch && (isInsideBrackets || isAtLeastOneUppercase);
    }

    // An undefined acronym is reported only if it has at most
    // MAX_UNDEFINED_ACRONYM_CHARS characters or a definition exists elsewhere
    // in the document.
    private boolean countsWithoutDefinition(String acronym) {
        // isDefined compares exact spelling against definitions recorded so far, including those
        // of earlier extractions on this instance; "DoD" being defined does not count for "DOD".
        return acronym.length() <= MAX_UNDEFINED_ACRONYM_CHARS || isDefined(acronym);
    }

    private boolean isDefined(String acronym) {
        return definedAcronymNames.contains(acronym);
    }

    /**
     * Within this class, every occurrence enters acronyms through here. Only defined occurrences
     * add their spelling to definedAcronymNames, which is what later makes findDefinitionFor skip
     * the loose search and runExtraction skip the definition search.
     */
    private void addAcronym(Acronym acronym) {
        acronyms.add(acronym);
        if (acronym.getDefinition() != null) {
            definedAcronymNames.add(acronym.getAcronym());
        }
    }

    // True when a multi-part acronym ("DAQ/DIS") appears part by part, in
    // order and ignoring case, among the definition words.
    private static boolean repeatsAcronym(String[] definition, String acronym) {
        // Single-part acronyms always give false. "DAQ/DIS" has parts [daq, dis], and a window
        // [the, DAQ, DIS, system] contains them in order, so it counts as a repeat.
        List<String> acronymParts = lowercaseNonEmpty(acronym.split(PRECEDING_TEXT_REGEX));
        return acronymParts.size() > 1
                && Collections.indexOfSubList(lowercaseNonEmpty(definition), acronymParts) >= 0;
    }

    private static List<String> lowercaseNonEmpty(String[] words) {
        return Arrays.stream(words)
                .filter(w -> !w.isEmpty())
                .map(String::toLowerCase)
                .toList();
    }

    /**
     * Resolves the workspace from the current context, loads the document name and stored
     * analysis, and derives the type from the name. It then reads paragraphs, headings and symbols
     * and hands them, with the workspace ignore rules, to the shared extraction.
     */
    public List<Acronym> extractAcronyms(int folderId, int docId, TermListManager tlm) throws Exception {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        String docRef = documentRepository.getDocumentName(workspaceId, docId);
        FileTypeUtils.DocType docType = FileTypeUtils.getDocType(docRef);

        DocumentAnalysisLoader.File documentDOM = DocumentAnalysisLoader.getFile(documentRepository.getDocumentAnalysisString(workspaceId, folderId, docId));

        List<ParagraphInfo> paragraphs = tlm.getDocumentParagraphs(docType, documentDOM, folderId, docRef);
        TermInstanceHelper helper = TermListManager.createTermInstanceHelper(docRef);
        DocHeadingMap headingMap = helper.getDocumentHeadings(folderId, docRef, new DocHeadingMap());
        NodeList headings = headingMap.getHeadingList().getChildNodes();
        Map<String, String> symbols = helper.getMapOfSymbols(folderId, docRef);

        // Ignore rules here come from the workspace, whereas the NextGen entry point takes them
        // from its caller.
        AcronymIgnoreList workspaceIgnores = acronymIgnoreListRepository.getAcronymIgnoreList(workspaceId);

        return extractAcronymsFromParagraphs(workspaceIgnores.getIgnoreList(), paragraphs, helper, docType, headings, symbols);
    }

    private boolean isAcronymWithin(List<AbstractMap.SimpleEntry<Integer, Integer>> items, Matcher acronymMatch) {
        // True when some excluded span fully contains group 1; a span that only overlaps the
        // acronym does not exclude it. For bracket matches this tests the letters, not the
        // brackets.
        return !items.stream().filter(i -> i.getKey() <= acronymMatch.start(1) && i.getValue() >= acronymMatch.end(1)).toList().isEmpty();
    }

    /**
     * Collects start and end of every match of every pattern. Spans may overlap and are not
     * merged, which isAcronymWithin handles because it checks each span separately.
     */
    private List<AbstractMap.SimpleEntry<Integer, Integer>> getMatches(String sentence, Pattern ...patterns) {
        List<AbstractMap.SimpleEntry<Integer, Integer>> items = new ArrayList<>();
        for (Pattern p : patterns) {
            Matcher itemMatch = p.matcher(sentence);
            while (itemMatch.find()) {
                items.add(new AbstractMap.SimpleEntry<>(itemMatch.start(), itemMatch.end()));
            }
        }
        return items;
    }

    boolean isAcronymExcluded(String acronym, List<AcronymIgnore> acronymIgnoreList) {
        // One matching rule is enough; what a rule matches is decided by AcronymIgnoreRules.
        return acronymIgnoreList.stream().anyMatch(ignore -> AcronymIgnoreRules.excludes(acronym, ignore));
    }

    /**
     * Records each spelling a rule swallows, once per spelling because the set deduplicates.
     * isAcronymValid evaluates this first, so the record is made even when a later check would
     * reject the match anyway.
     */
    private boolean isExcludedAndRecorded(String acronym, List<AcronymIgnore> acronymIgnoreList) {
        boolean excluded = isAcronymExcluded(acronym, acronymIgnoreList);
        if (excluded) {
            ignoredAcronyms.add(acronym);
        }
        return excluded;
    }

    boolean isAcronymValid(Matcher m, String sentence, List<AcronymIgnore> acronymIgnoreList) {
        String acronym = m.group(1);
        String allPrecedingText = sentence.substring(0, m.start()).trim();
        // Keeps at most the last eleven whitespace-separated tokens: up to ten word-plus-space
        // groups and one final token. The pattern is compiled on every call.
        Matcher mpre = Pattern.compile("(\\S+\\s+){0,10}\\S*$").matcher(allPrecedingText);

        allPrecedingText = mpre.find() ? mpre.group() : allPrecedingText;
        // Drops one trailing non-letter, so "see Table (" becomes "see Table " and theLastWord
        // still yields "Table".
        String precedingText = allPrecedingText.replaceFirst("(.*?)[^a-zA-Z]$", "$1");

        Matcher precedingWordMatch = theLastWord.matcher(precedingText);
        // An empty preceding text gives an empty word, which is never in the exclude list.
        String precedingWord = precedingWordMatch.find() ? precedingWordMatch.group(1).toLowerCase() : "";
        String allSucceedingText = sentence.substring(m.end()).trim();
        // Drops one leading non-letter, such as the ")" after a bare match written inside
        // brackets.
        String succeedingText = allSucceedingText.replaceFirst("^[^a-zA-Z](.*?)", "$1");

        boolean ignorePrecedingWord = false;
        if (precedingWordExclude.contains(precedingWord)) {
            // The exemption needs both the trimmed preceding text ending in "(" and the trimmed
            // succeeding text starting with ")". A bracket-pattern match begins at "(", so it
            // never qualifies and "Table (AB)" is rejected there. The bare pattern can then accept
            // the same letters, because nothing was recorded at that position.
            ignorePrecedingWord = !allPrecedingText.endsWith("(") || !allSucceedingText.startsWith(")");
        }

        // Checks run in order: ignore rules, then two word-like tokens without lowercase before
        // the acronym, then the same after it, then the exclude word. In "THE NEW ABC rule", "THE
        // NEW" rejects ABC, so acronyms inside all-caps runs such as headings are dropped.
        boolean isValid = !isExcludedAndRecorded(acronym, acronymIgnoreList) &&
                // The last two preceding words must not both lack lowercase letters
                !RegexUtils.matchesWithTimeout(precedingText, ".*?[^a-z,]+\\s[^a-z,]+$", 1000) &&
                // Same case as above, but for succeeding text
                !RegexUtils.matchesWithTimeout(succeedingText, "^([^a-z,]+)\\s([^a-z,]+)(\\s|$).*?", 1000) &&
                // Either the preceding word is not in the exclude list OR we're inside a parenthetical.
                !ignorePrecedingWord;
        return isValid;
    }

    /**
     * Returns the defined occurrences, the earlier undefined use linked to each, and the first
     * occurrence of every spelling never defined. Other undefined uses of a defined spelling are
     * left out.
     */
    public List<Acronym> getAcronymsForReport() {
        List<Acronym> defined = getDefinedAcronyms();
        List<Acronym> definedAfterUse = defined.stream()
                .map(Acronym::getDefinedAfterUse)
                .filter(Objects::nonNull)
                .toList();
        List<Acronym> reportAcronyms = new ArrayList<>();

        reportAcronyms.addAll(defined);
        reportAcronyms.addAll(definedAfterUse);
        reportAcronyms.addAll(getUndefinedAcronyms());
        sortAcronymsByPositionInDocument(reportAcronyms);
        return reportAcronyms;
    }

    /**
     * Keeps the linked early uses, the defined occurrences with a linked early use or with
     * multiple or repeated definitions, and never-defined spellings. Defined occurrences with none
     * of these flags are left out.
     */
    public List<Acronym> getAcronymsWithIssuesForReport() {
        List<Acronym> defined = getDefinedAcronyms();
        List<Acronym> definedAfterUse = defined.stream()
                .map(Acronym::getDefinedAfterUse)
                .filter(Objects::nonNull)
                .toList();
        List<Acronym> definedWithIssues = defined.stream()
                .filter(acronym -> acronym.getDefinedAfterUse() != null
                        || acronym.hasMultipleDefinitions()
                        || acronym.hasRepeatedDefinitions())
                .toList();
        List<Acronym> reportAcronyms = new ArrayList<>();

        reportAcronyms.addAll(definedAfterUse);
        reportAcronyms.addAll(definedWithIssues);
        reportAcronyms.addAll(getUndefinedAcronyms());
        sortAcronymsByPositionInDocument(reportAcronyms);
        return reportAcronyms;
    }

    /**
     * Filters on a non-null definition and keeps the order of acronyms.
     */
    public List<Acronym> getDefinedAcronyms() {
          return acronyms.stream()
                .filter(a -> a.getDefinition() != null)
                .toList();
    }
    public List<Acronym> getUndefinedAcronyms() {
        List<Acronym> undefinedAcronyms = acronyms.stream().filter(a -> a.getDefinition() == null).toList();
        Set<String> uniqueAcronyms = undefinedAcronyms.stream().map(Acronym::getAcronym).collect(Collectors.toSet());
        getDefinedAcronyms().stream().map(Acronym::getAcronym).toList().forEach(uniqueAcronyms::remove);

        List<Acronym> undefinedUniqueAcronyms = new ArrayList<>();
        for (Acronym a : undefinedAcronyms) {
            // remove returns true only the first time a spelling is met, so each never-defined
            // spelling keeps its first occurrence in list order. With ABC undefined at 10 and 50,
            // and XYZ undefined at 20 but defined at 80, only ABC at 10 is returned.
            if (uniqueAcronyms.remove(a.getAcronym())){
                undefinedUniqueAcronyms.add(a);
            }
        }
        return undefinedUniqueAcronyms;
    }

    public void checkDefinedAcronymRefs() {
        // The TreeSet keyed by spelling keeps the first defined occurrence in list order for each
        // spelling; only that occurrence can receive a link.
        Collection<Acronym> uniqueDefinedAcronyms = getDefinedAcronyms().stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(Acronym::getAcronym))),
                        ArrayList::new));
        List<Acronym> otherAcronyms = acronyms.stream().filter(a -> a.getDefinition() == null).toList();
        for (Acronym a : uniqueDefinedAcronyms) {
            // Takes the first undefined occurrence in list order that lies earlier in the
            // document, links it to the definition and marks it used-before-definition. Other
            // early uses stay unmarked.
            Optional<Acronym> preDefinition = otherAcronyms.stream()
                    .filter(acronym -> acronym.getDocumentStart() < a.getDocumentStart() && acronym.getAcronym().equals(a.getAcronym()))
                    .findFirst();
            if (preDefinition.isPresent()) {
                a.setDefinedAfterUse(preDefinition.get());
                preDefinition.get().setUsedBeforeDefinition(true);
            }
        }
    }

    /**
     * Compares spellings exactly and removes duplicates using Definition's own equality.
     */
    public List<Definition> getDefinitionsForAcronym(Acronym acronym) {
        List<Acronym> definedAcronyms = getDefinedAcronyms();
        return definedAcronyms.stream()
                .filter(a -> a.getDefinition() != null && a.getAcronym().equals(acronym.getAcronym()))
                .map(Acronym::getDefinition)
                .distinct()
                .toList();
    }

    public void checkMultipleDefinedAcronyms() {
        List<Acronym> definedAcronyms = getDefinedAcronyms();
        List<String> distinctAcronyms = definedAcronyms
                .stream()
                .map(Acronym::getAcronym)
                .distinct()
                .toList();

        for (String a : distinctAcronyms) {
            List<Acronym> individualAcronymDefs = definedAcronyms.stream()
                    .filter(acronym -> acronym.getAcronym().equals(a)).toList();
            List<String> defs = individualAcronymDefs.stream()
                    .map(acronym -> acronym.getDefinition().getContent().toLowerCase())
                    .distinct().toList();
            // Flags apply only to spellings defined more than once. If the lower-cased definition
            // texts differ, every occurrence is marked multiple; otherwise every occurrence is
            // marked repeated. "Federal Communications Commission" and "federal communications
            // commission" therefore count as repeated.
            if (individualAcronymDefs.size() > 1) {
                for (Acronym dup : individualAcronymDefs) {
                    if (defs.size() > 1) {
                        dup.setMultipleDefinitions(true);
                    } else {
                        dup.setRepeatedDefinitions(true);
                    }
                }
            }
        }
    }

    /**
     * Counts every occurrence with exactly this spelling, defined or not.
     */
    public int getAcronymUsageCount(String acronym) {
        return (int) acronyms.stream().filter(a -> a.getAcronym().equals(acronym)).count();
    }
    /**
     * Counts one per never-defined spelling, skipping any whose representative occurrence is
     * flagged used-before-definition.
     */
    public int getUndefinedCount() {
        return (int) getUndefinedAcronyms().stream().filter(a -> !a.isUsedBeforeDefinition()).count();
    }

    /**
     * Counts spellings, not occurrences; checkMultipleDefinedAcronyms flags every occurrence of
     * such a spelling.
     */
    public int getMultipleDefinitionsCount() {
        return getDefinedAcronyms().stream()
                .filter(Acronym::hasMultipleDefinitions)
                .map(Acronym::getAcronym)
                .collect(Collectors.toSet()).size();
    }

    /**
     * Because the multiple flag is set on all occurrences of a spelling alike, this counts the
     * defined spellings whose definition texts are all the same ignoring case.
     */
    public int getValidDefinitionsCount() {
        List<Acronym> validDefs = getDefinedAcronyms().stream()
                .filter(a -> !a.hasMultipleDefinitions())
                .toList();
        return validDefs.stream()
                .map(Acronym::getAcronym)
                .collect(Collectors.toSet()).size();
    }

    /**
     * Counts flagged occurrences. Each run of checkDefinedAcronymRefs flags at most one per
     * defined spelling.
     */
    public int getUsedBeforeDefinitionCount() {
        return (int) acronyms.stream().filter(Acronym::isUsedBeforeDefinition).count();
    }

    public List<InconsistentAcronymGroup> getInconsistentGroups() {
        return inconsistentGroups;
    }

    // the spellings covered by inconsistent-form groups — exactly the forms
    // withInconsistentView folds into each group's lead row
    public Set<String> getInconsistentSpellings() {
        return inconsistentGroups.stream()
                .flatMap(group -> group.spellings().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    // when enabled, both views below carry one representative row per group
    // (its lead); the other forms fold into it
    public List<Acronym> getAcronymsForReport(boolean inconsistentEnabled) {
        return withInconsistentView(getAcronymsForReport(), inconsistentEnabled);
    }

    public List<Acronym> getAcronymsWithIssuesForReport(boolean inconsistentEnabled) {
        return withInconsistentView(getAcronymsWithIssuesForReport(), inconsistentEnabled);
    }

    // stored view: the full report set plus each group's lead row,
    // independent of the inconsistency setting
    public List<Acronym> getAcronymsForStoredReport() {
        List<Acronym> stored = new ArrayList<>(getAcronymsForReport());
        inconsistentGroups.forEach(group -> stored.add(group.lead()));
        sortAcronymsByPositionInDocument(stored);
        return stored;
    }

    /**
     * With the setting off, the base list is returned unchanged. Otherwise every row whose exact
     * spelling belongs to any group is dropped, each group's lead is appended, and the list is
     * re-sorted.
     */
    private List<Acronym> withInconsistentView(List<Acronym> base, boolean inconsistentEnabled) {
        if (!inconsistentEnabled) {
            return base;
        }
        Set<String> grouped = getInconsistentSpellings();
        List<Acronym> view = base.stream()
                .filter(a -> !grouped.contains(a.getAcronym()))
                .collect(Collectors.toCollection(ArrayList::new));
        inconsistentGroups.forEach(group -> view.add(group.lead()));
        sortAcronymsByPositionInDocument(view);
        return view;
    }

    private void groupInconsistentForms() {
        Map<String, List<Acronym>> byKey = new LinkedHashMap<>();
        // Groups all occurrences, defined or not, by their lower-case spelling under Locale.ROOT,
        // so the key does not depend on the default locale. Sorting by position first puts each
        // group's occurrences and form counts in document order.
        acronyms.stream()
                .sorted(Comparator.comparing(Acronym::getDocumentStart))
                .forEach(a -> byKey.computeIfAbsent(a.getAcronym().toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(a));

        // Groups come out ordered by the document position of their first occurrence.
        inconsistentGroups = byKey.entrySet().stream()
                .map(entry -> buildGroup(entry.getKey(), entry.getValue()))
                .flatMap(Optional::stream)
                .sorted(Comparator.comparing(group -> group.firstOccurrence().getDocumentStart()))
                .toList();
    }

    private Optional<InconsistentAcronymGroup> buildGroup(String key, List<Acronym> occurrences) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        occurrences.forEach(a -> counts.merge(a.getAcronym(), 1, Integer::sum));
        // A key with only one spelling is consistent and yields no group; "DoD" and "DOD" together
        // yield one.
        if (counts.size() < 2) {
            return Optional.empty();
        }
        List<AcronymFormCount> forms = counts.entrySet().stream()
                .map(e -> new AcronymFormCount(e.getKey(), e.getValue()))
                .toList();
        return Optional.of(new InconsistentAcronymGroup(key, forms, recommendedForm(forms, occurrences), occurrences));
    }

    /**
     * Prefers the spelling of the earliest occurrence that Acronym reports as defined. Otherwise
     * it picks the most frequent spelling; ties go to the one seen first, because reduce replaces
     * the best only on a strictly higher count. With DOD three times first and DoD three times
     * later, DOD wins. orElseThrow cannot fire, since a group has at least two forms.
     */
    private String recommendedForm(List<AcronymFormCount> forms, List<Acronym> occurrences) {
        return occurrences.stream()
                .filter(Acronym::isDefined)
                .map(Acronym::getAcronym)
                .findFirst()
                .orElseGet(() -> forms.stream()
                        .reduce((best, next) -> next.count() > best.count() ? next : best)
                        .map(AcronymFormCount::form)
                        .orElseThrow());
    }

    private void sortAcronymsByPositionInDocument(List<Acronym> acronyms) {
        // Sorts by spelling first, case-sensitively so uppercase letters come before lowercase,
        // and by document position only within a spelling. ABC@40, AB@90, ABC@10 become AB@90,
        // ABC@10, ABC@40.
        acronyms.sort(Comparator.comparing(Acronym::getAcronym).thenComparingInt(Acronym::getDocumentStart));
    }

    /**
     * Runs the same pipeline, but paragraphs come from the document's term instances and ignore
     * rules come from the caller.
     */
    public List<Acronym> extractAcronyms(NextgenDocument nextgenDocument,
                                         List<AcronymIgnore> acronymIgnoreList) throws Exception {
        String docRef = nextgenDocument.getName();
        FileTypeUtils.DocType docType = FileTypeUtils.getDocType(docRef);
        TermInstanceHelper helper = TermListManager.createTermInstanceHelper(docRef);
        DocHeadingMap headingMap = helper.getDocumentHeadingsNextgen(nextgenDocument, new DocHeadingMap());
        NodeList headings = headingMap.getHeadingList().getChildNodes();
        Map<String, String> symbols = helper.getMapOfSymbolsNextgen(nextgenDocument);
        List<ParagraphInfo> paragraphs = helper.getTermInstances(nextgenDocument);
        // Where a plain-text version exists it replaces the paragraph text before extraction, so
        // all offsets refer to the plain text.
        paragraphs.stream()
                .filter(p -> p.getPlainTextParagraph() != null)
                .forEach(p -> p.setParagraph(p.getPlainTextParagraph()));
        // kept whole for getNextgenParagraphs()
        nextgenParagraphs = paragraphs;
        return extractAcronymsFromParagraphs(acronymIgnoreList, paragraphs, helper, docType, headings, symbols);
    }

    private List<Acronym> extractAcronymsFromParagraphs(List<AcronymIgnore> acronymIgnoreList,
                                                        List<ParagraphInfo> paragraphs,
                                                        TermInstanceHelper helper,
                                                        FileTypeUtils.DocType docType,
                                                        NodeList headings,
                                                        Map<String, String> symbols) {
        // Each paragraph's location label is derived from the document type, headings and symbols.
        return runExtraction(paragraphs, acronymIgnoreList, paragraphInfo ->
                legacyLocation(paragraphInfo, helper, docType, headings, symbols));
    }

    private static String legacyLocation(ParagraphInfo paragraphInfo,
                                         TermInstanceHelper helper,
                                         FileTypeUtils.DocType docType,
                                         NodeList headings,
                                         Map<String, String> symbols) {
        // Word gives the joined heading info, PDF gives "Page n", and Excel gives the paragraph
        // name followed by the joined heading info; any other type gets an empty string.
        if (docType == FileTypeUtils.DocType.Word) {
            return String.join(", ", helper.getParagraphHeadingInfo(headings, symbols, paragraphInfo.paragraphIndex));
        }
        if (docType == FileTypeUtils.DocType.PDF) {
            return "Page " + paragraphInfo.getPageNo();
        }
        if (docType == FileTypeUtils.DocType.Excel) {
            String sheetName = String.join(", ", helper.getParagraphHeadingInfo(headings, symbols, paragraphInfo.paragraphIndex));
            return paragraphInfo.paragraphName + " " + sheetName;
        }
        return "";
    }

    public List<Acronym> extractFromScanParagraphs(List<ScanParagraph> paragraphs,
                                                    List<AcronymIgnore> acronymIgnoreList) {
        // Identity keys map each ParagraphInfo back to the ScanParagraph it was built from,
        // whatever equality ParagraphInfo defines.
        Map<ParagraphInfo, ScanParagraph> scanParagraphs = new IdentityHashMap<>();
        List<ParagraphInfo> paragraphInfos = new ArrayList<>();
        for (ScanParagraph scanParagraph : paragraphs) {
            ParagraphInfo paragraphInfo = new ParagraphInfo();
            paragraphInfo.setParagraph(scanParagraph.text());
            paragraphInfo.setParagraphIndex(scanParagraph.paragraphCounter());
            scanParagraphs.put(paragraphInfo, scanParagraph);
            paragraphInfos.add(paragraphInfo);
        }
        // Scan paragraphs carry no location label.
        List<Acronym> result = runExtraction(paragraphInfos, acronymIgnoreList, paragraphInfo -> null);
        result.forEach(acronym -> acronym.setScanParagraph(scanParagraphs.get(acronym.getParagraphInfo())));
        return result;
    }

    // paragraphs from the most recent NextGen load
    public List<ParagraphInfo> getNextgenParagraphs() {
        return nextgenParagraphs;
    }

    public Set<String> getIgnoredAcronyms() {
        // Read-only view of the live set, so it also shows spellings ignored by later extractions.
        return java.util.Collections.unmodifiableSet(ignoredAcronyms);
    }

    // Covers a possessive/plural suffix ("FCC's") but never a comma, which
    // the bracket pattern's second group may also capture.
    private static int surfaceEnd(Matcher m, int paragraphStart) {
        String suffix = m.group(2);
        // With paragraphStart 100 and group 1 ending at sentence offset 5, "'s" gives 107, while
        // "," gives 105.
        int suffixLength = suffix == null || ",".equals(suffix) ? 0 : suffix.length();
        return paragraphStart + m.end(1) + suffixLength;
    }

    private static Acronym withSpans(Acronym acronym,
                                     int paragraphEnd,
                                     int definitionSpanStart,
                                     int definitionSpanEnd) {
        acronym.setParagraphEnd(paragraphEnd);
        acronym.setDefinitionSpanStart(definitionSpanStart);
        acronym.setDefinitionSpanEnd(definitionSpanEnd);
        return acronym;
    }

    private static Acronym withoutDefinitionSpan(Acronym acronym, int paragraphEnd) {
        return withSpans(acronym, paragraphEnd, NO_SPAN, NO_SPAN);
    }

    // The definition's own surface covers only the long-form words; the span
    // is widened to cover the acronym too, whichever side of it the
    // definition is on.
    private static Acronym withDefinitionSpan(Acronym acronym,
                                              int paragraphEnd,
                                              Definition definition,
                                              int definitionSpanFloor,
                                              int definitionSpanCeiling) {
        // For "Federal Communications Commission (FCC)" with the definition starting at paragraph
        // offset 0, the floor is the "(" at 34 and the ceiling is 39, just past ")". The span
        // therefore runs from 0 to 39.
        int spanStart = Math.min(definition.getParagraphStart(), definitionSpanFloor);
        int spanEnd = Math.max(definition.getParagraphEnd() + 1, definitionSpanCeiling);
        return withSpans(acronym, paragraphEnd, spanStart, spanEnd);
    }

    private List<Acronym> runExtraction(List<ParagraphInfo> paragraphs,
                                        List<AcronymIgnore> acronymIgnoreList,
                                        Function<ParagraphInfo, String> locationFor) {
        Pattern acronymPattern = AcronymLocator.ACRONYM_PATTERN;
        // Matches a capital, any letters, digits or &|/- characters, and a final capital or digit
        // inside brackets, with an optional s, es, 's or comma as group 2. It accepts "(FCC)",
        // "(R&D)" and "(FCC's)"; "(A)" is too short to match.
        Pattern bracketAcronymPattern = Pattern.compile("\\(([A-Z][A-Za-z0-9&|/-]*[A-Z0-9])(s|es|'s|,)?\\)");
        // Anchored to the text right after a bare acronym: exactly one whitespace character, then
        // bracket content up to the first ")", as in "FCC (Federal Communications Commission)".
        Pattern bracketDefinitionPattern = Pattern.compile("^\\s\\((.*?)\\)");

        // Running start of the current paragraph. Document positions are paragraph lengths summed,
        // with nothing counted between paragraphs.
        int documentStart = 0;
        for (ParagraphInfo paragraphInfo : paragraphs) {
            String p = paragraphInfo.getParagraph();
            String location = locationFor.apply(paragraphInfo);

            // Each paragraph is processed by sentences
            int previousSentenceEnd = 0;
            for (String s : p.split(sentenceSplit.pattern())) {
                // The split drops the separating whitespace, so each sentence is located again by
                // indexOf from the end of the previous one. Starting there stops a repeated
                // sentence from resolving to an earlier copy.
                int paragraphStart = p.indexOf(s, previousSentenceEnd);
                previousSentenceEnd = paragraphStart + s.length();
                // Skips sentences with no lowercase letters apart from an optional "Page"/"page"
                // and "of", such as "Page 3 of 10" or an all-caps heading.
                if (!RegexUtils.matchesIgnoreTimeout(s, "[^a-z]*((P|p)age)?[^a-z]*(of)?[^a-z]*", 1000)) {
                    // Don't match within emails or web addresses
                    List<AbstractMap.SimpleEntry<Integer, Integer>> excludedLocations = getMatches(s, emailPattern, urlPattern);

                    Matcher m = bracketAcronymPattern.matcher(s);
                    // Bracketed acronyms are scanned first, with insideBrackets true, so their
                    // long form may be entirely lower case.
                    while (m.find()) {
                        String acronym = m.group(1);
                        if (!isAcronymWithin(excludedLocations, m) && isAcronymValid(m, s, acronymIgnoreList)) {
                            Definition definition = findAcronymDefinition(paragraphInfo, documentStart, paragraphStart, m, s, true);
                            int surfaceEnd = surfaceEnd(m, paragraphStart);
                            if (definition != null) {
                                // m.start() is the "(", so adding 1 puts the document, paragraph
                                // and sentence offsets on the acronym's first letter. The
                                // duplicate test of the bare scan compares its match start with
                                // these values.
                                Acronym found = new Acronym(paragraphInfo, (documentStart + paragraphStart) + m.start() + 1, (paragraphStart + m.start()) + 1 , m.start() + 1, acronym, definition, s, location);
                                // The span runs from the earlier of the definition start and the
                                // "(" to the later of the definition end and the position just
                                // past ")".
                                addAcronym(withDefinitionSpan(found, surfaceEnd, definition,
                                        paragraphStart + m.start(), paragraphStart + m.end()));
                            } else if (countsWithoutDefinition(acronym)) {
                                // Without a definition the occurrence is kept only if
                                // countsWithoutDefinition allows it. isDefined there knows only
                                // definitions recorded so far.
                                addAcronym(withoutDefinitionSpan(new Acronym(paragraphInfo, (documentStart + paragraphStart) + m.start() + 1, (paragraphStart + m.start()) + 1 , m.start() + 1, acronym, null, s, location), surfaceEnd));
                            }
                        }
                    }
                    // The second scan looks for bare acronyms in the same sentence.
                    m = acronymPattern.matcher(s);
                    while (m.find()) {
                        // A match whose document start equals one already recorded is skipped;
                        // this is mainly the letters of a bracketed acronym recorded above. The
                        // list of starts is rebuilt for every match.
                        String acronym = m.group(1);
                        // Skip matches inside e-mails/URLs or already recorded at this position
                        if (!isAcronymWithin(excludedLocations, m) &&
                                !acronyms.stream().map(Acronym::getDocumentStart).toList().contains((documentStart + paragraphStart) + m.start()) &&
                                isAcronymValid(m, s, acronymIgnoreList)
                        ) {
                            // Used as the paragraph end for either outcome, and as the span
                            // ceiling when the definition is found by search.
                            int surfaceEnd = surfaceEnd(m, paragraphStart);
                            // Check if acronym has bracket next to it
                            String succeedingText = s.substring(m.end());
                            Matcher defMatcher = bracketDefinitionPattern.matcher(succeedingText);
                            // If bracket definition found, try to validate the definition with current acronym.
                            if (defMatcher.find()) {
                                // Bracket content is split on single whitespace characters with
                                // -1, so a double space leaves an empty word, which the initials
                                // passes skip. The window covers every word.
                                String[] words = defMatcher.group(1).split("\\s", -1);
                                Definition definition = new Definition(paragraphInfo.getParagraphIndex(), succeedingText, words,
                                        0, words.length - 1, documentStart, paragraphStart, m.end());
                                // Only the strict check runs, with insideBrackets false, so the
                                // long form must supply an uppercase letter. When it fails, no
                                // other text is searched and the acronym is handled as undefined.
                                if (checkAcronymDefinition(acronym, definition.getWords(), false)) {
                                    Acronym found = new Acronym(paragraphInfo, (documentStart + paragraphStart) + m.start(), (paragraphStart + m.start()), m.start(), acronym, definition, s, location);
                                    // The span covers the acronym through the closing bracket;
                                    // adding m.end() to defMatcher.end() turns the bracket's end
                                    // in the trailing text into a sentence offset.
                                    addAcronym(withSpans(found, surfaceEnd, paragraphStart + m.start(), paragraphStart + m.end() + defMatcher.end()));
                                } else if (countsWithoutDefinition(acronym)) {
                                    addAcronym(withoutDefinitionSpan(new Acronym(paragraphInfo, (documentStart + paragraphStart) + m.start(), (paragraphStart + m.start()), m.start(), acronym, null, s, location), surfaceEnd));
                                }
                            } else {
                                // A spelling that already has a definition is recorded without one
                                // here. Only an adjacent bracket or the bracket scan can attach
                                // another definition to a later occurrence.
                                boolean alreadyDefined = isDefined(acronym);
                                // Find definition unless the acronym is already defined
                                Definition definition = alreadyDefined ? null
                                        : findAcronymDefinition(paragraphInfo, documentStart, paragraphStart, m, s, false);

                                if (definition != null) {
                                    Acronym found = new Acronym(paragraphInfo, (documentStart + paragraphStart) + m.start(), (paragraphStart + m.start()), m.start(), acronym, definition, s, location);
                                    // The ceiling is surfaceEnd, so the span also covers any
                                    // plural or possessive suffix.
                                    addAcronym(withDefinitionSpan(found, surfaceEnd, definition,
                                            paragraphStart + m.start(), surfaceEnd));
                                } else if (countsWithoutDefinition(acronym)) {
                                    addAcronym(withoutDefinitionSpan(new Acronym(paragraphInfo, (documentStart + paragraphStart) + m.start(), (paragraphStart + m.start()), m.start(), acronym, null, s, location), surfaceEnd));
                                }
                            }
                        }
                    }
                }
            }
            // Advances by the full paragraph length, so the next paragraph's offsets start right
            // after this one.
            documentStart += paragraphInfo.paragraph.length();
        }
        // These passes need the complete list, so they run only after every paragraph. They also
        // cover acronyms left by earlier extractions on this instance.
        checkDefinedAcronymRefs();
        checkMultipleDefinedAcronyms();
        groupInconsistentForms();
        // Returns every acronym this instance holds as a new LinkedList sorted by spelling. The
        // sort is stable, so equal spellings keep their discovery order.
        return acronyms.stream()
                .sorted(Comparator.comparing(Acronym::getAcronym))
                .collect(Collectors.toCollection(LinkedList::new));
    }
}
