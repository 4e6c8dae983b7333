package com.calvitra.shredformula.ast;

/** A column reference. */
public record ColumnRefNode(String ref, int offset) implements FormulaNode {
}
