/*
 * Reads and rewrites a workspace user's ordered pinned prompts in VISI_PINNED_PROMPT through jOOQ.
 * Order lives in the POSITION column: replaceForUser writes each pin's list index there and
 * findForUser sorts by it, so a saved list reads back in the same order. The delete and insert are
 * separate statements, so they succeed or fail together only inside a surrounding transaction.
 */
package com.calvitra.prompts.repository;

import static com.calvitra.documentstore.db.Tables.VISI_PINNED_PROMPT;

import com.calvitra.documentstore.db.tables.records.VisiPinnedPromptRecord;
import com.calvitra.prompts.dto.PinnedPrompt;

import java.util.List;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.jooq.InsertValuesStep4;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class PinnedPromptsRepository {

    private final DSLContext dslContext;

    /**
     * All of a user's pinned prompts, in their saved order.
     */
    public List<PinnedPrompt> findForUser(int workspaceUserId) {
        // Each row maps to a PinnedPrompt by category id and title; a user with no rows gets an
        // empty list.
        return dslContext.select(VISI_PINNED_PROMPT.CATEGORY_ID,
                        VISI_PINNED_PROMPT.PROMPT_TITLE)
                .from(VISI_PINNED_PROMPT)
                .where(VISI_PINNED_PROMPT.WORKSPACE_USER_ID.eq(workspaceUserId))
                .orderBy(VISI_PINNED_PROMPT.POSITION)
                .fetch(record -> new PinnedPrompt(record.value1(), record.value2()));
    }

    /**
     * Replaces the user's entire pinned list: drop the old rows, insert the new ones in order.
     *
     * @param pins the full desired list, in order
     */
    public void replaceForUser(int workspaceUserId, List<PinnedPrompt> pins) {
        // Deleting every existing row first means the new list fully replaces the old one rather
        // than merging with it.
        dslContext.deleteFrom(VISI_PINNED_PROMPT)
                .where(VISI_PINNED_PROMPT.WORKSPACE_USER_ID.eq(workspaceUserId))
                .execute();

        // An empty list therefore clears all pins and skips building an insert with no value rows.
        if (pins.isEmpty()) {
            return;
        }

        // position is the list index.
        InsertValuesStep4<VisiPinnedPromptRecord, Integer, Integer, String, Integer> insert =
                dslContext.insertInto(VISI_PINNED_PROMPT,
                        VISI_PINNED_PROMPT.WORKSPACE_USER_ID, VISI_PINNED_PROMPT.CATEGORY_ID,
                        VISI_PINNED_PROMPT.PROMPT_TITLE, VISI_PINNED_PROMPT.POSITION);

        // For pins [A, B] this adds rows with positions 0 and 1; all rows go into one multi-row
        // insert, and duplicate pins are not filtered here.
        IntStream.range(0, pins.size())
                .forEach(i -> insert.values(workspaceUserId, pins.get(i).categoryId(),
                        pins.get(i).title(), i));

        insert.execute();
    }

}
