/*
 * Reads an uploaded licence file and, once it is verified, makes it the installation's licence.
 *
 * The file is a JSON document:
 *   {"licenseId": "...", "customerName": "...", "licenseType": "subscription" | "trial" | "internal",
 *    "numberOfUsers": 50, "expiryDate": "2027-01-31" (omitted for licences that do not expire),
 *    "signature": "<Base64 signature of the other fields by the licence issuer>"}
 * A licence is accepted only when its signature is verified against the issuer's key. This source
 * holds no issuer key, so no file can be verified here and every upload is refused after its
 * content has been checked; nothing in the application creates a licence any other way.
 */
package com.calvitra.license.service;

import com.calvitra.common.exception.LicenseException;
import com.calvitra.license.controller.dto.LicenseUploadResponse;
import com.calvitra.license.entity.LicenseType;
import com.calvitra.license.entity.OnPremLicense;
import com.calvitra.license.repository.OnPremiseLicenseRepository;
import com.calvitra.utils.DisplayDateFormats;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class LicenseUploadService {

    static final int MAX_FILE_BYTES = 64 * 1024;
    public static final String NOT_VERIFIED = "The license file could not be verified";
    public static final String INVALID_FILE = "The license file is not valid";

    private final ObjectProvider<OnPremiseLicenseRepository> onPremiseLicenseRepository;

    public LicenseUploadService(ObjectProvider<OnPremiseLicenseRepository> onPremiseLicenseRepository) {
        this.onPremiseLicenseRepository = onPremiseLicenseRepository;
    }

    /**
     * Reads, verifies and stores the licence, replacing the one in force.
     *
     * @throws LicenseException when the file is malformed or cannot be verified
     */
    public LicenseUploadResponse uploadLicense(MultipartFile file) throws LicenseException, IOException {
        OnPremiseLicenseRepository repository = onPremiseLicenseRepository.getIfAvailable();
        if (repository == null) {
            throw new LicenseException("Licenses are not uploaded in this deployment");
        }
        if (file == null || file.isEmpty() || file.getSize() > MAX_FILE_BYTES) {
            throw new LicenseException(INVALID_FILE);
        }
        SignedLicense signed = read(new String(file.getBytes(), StandardCharsets.UTF_8));
        if (!verify(signed)) {
            log.warn("Refused licence file {}: signature not verified", signed.license().getLicenseId());
            throw new LicenseException(NOT_VERIFIED);
        }
        OnPremLicense license = signed.license();
        repository.replaceLicense(license);
        return LicenseUploadResponse.builder()
                .licenseType(license.getLicenseType().getDisplayLabel())
                .numberOfUsers(license.getLicenseCount())
                .expiryDate(DisplayDateFormats.formatDate(license.getExpiryDate(), "Never"))
                .customerName(license.getCustomerName())
                .build();
    }

    /** The licence with the signed bytes and the signature claimed for them. */
    record SignedLicense(OnPremLicense license, byte[] signedContent, String signature) {
    }

    static SignedLicense read(String text) throws LicenseException {
        try {
            JSONObject json = new JSONObject(text.trim());
            String signature = json.optString("signature", null);
            if (StringUtils.isBlank(signature)) {
                throw new LicenseException(NOT_VERIFIED);
            }
            OnPremLicense license = new OnPremLicense();
            license.setLicenseId(requireText(json, "licenseId"));
            license.setCustomerName(requireText(json, "customerName"));
            license.setLicenseType(LicenseType.fromLicenseTypeName(requireText(json, "licenseType")));
            int users = json.getInt("numberOfUsers");
            if (users <= 0 || users > Short.MAX_VALUE) {
                throw new LicenseException(INVALID_FILE);
            }
            license.setNumberOfUsers((short) users);
            String expiry = json.optString("expiryDate", null);
            license.setExpiryDate(StringUtils.isBlank(expiry) ? null : LocalDate.parse(expiry));
            if (license.getExpiryDate() == null && license.getLicenseType() != LicenseType.DOCS_INTERNAL) {
                throw new LicenseException(INVALID_FILE);
            }
            json.remove("signature");
            return new SignedLicense(license, json.toString().getBytes(StandardCharsets.UTF_8), signature);
        } catch (JSONException | IllegalArgumentException | DateTimeParseException e) {
            throw new LicenseException(INVALID_FILE, e);
        }
    }

    private static String requireText(JSONObject json, String key) throws LicenseException {
        String value = json.optString(key, null);
        if (StringUtils.isBlank(value)) {
            throw new LicenseException(INVALID_FILE);
        }
        return value.trim();
    }

    /**
     * Verifies the issuer's signature. The issuer's key is not part of this source, so nothing can
     * be verified and every licence is refused.
     */
    static boolean verify(SignedLicense signed) {
        return false;
    }
}
