/*
 * Manages a workspace's kanban stages, shared between opportunity and proposal boards through a
 * board-specific repository that subclasses supply. Reads load the stages, attach each stage's
 * gate questions and terminal flag, and then add the board's gate mode. A save validates the
 * submission, splits it into deletions, updates and insertions against the stored stages, and
 * applies them in that order inside one transaction. Any cards on a deleted stage are audited,
 * announced and moved to a neighbouring stage before the delete. Imports are planned by matching
 * names, and the plan fails when stages left out of the file still hold cards.
 */
package com.calvitra.nextgen.kanbanstages.service;

import com.calvitra.common.ContextManagerService;
import com.calvitra.entityassignment.EntityType;
import com.calvitra.exception.LockingException;
import com.calvitra.nextgen.enums.BoardType;
import com.calvitra.nextgen.enums.GateMode;
import com.calvitra.nextgen.enums.QuestionType;
import com.calvitra.nextgen.exception.StagesException;
import com.calvitra.nextgen.kanban.service.KanbanStageMoveNotifier;
import com.calvitra.nextgen.kanbanstages.dto.BaseStagesResponse;
import com.calvitra.nextgen.kanbanstages.dto.StageDTO;
import com.calvitra.nextgen.kanbanstages.dto.StageQuestion;
import com.calvitra.nextgen.kanbanstages.exception.StageDuplicateNameException;
import com.calvitra.nextgen.kanbanstages.exception.StagesImportException;
import com.calvitra.nextgen.kanbanstages.repository.StageQuestionsRepository;
import com.calvitra.nextgen.kanbanstages.repository.StagesRepository;
import com.calvitra.nextgen.kanbanstages.stagesimport.ImportedStage;
import com.calvitra.nextgen.kanbanstages.stagesimport.PlannedStage;
import com.calvitra.nextgen.kanbanstages.stagesimport.StagesImportErrorCode;
import com.calvitra.settings.service.SettingsService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.annotation.Transactional;

/**
 * Shared stage-management logic for opportunities and proposals.
 *
 * <p>Delegates to a board-type-specific repository and the existing
 * {@link ContextManagerService} for user/workspace context. Order-of-operations
 * and case-insensitive validation lives in {@link #updateStages}.
 */
@Slf4j
public abstract class StagesService<D extends StageDTO, R extends BaseStagesResponse>
		extends SettingsService {

	/**
	 * A multiple-choice question is rejected by validateQuestion unless it has at least this many
	 * non-blank options.
	 */
	private static final int MIN_CHOICE_OPTIONS = 2;

	protected StagesService(ContextManagerService contextManagerService,
							StageQuestionsRepository stageQuestionsRepository,
							StageMoveAuditService stageMoveAuditService,
							KanbanStageMoveNotifier kanbanStageMoveNotifier) {
		super(contextManagerService);
		this.stageQuestionsRepository = stageQuestionsRepository;
		this.stageMoveAuditService = stageMoveAuditService;
		this.kanbanStageMoveNotifier = kanbanStageMoveNotifier;
	}

	/**
	 * Reads questions by board, keyed by stage id, and replaces one column's questions at a time.
	 */
	private final StageQuestionsRepository stageQuestionsRepository;

	/**
	 * Deleting a stage migrates its entities into an adjacent stage; each move is
	 * audited and announced.
	 */
	private final StageMoveAuditService stageMoveAuditService;

	private final KanbanStageMoveNotifier kanbanStageMoveNotifier;

	/**
	 * Every repository access goes through this call, so one subclass choice decides the board
	 * type for all stage work here.
	 */
	protected abstract StagesRepository<D> getRepository();

	/** Factory for the response wrapper. Subclasses set the typed stages field. */
	protected abstract R buildResponse(List<D> stages);

	/**
	 * Load a workspace's stages WITHOUT touching the gate mode: each stage with its
	 * questions and terminal flag filled in. {@link #getStages} delegates here and then
	 * adds the workspace gate mode.
	 */
	public List<D> getStagesWithQuestions(int workspaceId) {
		// This list is later filled in place by enrichWithGateData, so callers receive the same
		// objects with their questions and terminal flags set.
		List<D> stages = getRepository().getStages(workspaceId);
		enrichWithGateData(workspaceId, stages);
		return stages;
	}

	public R getStages(int workspaceId) {
		// When the workspace has no board, applyGateMode does nothing and the response keeps
		// whatever gate mode buildResponse gave it.
		R response = buildResponse(getStagesWithQuestions(workspaceId));
		applyGateMode(workspaceId, response);
		return response;
	}

	/**
	 * Matches imported stages to the workspace's existing stages by trimmed,
	 * case-insensitive name: a match keeps the existing stage's id and colour,
	 * while new names become new stages.
	 *
	 * <p>Fails with {@link StagesImportException} when stages left out of the
	 * import still hold cards.
	 */
	public List<PlannedStage> planImport(int workspaceId, List<ImportedStage> imported)
			throws StagesImportException {
		// Without a board nothing is looked up, so every imported stage is planned as new, with a
		// null id and colour, and no card check runs.
		Optional<Integer> boardId = getRepository().getBoardIdByWorkspace(workspaceId);
		if (boardId.isEmpty()) {
			// No board means no cards can hold a stage yet.
			return toPlannedStages(imported, Map.of());
		}

		List<D> saved = getRepository().getStages(workspaceId);
		Map<String, D> savedByName = new HashMap<>();
		// Stored names are keyed by matchKey; if two stored stages share a key, putIfAbsent keeps
		// the first one returned by the repository.
		saved.forEach(stage -> savedByName.putIfAbsent(matchKey(stage.getName()), stage));
		Set<String> importedKeys = imported.stream()
				.map(stage -> matchKey(stage.name()))
				.collect(Collectors.toSet());

		// This runs before any plan is built, so a failing import returns no partial plan.
		failIfOmittedStagesHoldCards(boardId.get(), saved, importedKeys);

		return toPlannedStages(imported, savedByName);
	}

	private List<PlannedStage> toPlannedStages(List<ImportedStage> imported, Map<String, D> savedByName) {
		// The output keeps the imported order and the imported spelling of each name; only the id
		// and colour come from the matched stage.
		return imported.stream()
				.map(stage -> toPlannedStage(stage, savedByName.get(matchKey(stage.name()))))
				.toList();
	}

	private String matchKey(String name) {
		// Matching trims the name and lower-cases it with the root locale, so " Won " and "won"
		// produce the same key.
		return name.trim().toLowerCase(Locale.ROOT);
	}

	private PlannedStage toPlannedStage(ImportedStage imported, D matched) {
		if (matched == null) {
			// An unmatched name gives a stage with no id, which updateStages later treats as an
			// insertion.
			return new PlannedStage(null, imported.name(), null, imported.questions());
		}
		return new PlannedStage(matched.getId(), imported.name(), matched.getColor(), imported.questions());
	}

	/** Headline for the import error; the noun is chosen by board type. */
	private static final String CARDS_HEADLINE = "These stages still hold %s and are not in the file:";

	private void failIfOmittedStagesHoldCards(int boardId, List<D> saved, Set<String> importedKeys)
			throws StagesImportException {
		// A stored stage counts only when its key is missing from the import and the repository
		// reports at least one card on it for this board.
		List<String> holdingCards = saved.stream()
				.filter(stage -> !importedKeys.contains(matchKey(stage.getName())))
				.filter(stage -> getRepository().getCountForStage(boardId, stage.getId()) > 0)
				.map(StageDTO::getName)
				.toList();
		if (holdingCards.isEmpty()) {
			return;
		}
		// The noun is "opportunities" for opportunity boards and "proposals" for every other board
		// type.
		String noun = getRepository().getBoardType() == BoardType.OPPORTUNITY ? "opportunities" : "proposals";
		throw new StagesImportException(StagesImportErrorCode.STAGES_HOLD_CARDS,
				String.format(CARDS_HEADLINE, noun), holdingCards);
	}

	private void applyGateMode(int workspaceId, R response) {
		Optional<Integer> boardId = getRepository().getBoardIdByWorkspace(workspaceId);
		// The gate mode is written onto the response only when the workspace has a board.
		boardId.ifPresent(id -> response.setGateMode(getRepository().getGateMode(id)));
	}

	/** Populates each stage with its questions and terminal flag. */
	private void enrichWithGateData(int workspaceId, List<D> stages) {
		// An empty list or a missing board leaves the stages untouched, so their questions and
		// terminal flags stay as the repository returned them.
		if (stages.isEmpty()) {
			return;
		}
		Optional<Integer> boardId = getRepository().getBoardIdByWorkspace(workspaceId);
		if (boardId.isEmpty()) {
			return;
		}
		// The map is keyed by stage id; a stage with no entry gets an empty question list rather
		// than null.
		Map<Integer, List<StageQuestion>> questionsByColumn =
				stageQuestionsRepository.findByBoardId(boardId.get(), workspaceId);
		// The highest non-null position marks the terminal stage; for positions 0, 1 and 2 only
		// the stage at 2 is terminal, and if two stages share the highest position both are. When
		// no stage has a position the maximum is -1 and none is terminal.
		int maxPosition = stages.stream()
				.map(StageDTO::getPosition)
				.filter(Objects::nonNull)
				.mapToInt(Integer::intValue)
				.max()
				.orElse(-1);
		for (D stage : stages) {
			stage.setQuestions(questionsByColumn.getOrDefault(stage.getId(), List.of()));
			stage.setTerminal(stage.getPosition() != null && stage.getPosition() == maxPosition);
		}
	}

	/**
	 * Order-of-operations save:
	 *   1. Validate the gate config and reject blank/duplicate names (case-insensitive) up front.
	 *   2. Classify submitted items: insertions, updates, ID-bearing items absent
	 *      from the submission (= deletions).
	 *   3. Delete 'absent-from-submission' items.
	 *   4. Apply updates with the temp-position swap if needed.
	 *   5. Insert new items.
	 *   6. Save the gate mode and changed questions.
	 *   7. Return the fresh reloaded stages.
	 *
	 * <p>All steps run in a single transaction.
	 */
	@Transactional(rollbackFor = Exception.class)
	public R updateStages(int workspaceId, String username, GateMode gateMode, List<D> submittedStages)
			throws StagesException {
		// Both checks run before anything is read or written, so a bad question or name fails
		// without touching the database; name normalisation also trims names in place, and the
		// later change checks compare those trimmed names.
		validateGateConfig(gateMode, submittedStages);
		normaliseAndValidateNames(submittedStages);

		Map<Integer, D> existingStagesById = fetchExistingStagesById(workspaceId);
		List<D> toInsert = extractNewItems(submittedStages);
		List<D> toUpdate = extractExistingItems(submittedStages);
		// Stored ids missing from the submission are deletions; for stored ids 1, 2, 3 and
		// submitted ids 1 and 3, stage 2 is deleted.
		List<Integer> toDeleteIds = computeIdsToDelete(existingStagesById.keySet(), toUpdate);

		// This must precede the update filters, because they look up each submitted id in this map
		// and compare fields on the stored stage it finds.
		validateAllExistForWorkspace(workspaceId, toUpdate, existingStagesById);

		// The count is taken before any write; for example 3 stored, 3 deleted and 0 new gives 0
		// and rejects the save, while 3 stored, 3 deleted and 1 new is allowed.
		int remainingCount = existingStagesById.size() - toDeleteIds.size() + toInsert.size();
		if (remainingCount < 1) {
			throw new StagesException("Cannot delete all stages. At least one stage must remain.");
		}

		// Deletions run first and use the stored stage snapshot for migration names; insertions
		// come last and receive their new ids, so the question step below also covers new stages.
		handleDeletions(workspaceId, username, toDeleteIds, existingStagesById);
		performUpdates(workspaceId, username, toUpdate, existingStagesById);
		performInsertions(workspaceId, username, toInsert);

		int boardId = resolveBoardId(workspaceId);
		getRepository().updateGateMode(boardId, gateMode);
		// Question changes run after insertion so new stages already carry ids; the gate mode is
		// written for the board even when no stage changed.
		applyQuestionChanges(boardId, workspaceId, username, submittedStages);

		// The result is reloaded from the repository, not built from the submitted objects.
		return getStages(workspaceId);
	}

	/**
	 * Rejects an invalid gate config with a clear message before any stage is written.
	 */
	private void validateGateConfig(GateMode gateMode, List<D> stages) throws StagesException {
		// A null gate mode is rejected; stages whose question list is null are skipped here and
		// also left unchanged by applyQuestionChanges.
		if (gateMode == null) {
			throw new StagesException("Gate mode is required");
		}
		for (D stage : stages) {
			if (stage.getQuestions() == null) {
				continue;
			}
			for (StageQuestion question : stage.getQuestions()) {
				validateQuestion(question);
			}
		}
	}

	private void validateQuestion(StageQuestion question) throws StagesException {
		if (question.getType() == null) {
			throw new StagesException("Question type is required");
		}
		if (question.getText() == null || question.getText().isBlank()) {
			throw new StagesException("Question text must not be blank");
		}
		if (question.getType() == QuestionType.MULTIPLE_CHOICE) {
			List<String> options = question.getOptions();
			// Options must be non-null, have at least two entries, and contain no null or blank
			// entry; ["Yes", " "] fails and ["Yes", "No"] passes.
			boolean valid = options != null && options.size() >= MIN_CHOICE_OPTIONS
					&& options.stream().noneMatch(option -> option == null || option.isBlank());
			if (!valid) {
				throw new StagesException(
						"Multiple choice questions need at least two non-blank options");
			}
		} else if (question.getOptions() != null) {
			throw new StagesException("Only multiple choice questions may have options");
		}
	}

	/**
	 * Replaces each existing column's questions with the submitted set, but only
	 * when the submission actually differs.
	 */
	private void applyQuestionChanges(int boardId, int workspaceId, String username, List<D> submittedStages) {
		Map<Integer, List<StageQuestion>> currentByColumn =
				stageQuestionsRepository.findByBoardId(boardId, workspaceId);
		for (D submitted : submittedStages) {
			// A null question list means leave that stage's questions as they are, whereas an
			// empty list differs from any stored questions and clears them.
			if (submitted.getId() == null || submitted.getQuestions() == null) {
				continue;
			}
			List<StageQuestion> current = currentByColumn.getOrDefault(submitted.getId(), List.of());
			List<StageQuestion> desired = submitted.getQuestions();
			// The column is rewritten only when questionSetChanged finds a difference, so
			// resubmitting identical questions causes no write.
			if (questionSetChanged(current, desired)) {
				stageQuestionsRepository.replaceForColumn(submitted.getId(), desired, username, workspaceId);
			}
		}
	}

	/** Order-sensitive comparison of question type, text and options. */
	private boolean questionSetChanged(List<StageQuestion> current, List<StageQuestion> desired) {
		// A different count is a change at once; otherwise questions are compared pairwise by
		// index, so the same questions in a new order also count as a change.
		if (current.size() != desired.size()) {
			return true;
		}
		for (int i = 0; i < current.size(); i++) {
			StageQuestion a = current.get(i);
			StageQuestion b = desired.get(i);
			if (a.getType() != b.getType()
					|| !java.util.Objects.equals(a.getText(), b.getText())
					|| !sameOptions(a.getOptions(), b.getOptions())) {
				return true;
			}
		}
		return false;
	}

	private boolean sameOptions(List<String> a, List<String> b) {
		// Null options and an empty list compare as equal, so a stored null and a submitted empty
		// list are not a change.
		List<String> normalisedA = a == null ? List.of() : a;
		List<String> normalisedB = b == null ? List.of() : b;
		return normalisedA.equals(normalisedB);
	}

	public void releaseAllLocksForUser(String username) {
		getRepository().unlockAllForUser(username);
	}

	public void updateLock(int workspaceId, String username, Integer id, boolean lock)
			throws LockingException, StagesException {
		// A null id locks or unlocks every stage in the workspace, and each stage goes through the
		// same permission check as a single toggle.
		if (id == null) {
			// Bulk action: lock/unlock every stage in the workspace
			List<D> stages = getRepository().getStages(workspaceId);
			for (D stage : stages) {
				updateLockForItem(stage, workspaceId, username, stage.getId(), lock);
			}
		} else {
			// Single-stage toggle
			D stage = getRepository().getOneStage(id, workspaceId);
			updateLockForItem(stage, workspaceId, username, id, lock);
		}
	}

	private void handleDeletions(int workspaceId, String username, List<Integer> toDeleteIds,
			Map<Integer, D> existingStagesById)
			throws StagesException {
		if (toDeleteIds == null || toDeleteIds.isEmpty()) {
			return;
		}
		int boardId = resolveBoardId(workspaceId);
		for (Integer id : toDeleteIds) {
			// The card count decides whether the stage must be emptied before it is deleted; an
			// empty stage is deleted without any audit or notification.
			int count = getRepository().getCountForStage(boardId, id);

			if (count > 0) {
				// The repository is first asked for the adjacent stage with the flag set to true,
				// and only if that finds none, with it set to false.
				Optional<Integer> targetColumnId = getRepository().getAdjacentStageId(id, workspaceId, true);
				if (targetColumnId.isEmpty()) {
					targetColumnId = getRepository().getAdjacentStageId(id, workspaceId, false);
				}
				if (targetColumnId.isEmpty()) {
					throw new StagesException("Cannot delete stage: no adjacent stage to move items to");
				}

				log.info("Moving {} items from stage {} to stage {}", count, id, targetColumnId.get());
				// The migration is recorded before the move because recordDeletionMigration reads
				// the entity ids still in the deleted column; after the move that column would be
				// empty.
				recordDeletionMigration(workspaceId, username, id, targetColumnId.get(), existingStagesById);
				getRepository().moveEntitiesToColumn(boardId, id, targetColumnId.get());
			}

			// The stage is deleted whether or not it held cards.
			getRepository().deleteStage(boardId, id);
		}
	}

	/**
	 * Writes one stage history entry plus one stage-move notification per entity about
	 * to be migrated off a deleted stage. Must be called before the entities are moved.
	 */
	private void recordDeletionMigration(int workspaceId, String username, int deletedStageId,
			int targetStageId, Map<Integer, D> existingStagesById) {
		List<Long> entityIds = getRepository().getEntityIdsInColumn(deletedStageId, workspaceId);
		if (entityIds.isEmpty()) {
			return;
		}

		BoardType boardType = getRepository().getBoardType();
		EntityType entityType = toEntityType(boardType);
		// Names come from the snapshot taken before any write, so a target stage that is renamed
		// later in the same save is still reported under its stored name; an id missing from the
		// snapshot yields null.
		String fromStageName = stageName(existingStagesById, deletedStageId);
		String toStageName = stageName(existingStagesById, targetStageId);

		// Each migrated entity gets its own history entry and its own notification, so moving 5
		// cards produces 5 of each.
		for (Long entityId : entityIds) {
			stageMoveAuditService.recordStageDeletionMigration(
					workspaceId, boardType, entityId, username, fromStageName, toStageName);
			kanbanStageMoveNotifier.notifyStageMove(
					workspaceId, entityType, entityId.intValue(), null, fromStageName, toStageName, username);
		}
	}

	private EntityType toEntityType(BoardType boardType) {
		return boardType == BoardType.OPPORTUNITY ? EntityType.OPPORTUNITY : EntityType.PROPOSAL;
	}

	private String stageName(Map<Integer, D> stagesById, int stageId) {
		D stage = stagesById.get(stageId);
		return stage == null ? null : stage.getName();
	}

	private int resolveBoardId(int workspaceId) throws StagesException {
		// Every write path needs a board; without one the save fails with a StagesException that
		// names the workspace.
		return getRepository().getBoardIdByWorkspace(workspaceId)
			.orElseThrow(() -> new StagesException(
				"No kanban board found for workspace " + workspaceId));
	}

	private void normaliseAndValidateNames(List<D> submittedStages) throws StagesException {
		Set<String> seenNames = new HashSet<>();
		for (D stage : submittedStages) {
			// A null name is treated as blank, and surrounding whitespace is stripped before the
			// duplicate check.
			String trimmedName = stage.getName() == null ? "" : stage.getName().trim();
			if (trimmedName.isEmpty()) {
				throw new StagesException("Stage name cannot be blank");
			}
			stage.setName(trimmedName);
			// Duplicates are found case-insensitively, so "Won" and "won" in one submission raise
			// StageDuplicateNameException for the second.
			if (!seenNames.add(trimmedName.toLowerCase())) {
				throw new StageDuplicateNameException(trimmedName);
			}
		}
	}

	private Map<Integer, D> fetchExistingStagesById(int workspaceId) {
		return getRepository().getStages(workspaceId).stream()
			.filter(stage -> stage.getId() != null)
			.collect(Collectors.toMap(StageDTO::getId, stage -> stage));
	}

	private List<D> extractNewItems(List<D> submittedStages) {
		return submittedStages.stream()
			.filter(stage -> stage.getId() == null)
			.toList();
	}

	private List<D> extractExistingItems(List<D> submittedStages) {
		return submittedStages.stream()
			.filter(stage -> stage.getId() != null)
			.toList();
	}

	private List<Integer> computeIdsToDelete(Set<Integer> existingIds, List<D> toUpdate) {
		Set<Integer> submittedIds = toUpdate.stream()
			.map(StageDTO::getId)
			.collect(Collectors.toSet());
		return existingIds.stream()
			.filter(id -> !submittedIds.contains(id))
			.toList();
	}

	private void performUpdates(int workspaceId, String username, List<D> toUpdate,
			Map<Integer, D> existingStagesById)
			throws StagesException {
		if (toUpdate == null || toUpdate.isEmpty()) {
			return;
		}

		// One stage can appear in both lists when its name or colour and its position all changed.
		List<D> itemsWithNonPositionChanges = filterNonPositionChangedItems(toUpdate, existingStagesById);
		List<D> itemsWithPositionChanges = filterPositionChangedItems(toUpdate, existingStagesById);

		// If no field differs from the stored values the board is not resolved and nothing is
		// written.
		if (itemsWithNonPositionChanges.isEmpty() && itemsWithPositionChanges.isEmpty()) {
			return;
		}

		int boardId = resolveBoardId(workspaceId);

		// Name and colour edits are written before the position pass and do not send positions.
		for (D stage : itemsWithNonPositionChanges) {
			getRepository().updateStageWithoutPosition(boardId, stage, username);
		}

		if (!itemsWithPositionChanges.isEmpty()) {
			// The temporary-position call takes only the board id, and after it every submitted
			// existing stage has its position written, not only the stages that moved.
			getRepository().setTemporaryPositions(boardId);
			for (D stage : toUpdate) {
				getRepository().updateStagePosition(boardId, stage.getId(), stage.getPosition(), username);
			}
		}
	}

	private List<D> filterNonPositionChangedItems(List<D> items, Map<Integer, D> existingStagesById) {
		return items.stream()
			.filter(item -> hasNonPositionChanges(item, existingStagesById.get(item.getId())))
			.toList();
	}

	private List<D> filterPositionChangedItems(List<D> items, Map<Integer, D> existingStagesById) {
		return items.stream()
			.filter(item -> hasPositionChanges(item, existingStagesById.get(item.getId())))
			.toList();
	}

	private boolean hasNonPositionChanges(D updated, D existing) {
		// Name and colour are compared null-safely, so a stage whose stored colour is null and
		// whose submitted colour is null counts as unchanged.
		if (!safeEquals(updated.getName(), existing.getName())) {
			return true;
		}
		return !safeEquals(updated.getColor(), existing.getColor());
	}

	private boolean hasPositionChanges(D updated, D existing) {
		return !safeEquals(updated.getPosition(), existing.getPosition());
	}

	private void validateAllExistForWorkspace(int workspaceId, List<D> items,
			Map<Integer, D> existingStagesById)
			throws StagesException {
		for (D item : items) {
			if (!existingStagesById.containsKey(item.getId())) {
				throw new StagesException("Stage id " + item.getId() + " does not belong to workspace " + workspaceId);
			}
		}
	}

	/**
	 * Two nulls are equal, one null is unequal, and otherwise the values' own equals decides, so
	 * Integer positions compare by value.
	 */
	private boolean safeEquals(Object a, Object b) {
		if (a == null && b == null) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		return a.equals(b);
	}

	private void performInsertions(int workspaceId, String username, List<D> newItems)
			throws StagesException {
		if (newItems == null || newItems.isEmpty()) {
			return;
		}
		int boardId = resolveBoardId(workspaceId);
		for (D stage : newItems) {
			// The generated id is written back onto the submitted object, which lets
			// applyQuestionChanges store the new stage's questions.
			Integer newStageId = getRepository().insertStage(boardId, stage, username);
			stage.setId(newStageId);
		}
	}

	private void updateLockForItem(D stage, int workspaceId, String username, Integer id, boolean lock)
			throws LockingException, StagesException {
		// A null locked flag counts as unlocked.
		boolean locked = stage.getLocked() != null && stage.getLocked().booleanValue();
		// When canUpdateLock returns false the stage's lock is left as it is and nothing is raised
		// here.
		if (canUpdateLock(locked, lock, stage.getUpdatedBy())) {
			getRepository().updateLockForStage(workspaceId, id, lock, username);
		}
	}

}
