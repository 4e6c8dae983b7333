/*
 * Builds Spring Security SAML relying-party registrations for three uses: a live identity provider
 * described by stored metadata, an ad-hoc test provider from entered values, and a metadata-only
 * registration whose URLs come from the current request. Each path parses the provider's
 * certificate into a verification credential where it has one. Each then passes its builder
 * through withAuthnRequestSigning and adds decryption credentials, both read fresh from VTKeyStore
 * under one fixed alias on every call. Keystore failures never throw; they leave the credential
 * lists empty, which turns request signing off. validateSamlParameters checks entered test values
 * and reports the first problem found as a SamlParameterProblem.
 */
package com.calvitra.security.saml;

import com.calvitra.service.BaseUrlService;
import com.calvitra.spring.AuthTypeUtils;
import com.calvitra.spring.VTKeyStore;
import com.calvitra.utils.FileUtils;
import com.calvitra.utils.XMLUtils;
import com.calvitra.workspace.AuthenticationType;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Component
@RequiredArgsConstructor
@Slf4j
public class ModernSAMLUtils {

    /**
     * Supplies the base URL from which createRelyingPartyRegistrationForMetadata derives its
     * entity ID and assertion consumer location.
     */
    private final BaseUrlService baseUrlService;

    // Placeholder identifier that is resolved later by a custom resolver
    public static final String PLACEHOLDER_CUSTOM_RESOLVER = "placeholder-will-be-resolved-by-custom-resolver";

    /**
     * Fills the identity provider fields of authenticationSetting from its stored metadata bytes,
     * then reads them back to build the registration with ID "default". The populateFromXml call
     * must come first, because it overwrites any provider ID, URL and certificate already set on
     * the object. The relying party's own entity ID and assertion consumer location are both set
     * to PLACEHOLDER_CUSTOM_RESOLVER.
     */
    public RelyingPartyRegistration createRelyingPartyRegistration(AuthenticationType authenticationSetting) throws Exception {
        log.info("Creating RelyingPartyRegistration from AuthenticationSetting");
        populateFromXml(authenticationSetting);

        String identityProviderId = authenticationSetting.getIdentityProviderId();
        String certData = authenticationSetting.getSsoCert();
        String location = authenticationSetting.getIdentityProviderURL();

        // A missing, non-Base64 or unparsable certificate stops the build here with a
        // CertificateException, before any temp file is made.
        X509Certificate x509 = parseCertificate(certData);
        Saml2X509Credential credential = Saml2X509Credential.verification(x509);

        // The file is created empty and fails if it already exists. It is restricted to its owner
        // before any bytes are written. The file and then its directory are deleted before the
        // build continues, whether or not writing succeeds.
        Path tmpDir = Files.createTempDirectory("saml-config-");
        File tmpFile = tmpDir.resolve("tempData.xml").toFile();
        try {
            if (!tmpFile.createNewFile()) {
                throw new IOException("Failed to create temp file: " + tmpFile.getName());
            }
            FileUtils.setFilePermissionsToOwnerOnly(tmpFile);
            try (FileOutputStream out = new FileOutputStream(tmpFile)) {
                out.write(authenticationSetting.getSamlConfig());
            }
        } finally {
            Files.deleteIfExists(tmpFile.toPath());
            Files.deleteIfExists(tmpDir);
        }

        // Placeholder URLs are resolved later by a custom resolver
        RelyingPartyRegistration rp = withAuthnRequestSigning(RelyingPartyRegistration
                .withRegistrationId("default")
                .entityId(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertionConsumerServiceLocation(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertingPartyMetadata(party -> party
                        .entityId(identityProviderId)
                        .verificationX509Credentials(c -> c.add(credential))
                        .singleSignOnServiceLocation(location)
                ))
                .decryptionX509Credentials(c -> c.addAll(getDecryptionCredentials()))
                .build();
        return rp;
    }

    /**
     * Same shape as createRelyingPartyRegistration but under registration ID "test", taking the
     * provider values directly instead of from stored metadata, so nothing is written to disk.
     * Only readability is checked here, not validity dates, so an expired but well-formed
     * certificate is accepted.
     */
    public RelyingPartyRegistration createTestRelyingPartyRegistration(String entityId, String ssoUrl, String certificate) throws Exception {
        log.info("Creating test RelyingPartyRegistration with entityId: {}", entityId);

        X509Certificate x509 = parseCertificate(certificate);
        Saml2X509Credential credential = Saml2X509Credential.verification(x509);

        // Placeholder URLs are resolved later by a custom resolver
        return withAuthnRequestSigning(RelyingPartyRegistration
                .withRegistrationId("test")
                .entityId(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertionConsumerServiceLocation(PLACEHOLDER_CUSTOM_RESOLVER)
                .assertingPartyMetadata(party -> party
                        .entityId(entityId)
                        .verificationX509Credentials(c -> c.add(credential))
                        .singleSignOnServiceLocation(ssoUrl)
                ))
                .decryptionX509Credentials(c -> c.addAll(getDecryptionCredentials()))
                .build();
    }

    public RelyingPartyRegistration createRelyingPartyRegistrationForMetadata(HttpServletRequest request) {
        log.info("Creating Metadata only RelyingPartyRegistration");

        String baseUrl = baseUrlService.getBaseUrl(request);
        String metadataUrl = baseUrl + "/saml/metadata";
        String acsUrl = baseUrl + "/saml/SSO";

        return withAuthnRequestSigning(RelyingPartyRegistration
                .withRegistrationId("download")
                .entityId(metadataUrl)
                .assertionConsumerServiceLocation(acsUrl)
                .assertingPartyMetadata(party -> party
                        .entityId("TEST")
                        .singleSignOnServiceLocation("TEST")
                ))
                .decryptionX509Credentials(c -> c.addAll(getDecryptionCredentials()))
                .build();
    }

    /**
     * Loads signing credentials once and uses their presence for three settings together, so the
     * request-signing flag, the asserting party's wantAuthnRequestsSigned and the credential list
     * never disagree. With an empty list both flags are false and no credential is added, so the
     * build still succeeds and requests go out unsigned.
     */
    private RelyingPartyRegistration.Builder withAuthnRequestSigning(RelyingPartyRegistration.Builder builder) {
        List<Saml2X509Credential> signingCredentials = getSigningCredentials();
        boolean signAuthnRequests = !signingCredentials.isEmpty();
        if (!signAuthnRequests) {
            log.error("No SAML signing credential could be loaded from VTKeyStore; AuthnRequests will be sent unsigned "
                    + "and identity providers that require signed requests will reject them");
        }
        return builder
                .assertingPartyMetadata(party -> party.wantAuthnRequestsSigned(signAuthnRequests))
                .authnRequestsSigned(signAuthnRequests)
                .signingX509Credentials(c -> c.addAll(signingCredentials));
    }

    /**
     * Writes the stored metadata bytes to an owner-only temp file and parses them into a DOM. It
     * then copies onto authenticationSetting the entityID of the root EntityDescriptor, the
     * Location of the first SingleSignOnService and the text of the first X509Certificate; the
     * object is both changed and returned. When the metadata lists several services or
     * certificates, document order decides which one is used. If any query finds no node, item(0)
     * is null and the call fails with a NullPointerException.
     */
    public AuthenticationType populateFromXml(AuthenticationType authenticationSetting) throws Exception {
        XPath xPath = XPathFactory.newInstance().newXPath();

        Path tmpDir = Files.createTempDirectory("saml-metadata-");
        File tmpFile = tmpDir.resolve("metadata.xml").toFile();

        if (!tmpFile.createNewFile()) {
            throw new IOException("Failed to create temp file: " + tmpFile.getName());
        }
        FileUtils.setFilePermissionsToOwnerOnly(tmpFile);

        try {
            // XMLUtils.extractXmlStringFromFile takes a File, hence the round trip through disk.
            org.apache.commons.io.FileUtils.writeByteArrayToFile(tmpFile, authenticationSetting.getSamlConfig());

            Document xmlMetadata = XMLUtils.convertStringToDoc(XMLUtils.extractXmlStringFromFile(tmpFile));

            // This path has no leading slash, so it is evaluated from the document node and
            // matches only a root element named EntityDescriptor; the other two use // and match
            // at any depth.
            NodeList descNodeList = (NodeList) xPath.evaluate("EntityDescriptor", xmlMetadata, XPathConstants.NODESET);
            NodeList ssoNodeList = (NodeList) xPath.evaluate("//SingleSignOnService", xmlMetadata, XPathConstants.NODESET);
            NodeList certNodeList = (NodeList) xPath.evaluate("//X509Certificate", xmlMetadata, XPathConstants.NODESET);

            // The certificate is kept as the element's raw text, including any line breaks, and is
            // decoded later by parseCertificate.
            authenticationSetting.setIdentityProviderId(((Element) descNodeList.item(0)).getAttribute("entityID"));
            authenticationSetting.setIdentityProviderURL(((Element) ssoNodeList.item(0)).getAttribute("Location"));
            authenticationSetting.setSsoCert(certNodeList.item(0).getTextContent());

            return authenticationSetting;
        } finally {
            // Runs whether parsing succeeds or throws, so the file and its directory never outlive
            // this call. The file goes first because a non-empty directory cannot be deleted.
            Files.deleteIfExists(tmpFile.toPath());
            Files.deleteIfExists(tmpDir);
        }
    }

    /**
     * Decodes certData to bytes and parses them as one X.509 certificate. Any runtime exception
     * from the factory is wrapped, so every failure reaches the caller as a CertificateException;
     * this lets validateCertificate map all unreadable input to one problem.
     */
    public X509Certificate parseCertificate(String certData) throws CertificateException {
        byte[] data = decodeCertificate(certData);

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(data));
        } catch (RuntimeException e) {
            throw new CertificateException("Certificate could not be parsed", e);
        }
    }

    /**
     * Rejects null with its own message before trimCert is reached. The trimmed text is decoded
     * with the basic Base64 decoder, and an illegal character becomes a CertificateException.
     */
    private static byte[] decodeCertificate(String certData) throws CertificateException {
        if (certData == null) {
            throw new CertificateException("Certificate is missing");
        }

        try {
            return Base64.getDecoder().decode(AuthTypeUtils.trimCert(certData));
        } catch (IllegalArgumentException e) {
            throw new CertificateException("Certificate is not valid Base64", e);
        }
    }

    public Optional<SamlParameterProblem> validateSamlParameters(String entityId, String ssoUrl, String certificate) {
        // Validate required fields
        if (entityId == null || entityId.trim().isEmpty()) {
            log.error("Entity ID is empty or null");
            return Optional.of(SamlParameterProblem.ENTITY_ID_MISSING);
        }

        if (ssoUrl == null || ssoUrl.trim().isEmpty() || !ssoUrl.startsWith("http")) {
            log.error("Invalid SSO URL: {}", ssoUrl);
            return Optional.of(SamlParameterProblem.SSO_URL_INVALID);
        }

        return validateCertificate(certificate);
    }

    /**
     * Parses the certificate and checks its dates against the current time. The two date
     * exceptions subclass CertificateException, so they are caught first; Java rejects a subclass
     * catch placed after its superclass.
     */
    private Optional<SamlParameterProblem> validateCertificate(String certificate) {
        try {
            parseCertificate(certificate).checkValidity();
            return Optional.empty();
        } catch (CertificateExpiredException e) {
            log.error("Identity Provider certificate has expired", e);
            return Optional.of(SamlParameterProblem.CERTIFICATE_EXPIRED);
        } catch (CertificateNotYetValidException e) {
            log.error("Identity Provider certificate is not valid yet", e);
            return Optional.of(SamlParameterProblem.CERTIFICATE_NOT_YET_VALID);
        } catch (CertificateException e) {
            log.error("Invalid certificate data", e);
            return Optional.of(SamlParameterProblem.CERTIFICATE_UNREADABLE);
        }
    }

    /**
     * Loads SAML signing credentials from VTKeyStore to sign outgoing AuthnRequests
     */
    private List<Saml2X509Credential> getSigningCredentials() {
        // Collects at most one credential. Any exception while loading, such as a wrong password
        // or an entry that is not a private key, is logged and yields an empty list instead of
        // propagating.
        List<Saml2X509Credential> signingCredentials = new ArrayList<>();

        try {
            // Nothing is cached here, so every registration build loads the keystore again.
            VTKeyStore vtKeyStore = new VTKeyStore();
            KeyStore keyStore = vtKeyStore.getKeyStore();
            
            if (keyStore != null) {
                String alias = "calvitra";
                if (keyStore.containsAlias(alias)) {
                    // Key and certificate are read under the same alias with the keystore's own
                    // password, and both must be non-null for a credential to be added.
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, vtKeyStore.getKeyStorePassword());
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    
                    if (privateKey != null && certificate != null) {
                        Saml2X509Credential signingCredential = Saml2X509Credential.signing(privateKey, certificate);
                        signingCredentials.add(signingCredential);
                        log.info("Successfully loaded signing credentials from VTKeyStore for alias: {}", alias);
                        log.debug("Certificate Subject: {}", certificate.getSubjectX500Principal());
                        log.debug("Certificate Serial: {}", certificate.getSerialNumber());
                    } else {
                        log.error("Private key or certificate is null for alias: {}", alias);
                    }
                } else {
                    log.error("Alias '{}' not found in keystore", alias);
                }
            } else {
                log.error("KeyStore is null");
            }
        } catch (Exception e) {
            log.error("Error loading signing credentials from VTKeyStore", e);
        }

        log.info("Returning {} signing credentials", signingCredentials.size());
        return signingCredentials;
    }

    /**
     * Mirrors getSigningCredentials step for step under the same alias, but wraps the pair as a
     * decryption credential. Because it loads the keystore separately, one load can succeed while
     * the other fails, leaving signing and decryption out of step.
     */
    private List<Saml2X509Credential> getDecryptionCredentials() {
        List<Saml2X509Credential> decryptionCredentials = new ArrayList<>();

        try {
            // Use the same keystore source as signing credentials
            VTKeyStore vtKeyStore = new VTKeyStore();
            KeyStore keyStore = vtKeyStore.getKeyStore();
            
            if (keyStore != null) {
                String alias = "calvitra";
                if (keyStore.containsAlias(alias)) {
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, vtKeyStore.getKeyStorePassword());
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    
                    if (privateKey != null && certificate != null) {
                        Saml2X509Credential decryptionCredential = Saml2X509Credential.decryption(privateKey, certificate);
                        decryptionCredentials.add(decryptionCredential);
                        log.info("Successfully loaded decryption credentials from VTKeyStore for alias: {}", alias);
                    } else {
                        log.error("Private key or certificate is null for decryption alias: {}", alias);
                    }
                } else {
                    log.error("Alias '{}' not found in keystore for decryption", alias);
                }
            } else {
                log.error("KeyStore is null for decryption credentials");
            }
        } catch (Exception e) {
            log.error("Error loading decryption credentials from VTKeyStore", e);
        }

        log.info("Returning {} decryption credentials", decryptionCredentials.size());
        return decryptionCredentials;
    }

}
