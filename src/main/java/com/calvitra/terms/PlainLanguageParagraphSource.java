/*
 * Answers PlainLanguageStats with the paragraphs of one library document, tagged for the requested
 * readability metrics in the given language, by asking a TermListManager for the current user.
 */
package com.calvitra.terms;

import com.calvitra.common.ContextManagerService;
import com.calvitra.plainlanguage.PlainLanguageStats;
import com.calvitra.report.TermListManager;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/** The paragraphs of a library document tagged with their readability issues, for PlainLanguageStats. */
@Component
@RequiredArgsConstructor
public class PlainLanguageParagraphSource implements PlainLanguageStats.ParagraphSource {

    private final ContextManagerService contextManagerService;

    @Override
    public List<ParagraphInfo> paragraphsOf(int folderId, String documentName, String[] metrics, String language) {
        // A TermListManager is built on each call, so the username is read from the context at
        // call time, not when this component is created.
        return new TermListManager(contextManagerService.getContext().getUsername())
                .getPlainLanguageInstances(metrics, folderId, documentName, language);
    }
}
