package com.calvitra.shredformula.ast;

/** A parenthesised expression. */
public record GroupNode(FormulaNode inner, int offset) implements FormulaNode {
}
