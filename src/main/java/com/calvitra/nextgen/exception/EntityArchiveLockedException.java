/*
 * Checked exception for a record that cannot be archived because documents or reports under it
 * are locked by other users; it carries those items.
 */
package com.calvitra.nextgen.exception;

import com.calvitra.nextgen.dto.LockedItem;

import java.util.List;

import lombok.Getter;

@Getter
public class EntityArchiveLockedException extends Exception {

    private final List<LockedItem> lockedItems;

    public EntityArchiveLockedException(List<LockedItem> lockedItems) {
        super("This item cannot be archived while " + lockedItems.size()
                + " of its documents or reports are locked by other users");
        this.lockedItems = List.copyOf(lockedItems);
    }
}
