package com.calvitra.shredformula.ast;

import com.calvitra.shredformula.model.FormulaOperator;

/**
 * A binary operation — {@code left operator right}.
 */
public record BinaryNode(FormulaOperator operator, FormulaNode left, FormulaNode right, int offset) implements FormulaNode {
}
