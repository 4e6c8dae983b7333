/*
 * Sealed root of the formula syntax tree; only the five permitted records are nodes.
 */
package com.calvitra.shredformula.ast;

/**
 * A syntax node of a parsed formula — a value it reads, an operation it performs, or a call it makes.
 */
public sealed interface FormulaNode permits ColumnRefNode, NameNode, CallNode, BinaryNode, GroupNode {

    int offset();

}
