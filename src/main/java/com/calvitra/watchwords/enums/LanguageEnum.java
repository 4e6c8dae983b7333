package com.calvitra.watchwords.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Languages a watchword can be restricted to. The constant name, with underscores shown as spaces,
 * is the display name; the value is the code stored with each watchword. All matches every
 * language and is not offered as a choice.
 */
@Getter
@RequiredArgsConstructor
public enum LanguageEnum {

    All("all"),
    English("en"),
    English_US("en-US"),
    English_UK("en-GB"),
    English_AU("en-AU"),
    English_CA("en-CA");

    private final String value;
}
