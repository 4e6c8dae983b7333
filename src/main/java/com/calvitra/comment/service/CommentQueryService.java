/*
 * Serves the read side of comments: one discussion for a single item, comment counts per item of a
 * container, and counts per section of an outline. Every entry point takes the workspace from the
 * current context rather than from its arguments. getDiscussion parses the item reference and
 * resolves it to a container and anchor through the resolver registry. It then looks up the stored
 * target and, if one exists, loads its rows, mentions and users before handing them to the thread
 * assembler. The count queries read live counts keyed by anchor string and turn each anchor back
 * into the item reference form that getDiscussion accepts.
 */
package com.calvitra.comment.service;

import com.calvitra.comment.anchor.OutlineAnchors;
import com.calvitra.comment.domain.CommentContainer;
import com.calvitra.comment.domain.CommentRow;
import com.calvitra.comment.domain.CommentTarget;
import com.calvitra.comment.domain.CommentUser;
import com.calvitra.comment.dto.CommentCountItem;
import com.calvitra.comment.dto.CommentCountsResponse;
import com.calvitra.comment.dto.CommentDiscussionResponse;
import com.calvitra.comment.dto.ItemRef;
import com.calvitra.comment.dto.ItemRefRequest;
import com.calvitra.comment.dto.OutlineCommentCountsResponse;
import com.calvitra.comment.enums.CommentSurface;
import com.calvitra.comment.exception.ContainerNotFoundException;
import com.calvitra.comment.exception.InvalidItemRefException;
import com.calvitra.comment.exception.ItemNotFoundException;
import com.calvitra.comment.parser.ItemRefParser;
import com.calvitra.comment.repository.CommentReadRepository;
import com.calvitra.comment.repository.CommentResolverRepository;
import com.calvitra.comment.resolver.CommentTargetResolverRegistry;
import com.calvitra.common.ContextManagerService;
import com.calvitra.entity.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Orchestrates the read-side use cases: resolving a target, querying the comments, and
 * assembling the discussion.
 *
 * <p>{@code workspaceId} is read from {@link ContextManagerService}; the API does not
 * take a workspace id.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CommentQueryService {

    private final CommentTargetResolverRegistry resolverRegistry;
    private final CommentReadRepository commentReadRepository;
    private final CommentResolverRepository commentResolverRepository;
    private final CommentThreadAssembler commentThreadAssembler;
    private final CommentUserResolver commentUserResolver;
    private final ContextManagerService contextManagerService;

    /**
     * @param surface           the surface the comment is anchored to
     * @param containerId       the owning container (document / proposal / contract / analysis id)
     * @param itemRefRequest   the surface-specific item reference; its keys follow the surface
     */
    public CommentDiscussionResponse getDiscussion(CommentSurface surface, int containerId, ItemRefRequest itemRefRequest)
            throws ContainerNotFoundException, ItemNotFoundException, InvalidItemRefException {

        // Context is read once, so the same workspace and user name feed both resolution and
        // assembly.
        Context context = contextManagerService.getContext();
        int workspaceId = context.getWorkspaceId();

        // Parsing first lets a malformed reference fail before the registry is asked to resolve
        // anything.
        ItemRef itemRef = ItemRefParser.parse(surface, itemRefRequest);
        CommentTarget target = resolverRegistry.resolve(surface, containerId, itemRef, workspaceId);

        // An item that resolves but has never been commented has no target row; it still returns
        // its label with zero comments and no threads instead of failing.
        Optional<Long> targetId = commentReadRepository.findTargetId(target.container(), target.anchor());
        if (targetId.isEmpty()) {
            return emptyDiscussion(surface, containerId, target);
        }

        CommentThreadAssembler.AssembledDiscussion assembled =
                loadDiscussion(targetId.get(), workspaceId, context.getUsername());
        return new CommentDiscussionResponse(surface.name(), containerId, target.itemLabel(),
                assembled.commentCount(), assembled.threads());
    }

    /**
     * Resolves the container and returns live comment counts per commented item,
     * keyed by the same item reference {@link #getDiscussion} accepts.
     */
    public CommentCountsResponse getCounts(CommentSurface surface, int containerId)
            throws ContainerNotFoundException {

        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        CommentContainer container = resolverRegistry.resolveContainer(surface, containerId, workspaceId);
        Map<String, Integer> countsByAnchor = commentReadRepository.countLiveCommentsByAnchor(container);

        // With no commented items, the registry is not asked to describe anything, and the
        // response carries an empty list.
        if (countsByAnchor.isEmpty()) {
            return new CommentCountsResponse(surface.name(), containerId, List.of());
        }

        // describeAll maps each anchor to the request-shaped item reference that getDiscussion
        // accepts, so a client can open a discussion from a count entry.
        Map<String, ItemRefRequest> describedByAnchor =
                resolverRegistry.describeAll(surface, container, countsByAnchor.keySet());

        return new CommentCountsResponse(surface.name(), containerId,
                toCountItems(countsByAnchor, describedByAnchor));
    }

    /**
     * Live comment counts on the sections of one outline and their sum.
     *
     * <p>Each item is keyed by the section id read from its anchor.
     *
     * @throws ContainerNotFoundException if {@code outlineId} does not resolve to an
     *                                    outline in the active workspace
     */
    public OutlineCommentCountsResponse getOutlineCounts(int outlineId) throws ContainerNotFoundException {

        int workspaceId = contextManagerService.getContext().getWorkspaceId();

        // An outline missing from this workspace fails with ContainerNotFoundException; an
        // existing outline with no comments returns a total of 0 and an empty list.
        if (!commentResolverRepository.outlineExists(outlineId, workspaceId)) {
            throw new ContainerNotFoundException(CommentSurface.OUTLINE_SECTION, outlineId);
        }

        Map<String, Integer> countsByAnchor = commentReadRepository.countLiveCommentsByOutline(outlineId, workspaceId);

        // totalComments sums only the entries that pass the anchor check, so skipped anchors count
        // neither as items nor in the total; for counts 3 and 2 on readable anchors and 4 on an
        // unreadable one, the total is 5.
        List<CommentCountItem> items = new ArrayList<>(countsByAnchor.size());
        int totalComments = 0;
        for (Map.Entry<String,Integer> entry : countsByAnchor.entrySet()) {

            Optional<Integer> sectionId = OutlineAnchors.sectionId(entry.getKey());
            if (sectionId.isEmpty()) {
                // Anchors without a readable section id are logged and skipped.
                log.warn("Ignoring unreadable OUTLINE_SECTION anchor: {}", entry.getKey());
                continue;
            }

            // The section id read from the anchor goes in the third slot of the request; the other
            // ten stay null.
            items.add(new CommentCountItem(
                    new ItemRefRequest(null, null, sectionId.get(), null, null, null, null, null, null, null, null),
                    entry.getValue()));
            totalComments += entry.getValue();
        }

        return new OutlineCommentCountsResponse(
                CommentSurface.OUTLINE_SECTION.name(), outlineId, totalComments, items);
    }

    private CommentThreadAssembler.AssembledDiscussion loadDiscussion(long targetId, int workspaceId,
                                                                      String sessionUserName) {

        // Rows are fetched once, and their ids drive a single bulk mention query instead of one
        // query per comment.
        List<CommentRow> rows = commentReadRepository.findComments(targetId);
        // Mentions and users are resolved in bulk for all rows and handed to the assembler.
        Map<Long, List<String>> mentions =
                commentReadRepository.findMentionedUserNames(rows.stream().map(CommentRow::id).toList());
        // Authors and mentioned users are resolved together in one call for the workspace, and the
        // session user name is passed to the assembler alongside them.
        Map<String, CommentUser> users = commentUserResolver.resolve(userNames(rows, mentions), workspaceId);
        return commentThreadAssembler.assemble(rows, mentions, users, sessionUserName);
    }

    /**
     * The label comes from the resolved target, so the empty response still names the item.
     */
    private static CommentDiscussionResponse emptyDiscussion(CommentSurface surface, int containerId, CommentTarget target) {
        return new CommentDiscussionResponse(surface.name(), containerId, target.itemLabel(), 0, List.of());
    }

    /** Every distinct user name in the discussion, authors and mentions alike, for one resolver call. */
    private static Set<String> userNames(List<CommentRow> rows, Map<Long, List<String>> mentions) {
        Set<String> userNames = new HashSet<>();
        for (CommentRow row : rows) {
            // Rows may lack an author name; nulls are left out of the set, and duplicate names
            // collapse in the HashSet.
            if (row.authorUserName() != null) {
                userNames.add(row.authorUserName());
            }
        }
        mentions.values().forEach(userNames::addAll);
        return userNames;
    }

    private static List<CommentCountItem> toCountItems(Map<String, Integer> countsByAnchor,
                                                       Map<String, ItemRefRequest> describedByAnchor) {
        // Sized from describedByAnchor because only anchors the registry could describe are kept;
        // an anchor with a count but no description is dropped without notice.
        List<CommentCountItem> items = new ArrayList<>(describedByAnchor.size());
        countsByAnchor.forEach(
                (anchor, count) -> {
                    ItemRefRequest itemRef = describedByAnchor.get(anchor);
                    if (itemRef != null) {
                        items.add(new CommentCountItem(itemRef, count));
                    }
                });
        return items;
    }
}
