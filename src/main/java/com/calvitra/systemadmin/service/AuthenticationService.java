/*
 * Reads and changes the system-wide login mode, which is either SAML single sign-on or username
 * and password. getAuthentication loads the stored auth type and, for SSO, parses its saved SAML
 * metadata through populateFromXml to report the identity provider ID, URL and certificate.
 * getAuthType checks a submitted certificate before building an AuthenticationType. updateAuthType
 * stores that type, pushes the re-read result to AuthTypeUtils and, for SSO, to AuthSettings. It
 * then either registers a SAML relying party or resets user passwords, and finally expires every
 * session.
 */
package com.calvitra.systemadmin.service;

import com.calvitra.common.repository.SystemPropertiesRepository;
import com.calvitra.common.service.EncryptionService;
import com.calvitra.enums.AuthType;
import com.calvitra.enums.SystemProperties;
import com.calvitra.security.saml.ModernSAMLRegistrationRepository;
import com.calvitra.security.saml.ModernSAMLUtils;
import com.calvitra.session.SessionManager;
import com.calvitra.spring.AuthSettings;
import com.calvitra.spring.AuthTypeUtils;
import com.calvitra.systemadmin.dto.AuthenticationResponse;
import com.calvitra.systemadmin.repository.AuthenticationRepository;
import com.calvitra.systemadmin.repository.UserRepository;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.XMLUtils;
import com.calvitra.workspace.AuthenticationType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Base64;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Slf4j
@Service("SystemAdminAuthenticationTypeService")
public class AuthenticationService {

    private final AuthenticationRepository authenticationRepository;
    private final UserRepository userRepository;
    private final SessionManager sessionManager;
    private final SystemPropertiesRepository systemPropertiesRepository;
    private final AuthTypeUtils authTypeUtils;
    private final AuthSettings vtAuthSettings;
    private final EncryptionService encryptionService;
    private final ModernSAMLUtils modernSAMLUtils;
    private final ModernSAMLRegistrationRepository registrationRepository;
    @Autowired
    public AuthenticationService(
        AuthenticationRepository authenticationRepository,
        UserRepository userRepository,
        SessionManager sessionManager,
        SystemPropertiesRepository systemPropertiesRepository,
        AuthTypeUtils authTypeUtils,
        AuthSettings vtAuthSettings,
        EncryptionService encryptionService,
        ModernSAMLUtils modernSAMLUtils,
        ModernSAMLRegistrationRepository registrationRepository
    ) {
        this.authenticationRepository = authenticationRepository;
        this.userRepository = userRepository;
        this.sessionManager = sessionManager;
        this.systemPropertiesRepository = systemPropertiesRepository;
        this.authTypeUtils = authTypeUtils;
        this.vtAuthSettings = vtAuthSettings;
        this.encryptionService = encryptionService;
        this.modernSAMLUtils = modernSAMLUtils;
        this.registrationRepository = registrationRepository;
    }

    /**
     * A metadata parsing failure is only logged at debug level, so the response still reports SSO
     * but leaves id, url and cert unset; populateFromXml may already have changed some fields on
     * the stored object before it failed.
     */
    public AuthenticationResponse getAuthentication() throws SQLException {
        AuthenticationResponse response = new AuthenticationResponse();

        AuthenticationType authType = authenticationRepository.getAuthType();

        if (authType.getIsSso()) {
            try {
                authType = populateFromXml(authType);

                response.setId(authType.getIdentityProviderId());
                response.setUrl(authType.getIdentityProviderURL());
                response.setCert(authType.getSsoCert());
            } catch (Exception e) {
                log.debug("Error populating auth type from XML", e);
            }
        }

        // The mode comes from the stored SSO flag alone, not from whether the metadata could be
        // parsed.
        response.setAuthentication(authType.getIsSso() ? AuthType.SSO : AuthType.USERNAME_PASSWORD);
        response.setAllowIdpInitiatedLogin(authType.isAllowIdpInitiatedLogin());

        String passwordExpiry = this.systemPropertiesRepository.getPropertyValue(SystemProperties.PASSWORD_EXPIRY);
        response.setPasswordExpiry(passwordExpiry);

        return response;
    }

    /**
     * Order matters here: the row is written first, then re-read and applied, then passwords are
     * changed, and sessions are expired last, after the new scheme is in place.
     */
    public void updateAuthType(String password, boolean isOTP, boolean isSso, AuthenticationType authenticationType) throws Exception {
        boolean hasAuthType = authenticationRepository.hasAuthType();
        byte[] samlConfig = (authenticationType == null ? null : authenticationType.generateXmlAsByteArray());
        // When SSO is chosen, the flag comes from the submitted type, and is false if none was
        // given. Otherwise the currently stored value is kept, so turning SSO off leaves the flag
        // as it was.
        boolean allowIdpInitiatedLogin = (isSso ?
            (authenticationType != null && authenticationType.isAllowIdpInitiatedLogin()) :
            authenticationRepository.getAuthType().isAllowIdpInitiatedLogin());

        if (hasAuthType) {
            authenticationRepository.updateAuthType(isSso, samlConfig, allowIdpInitiatedLogin);
        } else {
            // Only on the insert path is the generated XML also written back onto the caller's
            // object.
            if (authenticationType != null) {
                authenticationType.setSamlConfig(samlConfig);
            }
            authenticationRepository.insertAuthType(isSso, samlConfig, allowIdpInitiatedLogin);
        }

        // The row is read back rather than reusing the argument, so the in-memory auth type and
        // the relying-party registration use exactly what the repository now holds.
        AuthenticationType newAuthType = authenticationRepository.getAuthType();
        authTypeUtils.setAuthType(newAuthType);
        if (isSso) {
            vtAuthSettings.setScheme(AuthType.SAML.toString());

            // With SSO on, every non-system-admin user's password is set with a null value and OTP
            // off. The else branch instead gives all of them one BCrypt hash of the supplied
            // password, with the given OTP flag.
            userRepository.updateBulkPasswordsForNonSystemAdminUsers(null, false);

            registrationRepository.registerRelyingParty(modernSAMLUtils.createRelyingPartyRegistration(newAuthType));
        } else {
            userRepository.updateBulkPasswordsForNonSystemAdminUsers(encryptionService.encryptPasswordBCrypt(password), isOTP);
        }

        // Expire all current sessions
        sessionManager.expireAllSessions();
    }

    /**
     * Only the certificate is checked; id and url pass through unchanged. The cert is trimmed,
     * Base64-decoded, parsed as X.509 and checked against the current time. Date failures are
     * reported as "Certificate has invalid date", and any other failure, such as bad Base64 or
     * unparsable bytes, as "Invalid Certificate"; both are CertificateException. The trimmed text,
     * not the raw input, goes into the result.
     */
    public AuthenticationType getAuthType(String id, String url, String cert) throws Exception {
        try {
            cert = AuthTypeUtils.trimCert(cert);

            byte[] certBytes = Base64.getDecoder().decode(cert);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(certBytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate)certFactory.generateCertificate(inputStream);
            x509Cert.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new CertificateException("Certificate has invalid date", e);
        } catch (Exception e) {
            throw new CertificateException("Invalid Certificate", e);
        }
        return new AuthenticationType(id, url, cert);
    }

    /**
     * The stored SAML config bytes are written to metadata.xml in a fresh temporary directory,
     * read back as a string and parsed into a DOM. The file and directory are removed before any
     * query runs. The same object is changed in place and returned.
     */
    public AuthenticationType populateFromXml(AuthenticationType at) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();

        Path metadataDir = Files.createTempDirectory("saml-metadata-");
        File metadataFile = metadataDir.resolve("metadata.xml").toFile();
        Document xmlMetadata;
        try {
            FileUtils.writeByteArrayToFile(metadataFile, at.getSamlConfig());

            xmlMetadata = XMLUtils.convertStringToDoc(XMLUtils.extractXmlStringFromFile(metadataFile));
        } finally {
            FileSystemUtils.delete(metadataFile);
            Files.deleteIfExists(metadataDir);
        }

        // "EntityDescriptor" is evaluated relative to the document node, so it matches only a root
        // element of that name, while the other two expressions search the whole tree.
        NodeList descriptorNode = (NodeList) xpath.evaluate("EntityDescriptor", xmlMetadata, XPathConstants.NODESET);
        NodeList endpointNode = (NodeList) xpath.evaluate("//SingleSignOnService", xmlMetadata, XPathConstants.NODESET);
        NodeList certNode = (NodeList) xpath.evaluate("//X509Certificate", xmlMetadata, XPathConstants.NODESET);

        // Only the first match of each query is used; if a query matches nothing, item(0) is null
        // and the following call throws a NullPointerException, which getAuthentication catches.
        Element descriptorElement = (Element) descriptorNode.item(0);
        Element endpointElement = (Element) endpointNode.item(0);

        at.setIdentityProviderId(descriptorElement.getAttribute("entityID"));
        at.setIdentityProviderURL(endpointElement.getAttribute("Location"));
        at.setSsoCert(certNode.item(0).getTextContent());

        return at;
    }
}
