/*
 * Keeps a string together with a parallel per-character role array, so that as text is assembled
 * and cleaned it stays known which characters were authored, generated, or part of a locator.
 * Instances are immutable: factories mark a whole string with one role, join and append
 * concatenate the arrays, and replaceAll, trim, substring and the split methods rebuild them.
 * Through all of this, roles index i always describes text.charAt(i). Consumers read the outcome
 * through authoredSpans and leadingLocatorLength.
 */
package com.calvitra.retrieval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Index-aligned text where every character is marked as generated text, authored text,
 * or a locator.
 */
public final class AuthoredText {

    /**
     * GENERATED must stay 0, because new role arrays are zero-filled and join relies on that to
     * mark separator characters generated without writing them.
     */
    private static final byte GENERATED = 0;
    private static final byte AUTHORED = 1;
    private static final byte LOCATOR = 2;

    /**
     * One shared empty instance can be reused because no method writes into a roles array after
     * construction.
     */
    private static final AuthoredText EMPTY = new AuthoredText("", new byte[0]);

    private final String text;
    /**
     * Invariant: roles.length equals text.length(), counted in UTF-16 chars, so a surrogate pair
     * takes two entries.
     */
    private final byte[] roles;

    /**
     * Stores the array as given without copying; every caller passes a freshly built array.
     */
    private AuthoredText(String text, byte[] roles) {
        this.text = text;
        this.roles = roles;
    }

    public static AuthoredText empty() {
        return EMPTY;
    }

    public static AuthoredText generated(String text) {
        return uniform(text, GENERATED);
    }

    public static AuthoredText authored(String text) {
        return uniform(text, AUTHORED);
    }

    public static AuthoredText locator(String text) {
        return uniform(text, LOCATOR);
    }

    private static AuthoredText uniform(String text, byte role) {
        byte[] roles = new byte[text.length()];
        Arrays.fill(roles, role);
        return new AuthoredText(text, roles);
    }

    /**
     * Joins the parts with the separator; separator characters are marked generated.
     */
    public static AuthoredText join(List<AuthoredText> parts, String separator) {
        if (parts.isEmpty()) {
            return EMPTY;
        }
        // The exact total is computed up front: for parts "ab" and "c" with separator ", ", this
        // is 2 * 1 + 2 + 1 = 5 chars.
        int length = separator.length() * (parts.size() - 1);
        for (AuthoredText part : parts) {
            length += part.length();
        }
        var text = new StringBuilder(length);
        var roles = new byte[length];
        int written = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                text.append(separator);
                // The separator's role bytes are skipped, not written, so they keep their default
                // 0, which is GENERATED.
                written += separator.length();
            }
            AuthoredText part = parts.get(i);
            text.append(part.text);
            System.arraycopy(part.roles, 0, roles, written, part.roles.length);
            written += part.roles.length;
        }
        return new AuthoredText(text.toString(), roles);
    }

    public String text() {
        return text;
    }

    public int length() {
        return text.length();
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    public boolean endsWith(String suffix) {
        return text.endsWith(suffix);
    }

    public AuthoredText append(AuthoredText other) {
        // An operand can be returned unchanged because instances are immutable.
        if (other.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            return other;
        }
        byte[] combined = Arrays.copyOf(roles, roles.length + other.roles.length);
        System.arraycopy(other.roles, 0, combined, roles.length, other.roles.length);
        return new AuthoredText(text + other.text, combined);
    }

    public AuthoredText append(String generatedText) {
        return append(generated(generatedText));
    }

    /**
     * Appends a space and then {@code next}. The space is authored only when the characters on
     * both sides of it are authored; otherwise it is generated.
     */
    AuthoredText appendJoinedBySpace(AuthoredText next) {
        // "foo" (authored) joined to "bar" (authored) gets an authored space. If either neighbour
        // is generated or a locator, or either side is empty, the space is generated.
        boolean between = !isEmpty() && !next.isEmpty()
                && roles[roles.length - 1] == AUTHORED && next.roles[0] == AUTHORED;
        return append(between ? authored(" ") : generated(" ")).append(next);
    }

    public AuthoredText substring(int start, int end) {
        // text.substring runs first and throws on bad indices, so Arrays.copyOfRange never gets
        // the chance to pad the role array.
        return new AuthoredText(text.substring(start, end), Arrays.copyOfRange(roles, start, end));
    }

    public AuthoredText substring(int start) {
        return substring(start, text.length());
    }

    /**
     * Removes leading and trailing whitespace (codes {@code <= ' '}, matching
     * {@link String#trim()}), keeping roles aligned.
     */
    public AuthoredText trim() {
        int start = 0;
        int end = text.length();
        while (start < end && text.charAt(start) <= ' ') {
            start++;
        }
        while (end > start && text.charAt(end - 1) <= ' ') {
            end--;
        }
        // When neither end has whitespace, this is returned without copying.
        return start == 0 && end == text.length() ? this : substring(start, end);
    }

    /**
     * Replacement text carries the role unanimously shared by the characters it consumed;
     * disagreeing or empty matches produce generated text.
     */
    AuthoredText replaceAll(Pattern pattern, String replacement) {
        Matcher matcher = pattern.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        // This is an initial guess; ensureCapacity grows the array when replacements are longer
        // than what they consume.
        byte[] outRoles = new byte[text.length() + replacement.length()];
        int written = 0;
        int last = 0;
        boolean changed = false;
        while (matcher.find()) {
            changed = true;
            // The replacement length is arbitrary, so text.length() is not always a valid bound.
            outRoles = ensureCapacity(outRoles, written + (matcher.start() - last) + replacement.length());
            out.append(text, last, matcher.start());
            System.arraycopy(roles, last, outRoles, written, matcher.start() - last);
            written += matcher.start() - last;
            // Replacing the two spaces in "a  b" with one space gives an authored space if both
            // were authored, but a generated one if one was authored and one generated.
            byte role = commonRole(matcher.start(), matcher.end());
            out.append(replacement);
            Arrays.fill(outRoles, written, written + replacement.length(), role);
            written += replacement.length();
            last = matcher.end();
        }
        // With no match, the same instance comes back.
        if (!changed) {
            return this;
        }
        outRoles = ensureCapacity(outRoles, written + (text.length() - last));
        out.append(text, last, text.length());
        System.arraycopy(roles, last, outRoles, written, text.length() - last);
        written += text.length() - last;
        // Cuts the buffer to the chars actually written, since it may have spare capacity.
        return new AuthoredText(out.toString(), Arrays.copyOf(outRoles, written));
    }

    /**
     * Split semantics follow {@link String#split(String)}: leading empties survive, trailing empties
     * are dropped, and a zero-width match at the start is skipped.
     */
    List<AuthoredText> split(Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        List<AuthoredText> pieces = new ArrayList<>();
        int last = 0;
        while (matcher.find()) {
            // A match ending at 0 can only be zero-width at the start; skipping it avoids a
            // leading empty piece that String.split would not produce.
            if (matcher.end() == 0) {
                continue;
            }
            pieces.add(substring(last, matcher.start()));
            last = matcher.end();
        }
        // last stays 0 only when nothing was split, so the text comes back as its only piece.
        if (last == 0) {
            return List.of(this);
        }
        pieces.add(substring(last));
        return withoutTrailingEmpties(pieces);
    }

    /**
     * Splits on single spaces, dropping trailing empty pieces like {@link String#split(String)}.
     */
    List<AuthoredText> splitOnSpace() {
        List<AuthoredText> pieces = new ArrayList<>();
        int last = 0;
        int space = text.indexOf(' ');
        if (space < 0) {
            return List.of(this);
        }
        // Each space ends a piece, so consecutive spaces give empty middle pieces and a leading
        // space gives a leading empty piece. For "a  b " the result is "a", "", "b".
        while (space >= 0) {
            pieces.add(substring(last, space));
            last = space + 1;
            space = text.indexOf(' ', last);
        }
        pieces.add(substring(last));
        return withoutTrailingEmpties(pieces);
    }

    private static List<AuthoredText> withoutTrailingEmpties(List<AuthoredText> pieces) {
        int size = pieces.size();
        while (size > 0 && pieces.get(size - 1).isEmpty()) {
            size--;
        }
        // Returns a view of the list, not a copy; input that is all spaces, such as three spaces,
        // gives an empty list.
        return pieces.subList(0, size);
    }

    /**
     * The length of the leading run of locator characters.
     */
    int leadingLocatorLength() {
        int length = 0;
        while (length < roles.length && roles[length] == LOCATOR) {
            length++;
        }
        return length;
    }

    /**
     * Maximal runs of authored characters, in ascending position.
     */
    public List<TextSpan> authoredSpans() {
        List<TextSpan> spans = new ArrayList<>();
        int start = -1;
        // Letting i run one past the end closes a run that reaches the last character. Roles
        // GENERATED, AUTHORED, AUTHORED, GENERATED, AUTHORED give spans built from (1, 3) and (4,
        // 5).
        for (int i = 0; i <= roles.length; i++) {
            boolean authored = i < roles.length && roles[i] == AUTHORED;
            if (authored && start < 0) {
                start = i;
            } else if (!authored && start >= 0) {
                spans.add(new TextSpan(start, i));
                start = -1;
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(spans);
    }

    private byte commonRole(int start, int end) {
        // An empty match consumes nothing, so there is no shared role to carry.
        if (start == end) {
            return GENERATED;
        }
        byte role = roles[start];
        for (int i = start + 1; i < end; i++) {
            if (roles[i] != role) {
                return GENERATED;
            }
        }
        return role;
    }

    private static byte[] ensureCapacity(byte[] array, int needed) {
        // Growth at least doubles the array, so many small replacements do not each cause a copy.
        return needed <= array.length ? array : Arrays.copyOf(array, Math.max(needed, array.length * 2));
    }

    @Override
    public boolean equals(Object other) {
        // The same text with different roles is not equal.
        return other instanceof AuthoredText that
                && text.equals(that.text)
                && Arrays.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        return 31 * text.hashCode() + Arrays.hashCode(roles);
    }

    @Override
    public String toString() {
        // Returns only the text; the roles are not shown.
        return text;
    }
}
