package com.calvitra.dictionary.dto;

import java.io.File;

/** A dictionary file taken from an imported zip, with the name the dictionary gets. */
public record ImportedDictionary(String name, File file) {

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
}
