/*
 * Per-user usage of the workspace for one action kind and period: one row per user with the
 * counts the statistics table shows.
 */
package com.calvitra.workspaceactivity.dto;

import com.calvitra.workspaceactivity.util.UserUsageAction;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserUsageStatsResponse {

    private UserUsageAction action;
    private List<UserUsage> users;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UserUsage {
        private String username;
        private String firstName;
        private String lastName;
        private int filesUploaded;
        private int filesAnalysed;
        private int filesDownloaded;
        private Long lastActive;
    }
}
