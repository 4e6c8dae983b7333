/*
 * Data of the doc scan date: month value, year, day of month, hour, minute, total seconds.
 */
package com.calvitra.nextgen.dto.scoring;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocScanDateDto {
    private Integer monthValue;
    private String year;
    private String dayOfMonth;
    private String hour;
    private String minute;
    private List<String> totalSeconds;
}
