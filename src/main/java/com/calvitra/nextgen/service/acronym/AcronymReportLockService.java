/*
 * SKELETON
 */
package com.calvitra.nextgen.service.acronym;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AcronymReportLockService {
}
