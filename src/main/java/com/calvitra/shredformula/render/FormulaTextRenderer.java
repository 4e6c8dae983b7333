/*
 * Turns a formula tree back into text by recursing over its node types, with the caller's function
 * choosing how column references are spelled. Parentheses appear only where the tree holds a
 * GroupNode. Binary nodes are written as left, operator symbol, right with single spaces, and add
 * no brackets of their own.
 */
package com.calvitra.shredformula.render;

import com.calvitra.shredformula.ast.BinaryNode;
import com.calvitra.shredformula.ast.CallNode;
import com.calvitra.shredformula.ast.ColumnRefNode;
import com.calvitra.shredformula.ast.FormulaNode;
import com.calvitra.shredformula.ast.GroupNode;
import com.calvitra.shredformula.ast.NameNode;

import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Renders a {@link FormulaNode} tree to sugared formula text.
 *
 * <p>Shared by the check response's {@code worksOutAs} ({@code FormulaCheckService}) and
 * {@code FormulaRefs.canonical}; the caller decides how a column reference is spelled.
 */
public final class FormulaTextRenderer {

    private static final String SEPARATOR = ", ";

    private FormulaTextRenderer() {
    }

    /**
     * @param nameOfRef how a column reference is spelled in the output
     */
    public static String render(FormulaNode n, UnaryOperator<String> nameOfRef) {
        if (n instanceof ColumnRefNode ref) {
            return nameOfRef.apply(ref.ref());
        }
        if (n instanceof NameNode nm) {
            return nm.name();
        }
        if (n instanceof GroupNode g) {
            return "(" + render(g.inner(), nameOfRef) + ")";
        }
        if (n instanceof BinaryNode b) {
            return render(b.left(), nameOfRef) + " " + b.operator().getSymbol() + " "
                    + render(b.right(), nameOfRef);
        }
        // Any node not matched above is treated as a call, so a new node type needs its own branch
        // before this cast.
        CallNode call = (CallNode) n;
        String values = call.values().stream().map(v -> render(v, nameOfRef)).collect(Collectors.joining(SEPARATOR));
        // places is optional: when present it is written as one more argument after the values.
        // Values rendering as x and y with places 2 give "(x, y, 2)" after the function name.
        String places = call.places() == null ? "" : SEPARATOR + call.places();
        return call.function().name() + "(" + values + places + ")";
    }
}
