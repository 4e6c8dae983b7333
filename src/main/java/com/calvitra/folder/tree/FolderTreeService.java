/*
 * Builds the folder trees of the legacy library for the current workspace: the list tree (folders
 * only, optionally with some folders disabled) and the navigation tree (folders with their
 * documents). Roots and siblings are ordered by name; a folder whose parent is not in the
 * workspace is shown as a root.
 */
package com.calvitra.folder.tree;

import static com.calvitra.documentstore.db.Tables.DOCUMENTS;

import com.calvitra.common.ContextManagerService;
import com.calvitra.documentstore.Folder;
import com.calvitra.folder.FolderRepository;
import com.calvitra.folder.tree.dto.folder.FolderNode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FolderTreeService {

    private final FolderRepository folderRepository;
    private final ContextManagerService contextManagerService;
    /**
     * Queried directly for the DOCUMENTS table; folders come through the repository instead.
     */
    private final DSLContext dslContext;

    /**
     * Builds with no folder disabled. Document counts are still filled in, but the documents list
     * stays null, so the NON_NULL JSON setting leaves that field out of the list tree.
     */
    public List<FolderNode> getFolderListTree() {
        return buildTree(Set.of(), false);
    }

    /** The list tree with the given folders (comma-separated ids) shown as disabled. */
    public List<FolderNode> getFolderListTree(String[] disableFolderIds) {
        // Each array element may hold several comma-separated ids. Null elements, blank pieces and
        // non-numeric pieces are skipped. For example {"3, 7", null, "x,-2"} gives {3, 7, -2}. A
        // digit run too large for an int still matches the pattern, and Integer.valueOf then
        // throws NumberFormatException.
        Set<Integer> disabled = new HashSet<>();
        if (disableFolderIds != null) {
            Arrays.stream(disableFolderIds)
                    .filter(Objects::nonNull)
                    .flatMap(ids -> Arrays.stream(ids.split(",")))
                    .map(String::trim)
                    .filter(id -> id.matches("-?\\d+"))
                    .map(Integer::valueOf)
                    .forEach(disabled::add);
        }
        return buildTree(disabled, false);
    }

    /**
     * Same tree as the list tree, but each node also carries its documents.
     */
    public List<FolderNode> getFolderNavigationTree() throws SQLException {
        return buildTree(Set.of(), true);
    }

    /**
     * Works in two passes. The first creates one node per folder, keyed by id in insertion order.
     * The second links each node to its parent. The split lets a child come before its parent in
     * the repository's list. If a folder id repeats, the later folder replaces the earlier node.
     */
    private List<FolderNode> buildTree(Set<Integer> disabled, boolean withDocuments) {
        int workspaceId = contextManagerService.getContext().getWorkspaceId();
        List<Folder> folders = folderRepository.getFolders(workspaceId);
        // Loaded for both trees, because documentCount is set even when the documents themselves
        // are left out.
        Map<Integer, List<FolderNode.DocumentNode>> documents = documentsByFolder(workspaceId);
        Map<Integer, FolderNode> nodes = new LinkedHashMap<>();
        for (Folder folder : folders) {
            // A folder with no documents gets an empty list: a count of 0, and in the navigation
            // tree an empty list rather than null.
            List<FolderNode.DocumentNode> folderDocuments = documents.getOrDefault(folder.getId(), List.of());
            nodes.put(folder.getId(), FolderNode.builder()
                    .id(folder.getId())
                    .name(folder.getName())
                    .parentId(folder.getParentId())
                    .disabled(disabled.contains(folder.getId()))
                    .documentCount(folderDocuments.size())
                    .documents(withDocuments ? folderDocuments : null)
                    .build());
        }
        List<FolderNode> roots = new ArrayList<>();
        for (FolderNode node : nodes.values()) {
            // The node becomes a root when it has no parentId, when the parent is not among this
            // workspace's folders, or when the parentId is its own id. That last case would
            // otherwise add the node to its own children.
            FolderNode parent = node.getParentId() == null ? null : nodes.get(node.getParentId());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                // Relies on the builder default giving each node its own mutable ArrayList.
                // Children keep the order of the repository's folder list.
                parent.getChildren().add(node);
            }
        }
        return roots;
    }

    /**
     * The ORDER BY sorts rows by folder, then position, with id breaking ties. Collectors.toList
     * keeps that row order inside each folder's list, so documents appear in position order.
     */
    private Map<Integer, List<FolderNode.DocumentNode>> documentsByFolder(int workspaceId) {
        return dslContext.select(DOCUMENTS.FOLDER_ID, DOCUMENTS.ID, DOCUMENTS.NAME, DOCUMENTS.POSITION)
                .from(DOCUMENTS)
                .where(DOCUMENTS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(DOCUMENTS.FOLDER_ID, DOCUMENTS.POSITION, DOCUMENTS.ID)
                .fetch()
                .stream()
                .collect(Collectors.groupingBy(r -> r.value1(), LinkedHashMap::new,
                        Collectors.mapping(r -> new FolderNode.DocumentNode(r.value2(), r.value3(), r.value4()),
                                Collectors.toList())));
    }
}
