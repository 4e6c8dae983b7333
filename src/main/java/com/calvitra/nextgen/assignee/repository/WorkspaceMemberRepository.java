/*
 * Lists the members of one workspace with their names and a licensed flag, read in a single jOOQ
 * query over workspace_users joined to users. The flag comes from a correlated EXISTS subquery
 * against user_roles and roles for each member row, and any failure is logged and rethrown as
 * SQLException.
 */
package com.calvitra.nextgen.assignee.repository;

import static com.calvitra.documentstore.db.tables.Roles.ROLES;
import static com.calvitra.documentstore.db.tables.UserRoles.USER_ROLES;
import static com.calvitra.documentstore.db.tables.Users.USERS;
import static com.calvitra.documentstore.db.tables.WorkspaceUsers.WORKSPACE_USERS;
import static org.jooq.impl.DSL.exists;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.selectOne;

import com.calvitra.enums.Roles;
import com.calvitra.nextgen.assignee.dto.WorkspaceMemberDTO;

import java.sql.SQLException;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class WorkspaceMemberRepository {

    private final DSLContext dslContext;

    public List<WorkspaceMemberDTO> getWorkspaceMembers(int workspaceId) throws SQLException {
        try {
            // A member is licensed when they hold the USER role
            Field<Boolean> licensed = field(exists(
                selectOne()
                    .from(USER_ROLES)
                    .join(ROLES).on(ROLES.ROLE_ID.eq(USER_ROLES.ROLE_ID))
                    .where(USER_ROLES.WORKSPACE_USER_ID.eq(WORKSPACE_USERS.ID))
                    .and(ROLES.ROLE_NAME.eq(Roles.UserRoles.USER.getRoleName()))
            )).as("licensed");

            // The EXISTS subquery is correlated on WORKSPACE_USERS.ID, so it is checked per
            // member, and Boolean.TRUE.equals turns a null flag into false. Members without a
            // USERS row are dropped by the inner join, and results are sorted by first name, then
            // last name.
            return dslContext.select(
                    WORKSPACE_USERS.ID,
                    WORKSPACE_USERS.USER_NAME,
                    USERS.FIRST_NAME,
                    USERS.LAST_NAME,
                    licensed
                )
                .from(WORKSPACE_USERS)
                .join(USERS).on(WORKSPACE_USERS.USER_NAME.eq(USERS.USER_NAME))
                .where(WORKSPACE_USERS.WORKSPACE_ID.eq(workspaceId))
                .orderBy(USERS.FIRST_NAME, USERS.LAST_NAME)
                .fetch(record -> WorkspaceMemberDTO.builder()
                    .workspaceUserId(record.get(WORKSPACE_USERS.ID))
                    .userName(record.get(WORKSPACE_USERS.USER_NAME))
                    .firstName(record.get(USERS.FIRST_NAME))
                    .lastName(record.get(USERS.LAST_NAME))
                    .licensed(Boolean.TRUE.equals(record.get(licensed)))
                    .build());
        } catch (Exception e) {
            // Any failure, jOOQ's unchecked exceptions included, reaches the caller as an
            // SQLException with the original cause.
            log.error("Error getting workspace members: {}", e.getMessage());
            throw new SQLException("Error getting workspace members", e);
        }
    }
}
