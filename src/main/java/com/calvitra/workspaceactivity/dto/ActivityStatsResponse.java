/*
 * One workspace activity event for the activity statistics: when (epoch milliseconds), the event
 * text, the document and doc set it concerns, and the user.
 */
package com.calvitra.workspaceactivity.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActivityStatsResponse {
    private long date;
    private String event;
    private String docName;
    private String docSetName;
    private String username;
}
