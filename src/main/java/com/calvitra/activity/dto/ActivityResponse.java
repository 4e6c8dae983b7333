/*
 * One change in a folder's or document's history: when (epoch milliseconds), by whom, what
 * happened, and the event id when there is one.
 */
package com.calvitra.activity.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ActivityResponse {
    private long date;
    private String user;
    private String event;
    private String eventId;
}
