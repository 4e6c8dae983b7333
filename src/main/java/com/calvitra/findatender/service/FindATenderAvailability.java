/*
 * Decides whether Find a Tender may be used: it is available only when gov mode is off.
 * requireAvailable throws FindATenderUnavailableException otherwise. The no-argument constructor
 * reads the mode from SystemUtils once, while the boolean constructor takes it directly.
 */
package com.calvitra.findatender.service;

import com.calvitra.findatender.exception.FindATenderUnavailableException;
import com.calvitra.utils.SystemUtils;

import org.springframework.stereotype.Component;

@Component
public class FindATenderAvailability {

    private final boolean govMode;

    public FindATenderAvailability() {
        this(SystemUtils.isGovMode());
    }

    public FindATenderAvailability(boolean govMode) {
        this.govMode = govMode;
    }

    public boolean isAvailable() {
        return !govMode;
    }

    public void requireAvailable() {
        if (!isAvailable()) {
            throw new FindATenderUnavailableException();
        }
    }
}
