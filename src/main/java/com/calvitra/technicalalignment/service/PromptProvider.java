/*
 * The prompt templates of technical alignment, by name. Genre classification and category
 * reconciliation are rendered with angle-bracket placeholders (<documentText>, <maxCategories>,
 * <documentSummaries>); the extraction and synonym prompts are sent as given, with the paragraph
 * batch and context appended by the caller. The genre answer format (labelled lines, the
 * "Technical Categories" list and the "Document Regions" list) is what ClassificationAnswers,
 * ClassificationCategories and DocumentRegionMap read back. Those two prompts are StringTemplate
 * text: a literal angle bracket would open an expression, so their format hints use [ ].
 */
package com.calvitra.technicalalignment.service;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PromptProvider {

    private static final Map<String, String> PROMPTS = Map.of(
            "classify_document_genre", """
                    You characterise a requirements document so that technical terms can later be
                    extracted from it. Read the sample below; each paragraph starts with its position
                    in the document as a percentage, e.g. [35%].

                    Answer in exactly this format, with no other text:
                    Document Genre: [the kind of document, e.g. statement of work, specification, RFP]
                    Document Subject Matter: [one sentence on what the document is about]
                    Technical Categories:
                    - [a technical domain the document's requirements fall into]
                    - [up to 8 categories, most important first]
                    Document Regions:
                    - [start]-[end]%: [what that part of the document contains]
                    - [cover the whole document from 0 to 100 in order]

                    DOCUMENT SAMPLE:
                    <documentText>
                    """,
            "reconcile_document_categories", """
                    Several documents of one procurement each proposed technical categories. Merge them
                    into one shared list of at most <maxCategories> categories that covers all the
                    documents: combine synonyms and near-duplicates, keep distinct domains apart, and
                    prefer the clearest wording.

                    Answer with the categories only, one per line, each starting with "- ".

                    <documentSummaries>
                    """,
            "extract_technical_terms", """
                    Extract the technical terms from the document passages below: named technologies,
                    systems, standards, protocols, methods, tools, materials and technical capabilities
                    the requirements call for. Leave out generic words, people, organisations, dates and
                    contract administration. Copy each term exactly as it is written in the passages and
                    give it one category, using the document's technical categories where one fits.

                    Reply with a JSON array only, no other text:
                    [{"term":"<term as written>","category":"<category>"}]
                    """,
            "generate_synonyms", """
                    For each technical term below, list the synonyms, abbreviations and expansions a
                    contract document could use for the same thing. Do not list broader or narrower
                    terms.

                    Reply with a JSON object only, mapping each term to its list of synonyms:
                    {"<term>":["<synonym>", ...]}
                    """);

    /**
     * The template of a prompt.
     *
     * @throws IllegalArgumentException for an unknown prompt name
     */
    public String getPrompt(String name) {
        String prompt = PROMPTS.get(name);
        if (prompt == null) {
            throw new IllegalArgumentException("Unknown technical alignment prompt: " + name);
        }
        return prompt;
    }
}
