package com.calvitra.terms;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One export setting shown in a report's settings block: its label and value. */
@Getter
@AllArgsConstructor
public class ExportSettingInfo {
    private final String name;
    private final String value;
}
