/*
 * An activity target the caller may not see, or that does not exist; answered as 404.
 */
package com.calvitra.activitylog.exception;

import com.calvitra.activitylog.enums.ActivityEntityType;
import com.calvitra.exception.GenericNotFoundException;

public class ActivityTargetNotFoundException extends GenericNotFoundException {

    public ActivityTargetNotFoundException(ActivityEntityType type, Object id) {
        super("Activity target not found: " + type + " " + id);
    }
}
