/*
 * SKELETON
 */
package com.calvitra.capture.dashboard.export;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class OpportunityToProposalCsvExporter {
}
