/*
 * Builds jOOQ conditions that refer to the outer COLLECTION row through correlated subqueries, so
 * they only make sense inside a query that selects from COLLECTION. viewableBy joins editableBy
 * with the workspace-member rule. canEdit and hiddenFromWorkspace expose the same rules as boolean
 * columns, so flags and filters cannot disagree. Licensed means the workspace user holds the role
 * named by Roles.UserRoles.USER.
 */
package com.calvitra.collection.repository;

import static com.calvitra.documentstore.db.tables.Collection.COLLECTION;
import static com.calvitra.documentstore.db.tables.CollectionDocuments.COLLECTION_DOCUMENTS;
import static com.calvitra.documentstore.db.tables.CollectionEditor.COLLECTION_EDITOR;
import static com.calvitra.documentstore.db.tables.RagDocument.RAG_DOCUMENT;
import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static org.jooq.impl.DSL.exists;
import static org.jooq.impl.DSL.falseCondition;
import static org.jooq.impl.DSL.selectOne;

import com.calvitra.collection.domain.CollectionViewer;
import com.calvitra.collection.domain.CollectionVisibility;
import com.calvitra.collection.domain.RagDocumentSource;
import com.calvitra.enums.Roles;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * The access rules for collections, expressed as jOOQ conditions.
 */
public final class CollectionAccessConditions {

  private CollectionAccessConditions() {}

  /**
   * Whether {@code viewer} may see the collection at all. The owner and the licensed editors may always see it. A
   * workspace collection is also visible to any licensed member of the workspace that owns it, unless it contains a
   * local file and the viewer is not allowed local file sharing.
   */
  public static Condition viewableBy(CollectionViewer viewer) {
    int workspaceUserId = viewer.workspaceUserId();
    // For example, a licensed member of the owner's workspace who is not an editor sees a
    // WORKSPACE collection through the second branch. The owner sees even a private one through
    // the first branch.
    return editableBy(workspaceUserId).or(visibleToWorkspaceMember(viewer));
  }

  /**
   * Whether the member is the collection's owner or one of its licensed editors, and so may edit it.
   */
  public static Condition editableBy(int workspaceUserId) {
    // The owner matches with no license check. An editor must also be licensed, so an editor who
    // loses the role stops matching even though the COLLECTION_EDITOR row remains.
    return COLLECTION.WORKSPACE_USER_ID.eq(workspaceUserId).or(licensedEditor(workspaceUserId));
  }

  /** The {@code CAN_EDIT} flag for the collection table, derived by the same rule as {@link #editableBy}. */
  public static Field<Boolean> canEdit(int workspaceUserId) {
    // DSL.field turns the condition into a boolean column that is evaluated for each selected
    // COLLECTION row.
    return DSL.field(editableBy(workspaceUserId));
  }

  /**
   * The {@code HIDDEN_FROM_WORKSPACE} flag for the collection table: a workspace collection containing a local file is
   * hidden when local file sharing is not allowed, computed in SQL like {@link #canEdit}.
   */
  public static Field<Boolean> hiddenFromWorkspace(boolean localFileSharingAllowed) {
    // Unlike visibleToWorkspaceMember, this flag does not depend on who is asking, only on the
    // switch and the row.
    return DSL.field(hiddenBySwitch(localFileSharingAllowed));
  }

  /**
   * A workspace collection is seen only by licensed members of the workspace that owns it.
   *
   * <p>A collection containing a local file is not visible to a viewer who is not allowed local file sharing.
   */
  private static Condition visibleToWorkspaceMember(CollectionViewer viewer) {
    int workspaceUserId = viewer.workspaceUserId();
    // All four parts must hold. When sharing is allowed, the last part is NOT false, so it has no
    // effect.
    return COLLECTION.VISIBILITY
      .eq(CollectionVisibility.WORKSPACE.name())
      .and(isLicensed(workspaceUserId))
      .and(inOwnersWorkspace(workspaceUserId))
      .andNot(hiddenBySwitch(viewer.localFileSharingAllowed()));
  }

  /**
   * When local file sharing is not allowed, a workspace collection is hidden exactly when it contains a local file.
   * Private collections are never hidden. With local file sharing allowed nothing is hidden.
   */
  private static Condition hiddenBySwitch(boolean localFileSharingAllowed) {
    if (localFileSharingAllowed) {
      // A false condition rather than null keeps the andNot in visibleToWorkspaceMember valid,
      // because it negates to true.
      return falseCondition();
    }
    return COLLECTION.VISIBILITY.eq(CollectionVisibility.WORKSPACE.name()).and(containsLocalFile());
  }

  private static Condition licensedEditor(int workspaceUserId) {
    // The license check sits outside EXISTS, so it applies to the member once rather than to each
    // editor row.
    return exists(
        selectOne()
          .from(COLLECTION_EDITOR)
          .where(COLLECTION_EDITOR.COLLECTION_ID.eq(COLLECTION.ID))
          .and(COLLECTION_EDITOR.WORKSPACE_USER_ID.eq(workspaceUserId)))
      .and(isLicensed(workspaceUserId));
  }

  private static Condition isLicensed(int workspaceUserId) {
    return exists(
        selectOne()
          .from(USER_ROLES)
          .join(ROLES)
          .on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
          .where(USER_ROLES.WORKSPACE_USER_ID.eq(workspaceUserId))
          .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName())));
  }

  /** Whether the viewer is a member of the workspace that owns the collection. */
  private static Condition inOwnersWorkspace(int workspaceUserId) {
    // WORKSPACE_USERS joins to itself, so two aliases are needed. One is the viewer's membership
    // row and one is the owner's, and they are matched on WORKSPACE_ID.
    var viewerMembership = WORKSPACE_USERS.as("viewer_membership");
    var ownerMembership = WORKSPACE_USERS.as("owner_membership");
    return exists(
        selectOne()
          .from(viewerMembership)
          .join(ownerMembership)
          .on(ownerMembership.WORKSPACE_ID.eq(viewerMembership.WORKSPACE_ID))
          .where(viewerMembership.ID.eq(workspaceUserId))
          .and(ownerMembership.ID.eq(COLLECTION.WORKSPACE_USER_ID)));
  }

  private static Condition containsLocalFile() {
    // True as soon as any linked document has source LOCAL; one is enough.
    return exists(
        selectOne()
          .from(COLLECTION_DOCUMENTS)
          .join(RAG_DOCUMENT)
          .on(RAG_DOCUMENT.ID.eq(COLLECTION_DOCUMENTS.RAG_DOCUMENT_ID))
          .where(COLLECTION_DOCUMENTS.COLLECTION_ID.eq(COLLECTION.ID))
          .and(RAG_DOCUMENT.SOURCE.eq(RagDocumentSource.LOCAL.name())));
  }
}
