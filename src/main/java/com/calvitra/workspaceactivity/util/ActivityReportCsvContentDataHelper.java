/*
 * Turns activity stats into CSV rows of date, event, doc-set name and username, keeping only the
 * rows whose event contains the filter text.
 */
package com.calvitra.workspaceactivity.util;

import com.calvitra.utils.DisplayDateFormats;
import com.calvitra.workspaceactivity.dto.ActivityStatsResponse;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class ActivityReportCsvContentDataHelper {

    public List<String[]> getData(List<ActivityStatsResponse> dataList, String filter, ZoneId zoneId) {
        List<String[]> finalDataList = new ArrayList<>();
        for (ActivityStatsResponse data : dataList) {
            // An empty filter keeps every row. Otherwise the match is a case-sensitive substring
            // test on the event, and a null filter would throw here.
            if (!filter.isEmpty() && !data.getEvent().contains(filter)) {
                continue;
            }
            // The stored date is in epoch milliseconds and is shown in the caller's zone.
            Instant instant = Instant.ofEpochMilli(data.getDate());
            ZonedDateTime zonedDateTime = instant.atZone(zoneId);
            finalDataList.add(new String[] {
                    zonedDateTime.format(DisplayDateFormats.DATE_TIME),
                    data.getEvent(),
                    Objects.toString(data.getDocSetName(), ""),
                    data.getUsername()
            });
        }
        return finalDataList;
    }
}
