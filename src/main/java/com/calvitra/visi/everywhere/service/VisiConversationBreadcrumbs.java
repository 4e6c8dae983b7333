/*
 * Adds an area, module label, owner-record name and archived flag to conversation summaries. The
 * public describe first walks the whole list to collect owner references from catalogued pages. It
 * groups their ids by owner type and fetches each type once, then maps every conversation through
 * the per-row describe, which reads from that shared map. Both passes derive owner references
 * through ownerRef, so the keys stored by owners are the keys looked up later. The returned list
 * keeps the input order.
 */
package com.calvitra.visi.everywhere.service;

import com.calvitra.activitylog.enums.Area;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.visi.conversation.dto.VisiConversationSummary;
import com.calvitra.visi.everywhere.dto.VisiActivityTarget;
import com.calvitra.visi.everywhere.dto.VisiPageDefinition;
import com.calvitra.visi.everywhere.repository.VisiRecordOwnerRepository;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Inflates conversation-history rows with a display path — product area, page/module name and
 * owning-record name — from the catalogued page's activity target plus one batched record lookup.
 *
 * <p>A conversation whose page is not catalogued is returned unchanged.</p>
 */
@Component
@RequiredArgsConstructor
public class VisiConversationBreadcrumbs {

    private final VisiPageCatalog pageCatalog;
    private final VisiRecordOwnerRepository recordOwnerRepository;

    /** Inflates rows read under {@code workspaceId}; the record lookups are confined to that
     * workspace. */
    public List<VisiConversationSummary> describe(int workspaceId, List<VisiConversationSummary> conversations) {
        // All owners are resolved up front, so describing the rows issues no further queries.
        Map<OwnerRef, VisiRecordOwnerRepository.VisiRecordOwner> owners = owners(workspaceId, conversations);
        return conversations.stream()
                .map(conversation -> describe(conversation, owners))
                .toList();
    }

    private VisiConversationSummary describe(VisiConversationSummary conversation,
                                             Map<OwnerRef, VisiRecordOwnerRepository.VisiRecordOwner> owners) {
        VisiPageDefinition page = pageCatalog.find(conversation.pageId()).orElse(null);
        if (page == null) {
            return conversation;
        }
        VisiActivityTarget target = page.activityTarget();
        // Area and module label both come from the page's activity target, evaluated against this
        // conversation's params; without a target both start as null.
        Area area = target == null ? null : target.area(paramsOf(conversation));
        String module = target == null ? null : target.moduleLabel(paramsOf(conversation));
        // When the target gives no module label, the page's own breadcrumb label is used instead.
        if (module == null) {
            module = page.breadcrumbLabel();
        }
        // An owner id that the fetch did not return, or an uncatalogued owner type, leaves owner
        // null, and the row then gets no record name.
        var owner = ownerRef(conversation, page)
                .map(owners::get)
                .orElse(null);
        // The owner name is trimmed, and a blank name becomes null. The archived flag is set only
        // to TRUE, and only for an archived owner; a live or missing owner leaves it null rather
        // than FALSE.
        return conversation.withBreadcrumb(area == null ? null : area.name(), module,
                owner == null ? null : StringUtils.trimToNull(owner.name()),
                owner == null || !owner.archived() ? null : Boolean.TRUE);
    }

    /** One batched name lookup per distinct owner type across the page. */
    private Map<OwnerRef, VisiRecordOwnerRepository.VisiRecordOwner> owners(
            int workspaceId, List<VisiConversationSummary> conversations) {
        // An EnumMap of HashSets removes duplicates, so ten chats about the same proposal put a
        // single id into the proposal fetch.
        Map<EntityTypeEnum, Set<Integer>> idsByType = new EnumMap<>(EntityTypeEnum.class);
        for (VisiConversationSummary conversation : conversations) {
            // The catalogued page's activity target names which params hold the owner.
            pageCatalog.find(conversation.pageId())
                    .flatMap(page -> ownerRef(conversation, page))
                    .ifPresent(ref -> idsByType.computeIfAbsent(ref.type(), type -> new HashSet<>())
                            .add(ref.id()));
        }
        Map<OwnerRef, VisiRecordOwnerRepository.VisiRecordOwner> owners = new HashMap<>();
        // One fetch per owner type, with results re-keyed by (type, id) so that ids shared across
        // types stay distinct.
        idsByType.forEach((ownerType, ids) ->
                fetch(workspaceId, ownerType, ids).forEach((id, owner) ->
                        owners.put(new OwnerRef(ownerType, id), owner)));
        return owners;
    }

    private Map<Integer, VisiRecordOwnerRepository.VisiRecordOwner> fetch(int workspaceId,
                                                                          EntityTypeEnum ownerType, Set<Integer> ids) {
        // Owner types without a record lookup contribute no owners instead of failing.
        return switch (ownerType) {
            case PROPOSAL -> recordOwnerRepository.fetchProposals(workspaceId, ids);
            case MISC_ANALYSIS -> recordOwnerRepository.fetchMiscAnalyses(workspaceId, ids);
            case OPPORTUNITY -> recordOwnerRepository.fetchOpportunities(workspaceId, ids);
            case CONTRACT -> recordOwnerRepository.fetchContracts(workspaceId, ids);
            default -> Map.of();
        };
    }

    private static Optional<OwnerRef> ownerRef(VisiConversationSummary conversation,
                                               VisiPageDefinition page) {
        VisiActivityTarget target = page.activityTarget();
        // The page must name both the param holding the owner type and the param holding the owner
        // id; otherwise the conversation has no owner.
        if (target == null || target.ownerTypeParam() == null || target.ownerIdParam() == null) {
            return Optional.empty();
        }
        Map<String, String> params = paramsOf(conversation);
        EntityTypeEnum ownerType = VisiRecordParams.ownerType(params.get(target.ownerTypeParam()));
        Integer ownerId = VisiRecordParams.identifier(params.get(target.ownerIdParam()));
        // If either raw param is missing or does not convert, there is no owner reference.
        if (ownerType == null || ownerId == null) {
            return Optional.empty();
        }
        return Optional.of(new OwnerRef(ownerType, ownerId));
    }

    private static Map<String, String> paramsOf(VisiConversationSummary conversation) {
        Map<String, String> params = conversation.pageParams();
        // Null params are treated as an empty map, so param lookups return null instead of
        // throwing.
        return params == null ? Map.of() : params;
    }

    /**
     * As a record it gets equals and hashCode over type and id, which is what lets it serve as the
     * owners map key.
     */
    private record OwnerRef(EntityTypeEnum type, int id) {
    }
}
