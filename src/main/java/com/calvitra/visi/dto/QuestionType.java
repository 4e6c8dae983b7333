package com.calvitra.visi.dto;

/** How a clarifying question is answered. */
public enum QuestionType {
    SINGLE_SELECT
}
