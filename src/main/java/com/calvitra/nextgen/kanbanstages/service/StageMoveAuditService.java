/*
 * Keeps the stage-move history of board cards (kanban_stage_move) and the gate answers given on
 * each move (kanban_gate_response). A gated move writes one row per crossed gate, all sharing one
 * move group id; a move across no gate writes nothing. Deleting a stage writes one migration row
 * per card moved out of it, and deleting an entity deletes its history.
 */
package com.calvitra.nextgen.kanbanstages.service;

import static com.calvitra.documentstore.db.Tables.KANBAN_GATE_RESPONSE;
import static com.calvitra.documentstore.db.Tables.KANBAN_STAGE_MOVE;

import com.calvitra.nextgen.dto.GateSubmission;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.enums.GateMode;
import com.calvitra.nextgen.enums.GateOutcome;
import com.calvitra.nextgen.enums.MoveDirection;
import com.calvitra.nextgen.kanban.dto.CrossedGate;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class StageMoveAuditService {

    /** Direction stored for a card moved because its stage was deleted. */
    public static final String STAGE_DELETED_DIRECTION = "STAGE_DELETED";

    private final DSLContext dslContext;

    /** Everything about one card move that the audit needs. */
    public record MoveContext(int workspaceId, BoardType boardType, long entityId, String username,
                              MoveDirection direction, GateMode gateMode, List<CrossedGate> crossed,
                              GateSubmission gate) {
    }

    /** One gate answer as recorded: the question text as it was asked and the answer. */
    public record RecordedResponse(Integer questionId, String questionText, String answer) {
    }

    /** One crossed gate as recorded. */
    public record RecordedGate(String fromStage, String toStage, GateOutcome outcome, String skipNote,
                               List<RecordedResponse> responses) {
    }

    /**
     * A recorded move: its group id, the stage the card left and the stage it reached overall, and
     * each crossed gate in the order the card crossed them (empty for a move across no gate).
     */
    public record RecordedMove(UUID moveGroupId, String overallFromStage, String overallToStage,
                               List<RecordedGate> gates) {
    }

    public RecordedMove recordMove(MoveContext context) {
        UUID groupId = UUID.randomUUID();
        List<CrossedGate> crossed = context.crossed() == null ? List.of() : context.crossed();
        if (crossed.isEmpty()) {
            return new RecordedMove(groupId, null, null, List.of());
        }
        boolean forward = context.direction() == MoveDirection.FORWARD;
        List<CrossedGate> inOrder = new ArrayList<>(crossed);
        if (!forward) {
            java.util.Collections.reverse(inOrder);
        }
        GateSubmission gate = context.gate();
        Map<Integer, String> answers = new HashMap<>();
        if (gate != null) {
            gate.answersOrEmpty().forEach(a -> answers.put(a.questionId(), a.answer()));
        }
        GateOutcome submitted = gate == null || gate.outcome() == null ? GateOutcome.PASSED : gate.outcome();

        List<RecordedGate> recorded = new ArrayList<>();
        for (CrossedGate crossedGate : inOrder) {
            String from = forward ? crossedGate.fromStage() : crossedGate.toStage();
            String to = forward ? crossedGate.toStage() : crossedGate.fromStage();
            boolean hasQuestions = forward && !crossedGate.questionsOrEmpty().isEmpty();
            GateOutcome outcome = hasQuestions ? submitted : GateOutcome.NOT_APPLICABLE;
            String skipNote = outcome == GateOutcome.SKIPPED && gate != null ? gate.skipNote() : null;
            long moveId = insertMove(context.workspaceId(), context.boardType(), context.entityId(), context.username(),
                    from, to, context.direction().name(), outcome.name(), skipNote, groupId);
            List<RecordedResponse> responses = new ArrayList<>();
            if (outcome == GateOutcome.PASSED) {
                int position = 0;
                for (StageQuestion question : crossedGate.questionsOrEmpty()) {
                    String answer = answers.get(question.getId());
                    insertResponse(moveId, question, answer, position++);
                    responses.add(new RecordedResponse(question.getId(), question.getText(), answer));
                }
            }
            recorded.add(new RecordedGate(from, to, outcome, skipNote, responses));
        }
        return new RecordedMove(groupId, recorded.get(0).fromStage(), recorded.get(recorded.size() - 1).toStage(),
                recorded);
    }

    /** Records that the card was moved out of a deleted stage into another one. */
    public void recordStageDeletionMigration(int workspaceId, BoardType boardType, Long entityId, String username,
                                             String fromStageName, String toStageName) {
        insertMove(workspaceId, boardType, entityId, username, fromStageName, toStageName,
                STAGE_DELETED_DIRECTION, GateOutcome.NOT_APPLICABLE.name(), null, UUID.randomUUID());
    }

    /** Deletes the whole move history (and its gate answers) of one card. */
    public void deleteAuditForEntity(BoardType boardType, long entityId) {
        var moveIds = DSL.select(KANBAN_STAGE_MOVE.ID).from(KANBAN_STAGE_MOVE)
                .where(KANBAN_STAGE_MOVE.BOARD_TYPE.eq(boardType.name()))
                .and(KANBAN_STAGE_MOVE.ENTITY_ID.eq(entityId));
        dslContext.deleteFrom(KANBAN_GATE_RESPONSE).where(KANBAN_GATE_RESPONSE.MOVE_ID.in(moveIds)).execute();
        dslContext.deleteFrom(KANBAN_STAGE_MOVE)
                .where(KANBAN_STAGE_MOVE.BOARD_TYPE.eq(boardType.name()))
                .and(KANBAN_STAGE_MOVE.ENTITY_ID.eq(entityId))
                .execute();
    }

    private long insertMove(int workspaceId, BoardType boardType, long entityId, String username, String from,
                            String to, String direction, String outcome, String skipNote, UUID groupId) {
        Number id = dslContext.insertInto(KANBAN_STAGE_MOVE)
                .set(KANBAN_STAGE_MOVE.WORKSPACE_ID, workspaceId)
                .set(KANBAN_STAGE_MOVE.BOARD_TYPE, boardType.name())
                .set(KANBAN_STAGE_MOVE.ENTITY_ID, entityId)
                .set(KANBAN_STAGE_MOVE.MOVED_BY, username)
                .set(KANBAN_STAGE_MOVE.MOVED_AT, DSL.field("now()", KANBAN_STAGE_MOVE.MOVED_AT.getDataType()))
                .set(KANBAN_STAGE_MOVE.FROM_STAGE_NAME, from)
                .set(KANBAN_STAGE_MOVE.TO_STAGE_NAME, to)
                .set(KANBAN_STAGE_MOVE.DIRECTION, direction)
                .set(KANBAN_STAGE_MOVE.GATE_OUTCOME, outcome)
                .set(KANBAN_STAGE_MOVE.SKIP_NOTE, skipNote)
                .set(KANBAN_STAGE_MOVE.MOVE_GROUP_ID, groupId)
                .returningResult(KANBAN_STAGE_MOVE.ID)
                .fetchOne(KANBAN_STAGE_MOVE.ID);
        return id.longValue();
    }

    private void insertResponse(long moveId, StageQuestion question, String answer, int position) {
        dslContext.insertInto(KANBAN_GATE_RESPONSE)
                .set(KANBAN_GATE_RESPONSE.MOVE_ID, DSL.val(moveId).cast(KANBAN_GATE_RESPONSE.MOVE_ID.getDataType()))
                .set(KANBAN_GATE_RESPONSE.QUESTION_ID, question.getId())
                .set(KANBAN_GATE_RESPONSE.QUESTION_TEXT, question.getText())
                .set(KANBAN_GATE_RESPONSE.QUESTION_TYPE, question.getType() == null ? null : question.getType().name())
                .set(KANBAN_GATE_RESPONSE.ANSWER, answer)
                .set(KANBAN_GATE_RESPONSE.POSITION, position)
                .execute();
    }
}
