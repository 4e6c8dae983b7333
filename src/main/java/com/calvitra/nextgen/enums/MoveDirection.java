/*
 * Direction of a kanban card move relative to the column order.
 */
package com.calvitra.nextgen.enums;

public enum MoveDirection {
    FORWARD,
    BACKWARD
}
