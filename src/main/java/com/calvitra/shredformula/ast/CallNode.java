/*
 * Syntax node for a function call, holding its ordered arguments, an optional rounding precision
 * and an offset.
 */
package com.calvitra.shredformula.ast;

import com.calvitra.shredformula.model.FormulaFunction;

import java.util.List;

/**
 * A function call — {@code ROUND(x, 2)} or an aggregate {@code SUM(a, b, c)}. {@link #places()} is the {@code ROUND} precision.
 */
public record CallNode(FormulaFunction function, List<FormulaNode> values, Integer places, int offset) implements FormulaNode {

    /** The arguments, defensively copied so a tree's shape can't change once built. */
    public CallNode {
        // List.copyOf gives an unmodifiable list and throws on a null list or a null argument.
        values = List.copyOf(values);
    }

}
