/*
 * Stores eBuy RFQs read from notification e-mails: upsert merges a notification into the stored
 * RFQ (later notifications amend, cancel or add Q&A to it), ingest adds an RFQ seen for the first
 * time.
 */
package com.calvitra.ebuy.service;

import com.calvitra.ebuy.domain.EbuyParsedRequest;

public interface EbuyOpportunityService {

    void upsert(EbuyParsedRequest request);

    void ingest(EbuyParsedRequest request);
}
