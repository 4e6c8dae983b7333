/*
 * An activity target the caller may not see, or that does not exist; answered as 404.
 */
package com.calvitra.activitylog.exception;

import com.calvitra.activitylog.enums.ActivityEntityType;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class ActivityTargetNotFoundException extends RuntimeException {

    public ActivityTargetNotFoundException(ActivityEntityType type, Object id) {
        super("Activity target not found: " + type + " " + id);
    }
}
