/*
 * Enumerates the summary and chat call sites, each carrying a fixed public name string exposed
 * through its getter.
 */
package com.calvitra.visi.everywhere.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The Visi Everywhere call sites, each with the public name it goes by.
 */
@Getter
@AllArgsConstructor
public enum VisiEverywhereCallSite {

    SUMMARY("visi-everywhere-summary"),
    CHAT("visi-everywhere-chat");

    private final String publicName;
}
