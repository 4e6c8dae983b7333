/*
 * Holds acronym count figures as a serializable view, with Lombok generating accessors, builder
 * and constructors; the static factory fills the counts from an AcronymFigures and leaves both
 * summaries null until set separately.
 */
package com.calvitra.acronym.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvitra.acronym.AcronymFigures;
import com.calvitra.nextgen.domain.AcronymReportCriticalitySummary;
import com.calvitra.nextgen.domain.AcronymReportStatusSummary;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Unknown JSON properties are ignored on read, so extra fields in a payload don't fail
 * deserialization.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class InconsistentView implements Serializable {
  /**
   * A fixed serial version keeps Java-serialized instances readable while the fields stay
   * compatible.
   */
  @Serial private static final long serialVersionUID = 2817046419375904611L;
  private Integer undefinedCount;
  private Integer multipleDefinitionsCount;
  private Integer usedBeforeDefinitionCount;
  private Integer validCount;
  private Integer uniqueCount;
  private Integer percentValid;
  private Integer inconsistentCount;
  private AcronymReportStatusSummary statusSummary;
  private AcronymReportCriticalitySummary criticalitySummary;

  /**
   * Copies each figure one to one with no calculation; a null argument throws NullPointerException
   * on the first call.
   */
  public static InconsistentView of(AcronymFigures figures) {
    return builder()
        .undefinedCount(figures.undefinedCount())
        .multipleDefinitionsCount(figures.multipleDefinitionsCount())
        .usedBeforeDefinitionCount(figures.usedBeforeDefinitionCount())
        .validCount(figures.validCount())
        .uniqueCount(figures.uniqueCount())
        .percentValid(figures.percentValid())
        .inconsistentCount(figures.inconsistentCount())
        .build();
  }
}
