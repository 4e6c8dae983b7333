/*
 * Checks an answer against the turn's page effects. unsupportedClaim skips the check when the page
 * changed. Otherwise it first looks for a claim that a track was completed, and then, when the
 * effects know nothing of the state, for a description of what is tracked. The answer is split
 * into sentences and each claim pattern is matched in them. A match survives only if no negative
 * word follows it directly and, for claims not about the assistant, its clause has no negative
 * subject. reconcile turns the chosen reason into the stored text and a prefixed correction to
 * stream.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.visi.everywhere.dto.VisiPageEffects;

import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides whether a turn's answer claims a track, or describes what is tracked, in a way the turn's
 * recorded page effects cannot support, and produces a correction attributed to the panel.
 * <p>
 * Claims are matched per sentence; a claim is not counted when a negative word follows it directly or,
 * for claims not made by the assistant about itself, when a negative word is the subject of its clause.
 */
public final class VisiAnswerReconciler {

	public static final String NOTHING_CHANGED =
		"Nothing was tracked in this turn. The assistant said otherwise; the panel is overruling it. "
		+ "Check the row on the grid, and ask again if you still want it tracked.";

	public static final String NOTHING_TOOK_EFFECT =
		"Nothing was tracked in this turn - every opportunity named was skipped or failed. "
		+ "The assistant said otherwise; the panel is overruling it.";

	public static final String STATE_NOT_CHECKED =
		"The assistant described what is tracked without checking it this turn, so that description is only what it "
		+ "remembers from earlier in the conversation and may be out of date. "
		+ "Search again, or read the row on the grid.";

	/** Reads as something the panel is saying over the assistant, not the assistant correcting itself. */
	private static final String CORRECTION_PREFIX = "\n\nCorrection, from the panel rather than the assistant: ";

	/**
	 * When corrected, stored is the reason alone in place of the answer, and streamedCorrection is
	 * that reason behind CORRECTION_PREFIX; otherwise stored is the answer and streamedCorrection
	 * is null.
	 */
	public record Reconciliation(String stored, String streamedCorrection, boolean corrected) {

		static Reconciliation untouched(final String answer) {
			return new Reconciliation(answer, null, false);
		}

	}

	private record ClaimPattern(Pattern pattern, boolean assistantIsTheSubject) {
		boolean assertedIn(final String sentence) {
			// Every match is tested, so a sentence with one negated match and one plain match
			// still counts as asserting the claim.
			return pattern.matcher(sentence).results().anyMatch(claim -> !isNegated(sentence, claim, assistantIsTheSubject));
		}
	}

	/** Case-insensitive and multiline. */
	private static final int CLAIM_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;

	private static ClaimPattern aboutTheOpportunity(final String regex) {
		return new ClaimPattern(Pattern.compile(regex, CLAIM_FLAGS), false);
	}

	private static ClaimPattern aboutTheAssistant(final String regex) {
		return new ClaimPattern(Pattern.compile(regex, CLAIM_FLAGS), true);
	}

	/** Claims that a track was made in this turn. */
	private static final List<ClaimPattern> COMPLETED_TRACK_CLAIMS = List.of(
		aboutTheOpportunity("\\b(?:is|are) now (?:being )?tracked\\b"),
		aboutTheOpportunity("\\bnow in (?:your|the|our) capture pipeline\\b"),
		aboutTheOpportunity("\\badded to (?:your|the|our) capture pipeline\\b"),
		// Not followed by "already", "by" or "since", which describe earlier state rather than this turn.
		aboutTheOpportunity("\\b(?:has|have) been (?:successfully )?tracked\\b(?!\\s+(?:already|by|since)\\b)"),
		aboutTheAssistant("\\bI(?:'ve| have)?\\s+(?:now\\s+|just\\s+)?tracked\\b"),
		// Only at the start of a line.
		aboutTheOpportunity("^\\s*tracked[.!]")
	);

	/** Descriptions of what is currently tracked, matched anywhere in the answer. */
	private static final List<Pattern> TRACKED_STATE_CLAIMS = List.of(
		Pattern.compile("\\b(?:is|was|are|were) already (?:being )?tracked\\b", CLAIM_FLAGS),
		Pattern.compile("\\balready in (?:your|the|our) capture pipeline\\b", CLAIM_FLAGS),
		Pattern.compile("\\bis (?:currently )?tracked\\b", CLAIM_FLAGS),
		Pattern.compile("\\bare (?:currently )?tracked\\b", CLAIM_FLAGS),
		Pattern.compile("\\b(?:is|are) not tracked\\b", CLAIM_FLAGS),
		Pattern.compile("\\bnone (?:of them )?(?:are|is) tracked\\b", CLAIM_FLAGS)
	);

	/** State descriptions that can also read as an action of this turn, so they are judged with negation. */
	private static final List<ClaimPattern> STATE_CLAIMS_THAT_MAY_MEAN_THIS_TURN = List.of(
		aboutTheOpportunity("\\b(?:has|have) been tracked\\b")
	);

	/**
	 * Splits after '.', '!' or '?' followed by whitespace, or at any run of line breaks; "v1.2"
	 * stays whole because no space follows the dot.
	 */
	private static final Pattern SENTENCE_BREAK = Pattern.compile("(?<=[.!?])\\s+|\\R+");

	/** Separators between clauses: punctuation, a spaced dash, or "and"/"but". */
	private static final Pattern CLAUSE_BREAK = Pattern.compile("[,;:–—]|\\s-\\s|\\s+(?:and|but)\\s+");

	/** The negative words shared by the negation patterns. */
	private static final String NEGATIVE_QUANTIFIER = "(?:nothing|none|neither|zero|not one|no)";
	/**
	 * Word boundaries keep "know" or "nonetheless" from counting as negative words.
	 */
	private static final Pattern NEGATIVE_SUBJECT_OF_CLAIM = Pattern.compile("\\b" + NEGATIVE_QUANTIFIER + "\\b", Pattern.CASE_INSENSITIVE);

	/** A negative word right after one of these prepositions belongs to that phrase, not to the claim's subject. */
	private static final Pattern PREPOSITION_OWNING_THE_QUANTIFIER = Pattern.compile(
		"\\b(?:with|without|for|of|in|on|at|from|by)\\s+$", Pattern.CASE_INSENSITIVE);

	/** A negative word directly after the claim, as in "tracked none", unless it is followed by "but". */
	private static final Pattern NEGATIVE_OBJECT_OF_CLAIM = Pattern.compile(
		"^\\s+" + NEGATIVE_QUANTIFIER + "\\b(?!\\s+but\\b)", Pattern.CASE_INSENSITIVE);

	private VisiAnswerReconciler() {
	}

	/**
	 * Whether the answer claims what the turn cannot support.
	 */
	public static boolean claimsWhatTheTurnCannotSupport(final String answer, final VisiPageEffects effects) {
		// True exactly when reconcile would mark the answer corrected.
		return unsupportedClaim(answer, effects) != null;
	}

	/**
	 * The answer to store for this turn and, when it is overruled, the panel-attributed correction to stream
	 * after it.
	 */
	public static Reconciliation reconcile(final String answer, final VisiPageEffects effects) {
		final String reason = unsupportedClaim(answer, effects);
		return reason == null
			? Reconciliation.untouched(answer)
			: new Reconciliation(reason, CORRECTION_PREFIX + reason, true);
	}

	private static String unsupportedClaim(final String answer, final VisiPageEffects effects) {
		// A null answer, null effects or a turn whose page did change is never corrected.
		if (answer == null || effects == null || effects.pageChanged()) return null;
		if (asserted(answer, COMPLETED_TRACK_CLAIMS)) {
			// Track claims take priority: the reason depends only on whether anything was
			// attempted, and the state check below is not reached.
			return effects.attemptedNothing() ? NOTHING_CHANGED : NOTHING_TOOK_EFFECT;
		}
		if (effects.knowsNothingAboutTheState() && describesWhatIsTracked(answer)) {
			return STATE_NOT_CHECKED;
		}
		return null;
	}

	private static boolean describesWhatIsTracked(final String answer) {
		// State descriptions are found anywhere in the raw answer, while the "has been tracked"
		// form goes through the sentence and negation checks.
		return TRACKED_STATE_CLAIMS.stream().anyMatch(pattern -> pattern.matcher(answer).find())
			|| asserted(answer, STATE_CLAIMS_THAT_MAY_MEAN_THIS_TURN);
	}

	/**
	 * Whether any sentence of the answer makes one of the claims without negating it.
	 */
	private static boolean asserted(final String answer, final List<ClaimPattern> claims) {
		return SENTENCE_BREAK.splitAsStream(answer).anyMatch(sentence -> claims.stream().anyMatch(claim -> claim.assertedIn(sentence)));
	}

	private static boolean isNegated(final String sentence, final MatchResult claim, final boolean assistantIsTheSubject) {
		// The text after the claim is tested first and needs leading whitespace, so " none" right
		// after the claim negates it for every kind of claim.
		if (NEGATIVE_OBJECT_OF_CLAIM.matcher(sentence.substring(claim.end())).find()) return true;
		// A claim the assistant makes about itself has its own subject, so a negative word earlier in the
		// clause does not negate it.
		return !assistantIsTheSubject && hasANegativeSubject(clauseEndingAt(sentence, claim.end()));
	}

	/**
	 * Whether the clause contains a negative word that is not the object of a preposition.
	 */
	private static boolean hasANegativeSubject(final String clause) {
		// In "Nothing new is now tracked", "Nothing" has no preposition before it, so the claim is
		// negated; in "Sent with no errors", the "no" follows "with" and is ignored.
		return NEGATIVE_SUBJECT_OF_CLAIM.matcher(clause).results()
			.anyMatch(quantifier -> !PREPOSITION_OWNING_THE_QUANTIFIER
				.matcher(clause.substring(0, quantifier.start())).find());
	}

	private static String clauseEndingAt(final String sentence, final int end) {
		// The clause runs from the end of the last break before the claim's end up to that end, so
		// it includes the claim; with no break it is the whole sentence prefix.
		final String upToTheClaim = sentence.substring(0, end);
		final Matcher breaks = CLAUSE_BREAK.matcher(upToTheClaim);
		int clauseStart = 0;
		while (breaks.find()) clauseStart = breaks.end();
		return upToTheClaim.substring(clauseStart);
	}

}
