/*
 * One page of the notification feed and whether another page follows.
 */
package com.calvitra.notification.inapp.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NotificationFeedResponse {
    private List<NotificationResponse> notifications;
    private int offset;
    private int pageSize;
    private boolean hasMore;
}
