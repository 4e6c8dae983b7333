/*
 * Reads the UK Find a Tender service's OCDS API: pages of release packages updated in a time window
 * (followed by their "next" link cursor) and record packages by ocid, and maps the OCDS JSON to the
 * stored release and record rows. Addresses come from settings so that a local stand-in can serve
 * them. Any HTTP or parsing failure becomes OpportunityException.
 */
package com.calvitra.nextgen.adapters;

import com.calvitra.common.enums.OcdsDataSource;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRecord;
import com.calvitra.documentstore.db.tables.pojos.OpportunitySearchOcdsRelease;
import com.calvitra.nextgen.domain.OcdsRecordResponse;
import com.calvitra.nextgen.domain.OcdsReleasesPageResponse;
import com.calvitra.nextgen.exception.OpportunityException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jooq.JSONB;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class FindATenderOcdsSourceAdapter implements OcdsSourceAdapter {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final int PAGE_SIZE = 100;

    private final String apiBaseUrl;
    private final String publicRecordUrlTemplate;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

    public FindATenderOcdsSourceAdapter(
            @Value("${findatender.api.base-url:https://www.find-tender.service.gov.uk/api/1.0}") String apiBaseUrl,
            @Value("${findatender.public-record-url:https://www.find-tender.service.gov.uk/Search/Results?keywords=%s}")
            String publicRecordUrlTemplate) {
        this.apiBaseUrl = apiBaseUrl.endsWith("/") ? apiBaseUrl.substring(0, apiBaseUrl.length() - 1) : apiBaseUrl;
        this.publicRecordUrlTemplate = publicRecordUrlTemplate;
    }

    @Override
    public OcdsDataSource getSource() {
        return OcdsDataSource.FIND_A_TENDER;
    }

    @Override
    public String buildReleasePackagesUrl(OffsetDateTime updatedFrom, OffsetDateTime updatedTo, String cursor) {
        StringBuilder url = new StringBuilder(apiBaseUrl).append("/ocdsReleasePackages?limit=").append(PAGE_SIZE);
        if (updatedFrom != null) {
            url.append("&updatedFrom=").append(encode(QUERY_TIME.format(updatedFrom.withOffsetSameInstant(ZoneOffset.UTC))));
        }
        if (updatedTo != null) {
            url.append("&updatedTo=").append(encode(QUERY_TIME.format(updatedTo.withOffsetSameInstant(ZoneOffset.UTC))));
        }
        if (cursor != null && !cursor.isBlank()) {
            url.append("&cursor=").append(encode(cursor));
        }
        return url.toString();
    }

    @Override
    public OcdsReleasesPageResponse fetchReleasePage(String url) throws OpportunityException, InterruptedException {
        JsonNode page = get(url);
        List<OpportunitySearchOcdsRelease> releases = new ArrayList<>();
        for (JsonNode release : page.path("releases")) {
            releases.add(toRelease(release));
        }
        return new OcdsReleasesPageResponse(releases, cursorOf(page.path("links").path("next").asText(null)));
    }

    @Override
    public String getRecordLookupId(OpportunitySearchOcdsRelease release) {
        return release.getOcid();
    }

    @Override
    public OcdsRecordResponse fetchRecord(String lookupId) throws OpportunityException {
        JsonNode page;
        try {
            page = get(apiBaseUrl + "/ocdsRecordPackages/" + encode(lookupId));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OpportunityException("Interrupted while fetching OCDS record " + lookupId, e);
        }
        JsonNode record = page.path("records").path(0);
        if (record.isMissingNode()) {
            throw new OpportunityException("No OCDS record " + lookupId);
        }
        List<OpportunitySearchOcdsRelease> releases = new ArrayList<>();
        for (JsonNode release : record.path("releases")) {
            if (release.hasNonNull("id")) {
                releases.add(toRelease(release));
            }
        }
        JsonNode compiled = record.path("compiledRelease");
        if (compiled.isMissingNode()) {
            throw new OpportunityException("OCDS record " + lookupId + " has no compiled release");
        }
        return new OcdsRecordResponse(toRecord(compiled, record), releases);
    }

    @Override
    public OpportunitySearchOcdsRecord synthesizeRecordFromRelease(OcdsDataSource source, OpportunitySearchOcdsRelease release) {
        if (release == null || release.getOcid() == null) {
            return null;
        }
        OpportunitySearchOcdsRecord record = new OpportunitySearchOcdsRecord();
        record.setSourceCode(source.name());
        record.setOcid(release.getOcid());
        record.setTitle(release.getOcid());
        record.setBuyerName(release.getBuyerName());
        record.setCpvCode(release.getCpvCode());
        record.setStatus(release.getStatus());
        record.setPublishedDate(release.getPublishedDate());
        record.setLatestReleaseId(release.getReleaseId());
        record.setLatestReleaseDate(release.getReleaseDate());
        return record;
    }

    @Override
    public String getPublicRecordURL(String ocid) {
        return String.format(publicRecordUrlTemplate, encode(ocid));
    }

    private JsonNode get(String url) throws OpportunityException, InterruptedException {
        try {
            HttpResponse<String> response = httpClient.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                            .header("Accept", "application/json").GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new OpportunityException("Find a Tender answered " + response.statusCode() + " for " + url);
            }
            return MAPPER.readTree(response.body());
        } catch (IOException | IllegalArgumentException e) {
            throw new OpportunityException("Could not read " + url + ": " + e.getMessage(), e);
        }
    }

    private OpportunitySearchOcdsRelease toRelease(JsonNode release) {
        OpportunitySearchOcdsRelease row = new OpportunitySearchOcdsRelease();
        row.setSourceCode(getSource().name());
        row.setOcid(release.path("ocid").asText(null));
        row.setReleaseId(release.path("id").asText(null));
        row.setReleaseDate(time(release.path("date")));
        row.setPublishedDate(time(release.path("date")));
        row.setStatus(release.path("tender").path("status").asText(null));
        row.setBuyerName(release.path("buyer").path("name").asText(null));
        row.setCpvCode(release.path("tender").path("classification").path("id").asText(null));
        return row;
    }

    private OpportunitySearchOcdsRecord toRecord(JsonNode compiled, JsonNode record) {
        JsonNode tender = compiled.path("tender");
        JsonNode buyer = compiled.path("buyer");
        JsonNode buyerParty = partyOf(compiled, buyer.path("id").asText(null));
        OpportunitySearchOcdsRecord row = new OpportunitySearchOcdsRecord();
        row.setSourceCode(getSource().name());
        row.setOcid(compiled.path("ocid").asText(record.path("ocid").asText(null)));
        row.setTitle(tender.path("title").asText(null));
        row.setDescription(tender.path("description").asText(null));
        row.setStatus(tender.path("status").asText(null));
        row.setTenderReference(tender.path("id").asText(null));
        row.setProcurementCategory(tender.path("mainProcurementCategory").asText(null));
        row.setProcurementMethod(tender.path("procurementMethod").asText(null));
        row.setProcedureType(tender.path("procurementMethodDetails").asText(null));
        row.setLegalBasis(tender.path("legalBasis").path("id").asText(null));
        row.setAboveThreshold(tender.has("aboveThreshold") ? tender.path("aboveThreshold").asText() : null);
        boolean framework = tender.path("techniques").path("hasFrameworkAgreement").asBoolean(false);
        row.setFrameworkAgreement(framework);
        row.setIsFrameworkAgreement(framework);
        row.setPublishedDate(time(firstReleaseDate(record, compiled)));
        row.setSubmissionDeadline(time(tender.path("tenderPeriod").path("endDate")));
        row.setEnquiryDeadline(time(tender.path("enquiryPeriod").path("endDate")));
        if (tender.path("value").hasNonNull("amount")) {
            row.setEstimatedValue(new BigDecimal(tender.path("value").path("amount").asText()));
        }
        row.setCurrency(tender.path("value").path("currency").asText(null));
        row.setCpvCode(tender.path("classification").path("id").asText(null));
        row.setCpvDescription(tender.path("classification").path("description").asText(null));
        Set<String> additionalCpv = new LinkedHashSet<>();
        Set<String> deliveryRegions = new LinkedHashSet<>();
        String deliveryCountry = null;
        String deliveryLocation = null;
        for (JsonNode item : tender.path("items")) {
            item.path("additionalClassifications").forEach(c -> additionalCpv.add(c.path("id").asText()));
            for (JsonNode address : item.path("deliveryAddresses")) {
                if (address.hasNonNull("region")) {
                    deliveryRegions.add(address.path("region").asText());
                }
                if (deliveryCountry == null) {
                    deliveryCountry = address.path("countryName").asText(null);
                }
            }
            if (deliveryLocation == null) {
                deliveryLocation = item.path("deliveryLocation").path("description").asText(null);
            }
        }
        row.setAdditionalCpvCodes(additionalCpv.toArray(String[]::new));
        row.setDeliveryRegion(deliveryRegions.toArray(String[]::new));
        row.setDeliveryCountry(deliveryCountry);
        row.setDeliveryLocationDescription(deliveryLocation);
        row.setBuyerName(buyer.path("name").asText(null));
        row.setBuyerId(buyer.path("id").asText(null));
        JsonNode address = buyerParty.path("address");
        row.setBuyerStreetAddress(address.path("streetAddress").asText(null));
        row.setBuyerLocality(address.path("locality").asText(null));
        row.setBuyerPostalCode(address.path("postalCode").asText(null));
        row.setBuyerRegion(address.path("region").asText(null));
        row.setBuyerCountry(address.path("countryName").asText(null));
        row.setBuyerWebsite(buyerParty.path("details").path("url").asText(null));
        row.setBuyerType(buyerParty.path("details").path("classifications").path(0).path("id").asText(null));
        JsonNode contact = buyerParty.path("contactPoint");
        row.setContactName(contact.path("name").asText(null));
        row.setContactEmail(contact.path("email").asText(null));
        row.setContactTelephone(contact.path("telephone").asText(null));
        row.setNumberOfLots(tender.path("lots").isArray() ? tender.path("lots").size() : null);
        List<String> suitability = new ArrayList<>();
        if (tender.path("suitability").path("sme").asBoolean(false)) {
            suitability.add("SME");
        }
        if (tender.path("suitability").path("vcse").asBoolean(false)) {
            suitability.add("VCSE");
        }
        row.setSuitability(suitability.toArray(String[]::new));
        Set<String> tags = new LinkedHashSet<>();
        Set<String> references = new LinkedHashSet<>();
        compiled.path("tag").forEach(tag -> tags.add(tag.asText()));
        String latestTag = null;
        String latestDate = null;
        for (JsonNode release : record.path("releases")) {
            release.path("tag").forEach(tag -> tags.add(tag.asText()));
            String date = release.path("date").asText("");
            if (release.path("tag").path(0).isTextual() && (latestDate == null || date.compareTo(latestDate) >= 0)) {
                latestTag = release.path("tag").path(0).asText();
                latestDate = date;
            }
            if (release.path("tender").hasNonNull("id")) {
                references.add(release.path("tender").path("id").asText());
            }
        }
        if (tender.hasNonNull("id")) {
            references.add(tender.path("id").asText());
        }
        row.setAllNoticeTypes(tags.toArray(String[]::new));
        row.setAllTenderReferences(references.toArray(String[]::new));
        String compiledTag = compiled.path("tag").path(0).asText(null);
        row.setNoticeType(compiledTag != null && !"compiled".equals(compiledTag) ? compiledTag : latestTag);
        row.setProcurementStage(stageOf(row.getNoticeType()));
        Set<String> related = new LinkedHashSet<>();
        compiled.path("relatedProcesses").forEach(p -> {
            if (p.hasNonNull("identifier")) {
                related.add(p.path("identifier").asText());
            }
        });
        row.setRelatedProcessOcids(related.toArray(String[]::new));
        row.setDocuments(json(tender.path("documents")));
        row.setLots(json(tender.path("lots")));
        row.setTender(json(tender));
        row.setParties(json(compiled.path("parties")));
        row.setPlanning(json(compiled.path("planning")));
        row.setAwards(json(compiled.path("awards")));
        row.setContracts(json(compiled.path("contracts")));
        row.setRelatedProcesses(json(compiled.path("relatedProcesses")));
        row.setCreatedAt(OffsetDateTime.now());
        return row;
    }

    /** The procurement stage a notice tag belongs to. */
    private static String stageOf(String tag) {
        if (tag == null) {
            return null;
        }
        if (tag.startsWith("planning")) {
            return "planning";
        }
        if (tag.startsWith("award") || tag.startsWith("contract")) {
            return "award";
        }
        return "tender";
    }

    private static JsonNode firstReleaseDate(JsonNode record, JsonNode compiled) {
        JsonNode first = null;
        for (JsonNode release : record.path("releases")) {
            if (release.hasNonNull("date") && (first == null || release.path("date").asText().compareTo(first.asText()) < 0)) {
                first = release.path("date");
            }
        }
        return first != null ? first : compiled.path("date");
    }

    private static JsonNode partyOf(JsonNode compiled, String partyId) {
        for (JsonNode party : compiled.path("parties")) {
            if (partyId != null && partyId.equals(party.path("id").asText(null))) {
                return party;
            }
        }
        return MAPPER.createObjectNode();
    }

    private static JSONB json(JsonNode node) {
        return node == null || node.isMissingNode() || node.isNull() ? null : JSONB.jsonb(node.toString());
    }

    private static OffsetDateTime time(JsonNode node) {
        if (node == null || !node.isTextual()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(node.asText());
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String cursorOf(String nextLink) {
        if (nextLink == null || nextLink.isBlank()) {
            return null;
        }
        int at = nextLink.indexOf("cursor=");
        if (at < 0) {
            return null;
        }
        String cursor = nextLink.substring(at + "cursor=".length());
        int end = cursor.indexOf('&');
        return URLDecoder.decode(end < 0 ? cursor : cursor.substring(0, end), StandardCharsets.UTF_8);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
