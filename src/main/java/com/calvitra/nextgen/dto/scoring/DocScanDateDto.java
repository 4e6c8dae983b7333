/*
 * When a document version was scanned, in parts: year, month, day, hour, minute and seconds of
 * the day.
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
    private Integer year;
    private Integer monthValue;
    private Integer dayOfMonth;
    private Integer hour;
    private Integer minute;
    private Integer totalSeconds;
}
