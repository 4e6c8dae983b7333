/*
 * 423 body for a record that cannot be archived: the message and the locked items in the way.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LockedErrorResponse {
    private final String message;
    private final List<LockedItem> lockedItems;
}
