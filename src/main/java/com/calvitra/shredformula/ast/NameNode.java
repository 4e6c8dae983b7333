package com.calvitra.shredformula.ast;

/**
 * A bare word in a formula.
 */
public record NameNode(String name, int offset) implements FormulaNode {
}
