/*
 * The two kanban boards, stored by name in KANBAN_BOARDS.BOARD_TYPE.
 */
package com.calvitra.nextgen.enums;

public enum BoardType {
    OPPORTUNITY,
    PROPOSAL
}
