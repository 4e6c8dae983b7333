/*
 * How a board treats stage questions when a card crosses a gate: a soft gate asks but lets the
 * move through, a hard gate blocks it until the questions are answered.
 */
package com.calvitra.nextgen.enums;

public enum GateMode {
    SOFT_GATE,
    HARD_GATE
}
