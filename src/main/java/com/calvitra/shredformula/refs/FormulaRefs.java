/*
 * Answers two questions about a formula's column references by scanning lexer tokens: refs
 * collects the text of every COLUMN_REF token, and rewrite splices new keys into the original
 * string at those tokens. canonical goes through FormulaTextRenderer instead and spells every
 * reference in braces. All three are stateless static helpers.
 */
package com.calvitra.shredformula.refs;

import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.lexer.FormulaLexer;
import com.calvitra.shredformula.lexer.FormulaToken;
import com.calvitra.shredformula.lexer.FormulaTokenKind;
import com.calvitra.shredformula.render.FormulaTextRenderer;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Column-reference facts about a raw formula: what it names (the refs, in order of first use) and
 * what it reads once those refs are remapped.
 *
 * <p>Both answers come from the lexer rather than from a parsed tree, so they also work on formula
 * text that would not parse.
 */
public final class FormulaRefs {

    private static final char REF_OPEN = '{';

    private static final char REF_CLOSE = '}';

    private FormulaRefs() {
    }

    /**
     * The refs a formula names, in order of first use. Each distinct ref text counts once.
     */
    public static Set<String> refs(String formula) {
        // A LinkedHashSet drops repeats and keeps first-seen order, so refs b, a, b come out as
        // [b, a].
        Set<String> refs = new LinkedHashSet<>();
        for (FormulaToken token : FormulaLexer.tokenize(formula)) {
            if (token.is(FormulaTokenKind.COLUMN_REF)) {
                refs.add(token.text());
            }
        }
        return refs;
    }

    /**
     * The formula as written, with each braced reference's key replaced by the alias the map gives
     * it. Everything but the reference tokens is copied through verbatim. A key absent from the map
     * is written back unchanged.
     */
    public static String rewrite(String formula, Map<String, String> refMap) {
        if (formula == null) {
            return null;
        }
        StringBuilder rewritten = new StringBuilder();
        // copiedUpTo marks the first input character not yet copied; text between references is
        // appended lazily, from here up to the next rewritten token's offset.
        int copiedUpTo = 0;
        for (FormulaToken token : FormulaLexer.tokenize(formula)) {
            if (!token.is(FormulaTokenKind.COLUMN_REF) || formula.charAt(token.offset()) != REF_OPEN) {
                continue; // only references written with braces are rewritten
            }
            // The first '}' at or after the token's start closes the reference; -1 means none was
            // found.
            int close = formula.indexOf(REF_CLOSE, token.offset());
            // With refMap {a=x}, "{a}+{b}" appends "{x}" and moves copiedUpTo to 3. It then copies
            // "+" and writes "{b}" unchanged because b has no alias, ending at 7, so the result is
            // "{x}+{b}".
            rewritten.append(formula, copiedUpTo, token.offset())
                     .append(REF_OPEN)
                     .append(refMap.getOrDefault(token.text(), token.text()))
                     .append(REF_CLOSE);
            copiedUpTo = close < 0 ? formula.length() : close + 1; // an unclosed reference owns the rest of the input
        }
        // The tail after the last rewritten reference is copied as is, or the whole formula when
        // nothing was rewritten.
        return rewritten.append(formula.substring(copiedUpTo)).toString();
    }

    /**
     * Renders a tree back to formula text, spelling each reference as {@code {ref}}.
     */
    public static String canonical(FormulaNode tree) {
        return FormulaTextRenderer.render(tree, ref -> REF_OPEN + ref + REF_CLOSE);
    }
}
