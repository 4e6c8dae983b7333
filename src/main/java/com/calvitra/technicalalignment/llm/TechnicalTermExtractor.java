package com.calvitra.technicalalignment.llm;

public class TechnicalTermExtractor {
}
