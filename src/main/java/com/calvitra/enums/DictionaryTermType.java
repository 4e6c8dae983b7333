/*
 * How the name of a dictionary term is matched in text: as a literal phrase (STRING), with *
 * and ? wildcards (WILDCARD), or as a regular expression (REGEX). The constant name is the value
 * stored with a term.
 */
package com.calvitra.enums;

public enum DictionaryTermType {
    STRING,
    WILDCARD,
    REGEX
}
