/*
 * Turns requirement rows into OutlineRequirementDto values for one workspace. Each row's
 * requirement_type_id and ai_requirement_type_id are resolved to RequirementType rows. toDtos
 * first gathers every distinct non-null id across all rows and resolves them with a single
 * findByIds call. It then builds each DTO from its row and the two looked-up types. The single-row
 * toDto takes the same path with a one-element list, so both entry points resolve types
 * identically.
 */
package com.calvitra.proposaloutline.service;

import com.calvitra.documentstore.db.tables.pojos.ProposalOutlineRequirement;
import com.calvitra.documentstore.db.tables.pojos.RequirementType;
import com.calvitra.proposaloutline.dto.OutlineRequirementDto;
import com.calvitra.proposaloutline.repository.RequirementTypeRepository;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Shapes requirement rows into {@link OutlineRequirementDto}s, resolving the persisted
 * type ids ({@code requirement_type_id}, {@code ai_requirement_type_id}) to their
 * requirement type names.
 */
@Component
@RequiredArgsConstructor
public class OutlineRequirementDtoMapper {
  private final RequirementTypeRepository typeRepository;

  public List<OutlineRequirementDto> toDtos(
          Integer workspaceId, List<ProposalOutlineRequirement> rows) {
    // One lookup serves the whole list rather than one per row. An id the repository did not
    // return gets null from the map, so that DTO carries null type fields.
    Map<Integer, RequirementType> typesById = typesFor(workspaceId, rows);
    return rows.stream()
            .map(r -> toDto(r, typesById.get(r.getRequirementTypeId()),
                    typesById.get(r.getAiRequirementTypeId())))
            .toList();
  }

  public OutlineRequirementDto toDto(Integer workspaceId, ProposalOutlineRequirement row) {
    // List.of rejects a null row. toDtos yields exactly one DTO per input row in input order, so
    // index 0 is this row's DTO.
    return toDtos(workspaceId, List.of(row)).get(0);
  }

  /** Both type ids the rows point at, resolved in one batched lookup. */
  public Map<Integer, RequirementType> typesFor(
          Integer workspaceId, List<ProposalOutlineRequirement> rows) {
    // Both id columns feed one list. For example, rows with ids (3, 7) and (3, null) give [3, 7]:
    // the null is dropped and the repeated 3 is kept once.
    List<Integer> ids = rows.stream()
            .flatMap(r -> Stream.of(r.getRequirementTypeId(), r.getAiRequirementTypeId()))
            .filter(Objects::nonNull)
            .distinct()
            .toList();
    // The map is keyed by type id and holds only the types findByIds returned for this workspace.
    return typeRepository.findByIds(workspaceId, ids).stream()
            .collect(Collectors.toMap(RequirementType::getId, Function.identity()));
  }

  /** Builds the DTO for one row; a missing type leaves its name and colour null. */
  private static OutlineRequirementDto toDto(
          ProposalOutlineRequirement r, RequirementType type, RequirementType aiType) {
    // The resolved name fills both the one-element type list and the type name field. With no
    // type, the list is empty rather than a list holding null.
    String typeName = type == null ? null : type.getName();
    return new OutlineRequirementDto(
            r.getId(),
            r.getRefLabel(),
            r.getOrderIndex(),
            r.getRestatedText(),
            r.getVerbatimQuote(),
            r.getSourceDocumentId(),
            r.getParagraphIndexStart(),
            r.getParagraphIndexEnd(),
            r.getSectionRef(),
            r.getPageNumber(),
            typeName == null ? List.of() : List.of(typeName),
            r.getVerification(),
            r.getOrigin(),
            r.getStatus(),
            r.getRelevance(),
            r.getRequirementTypeId(),
            typeName,
            type == null ? null : type.getColour(),
            r.getAiRequirementTypeId(),
            aiType == null ? null : aiType.getName(),
            r.getModifiedBy(),
            isoInstant(r.getModifiedDate()),
            r.getCreatedBy(),
            isoInstant(r.getCreatedDate()));
  }

  /**
   * Converts to the instant's ISO-8601 text in UTC, whatever offset was stored. A null timestamp
   * stays null.
   */
  private static String isoInstant(OffsetDateTime timestamp) {
    return timestamp == null ? null : timestamp.toInstant().toString();
  }
}
