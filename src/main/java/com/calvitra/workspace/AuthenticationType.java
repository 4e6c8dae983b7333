/*
 * Holds a workspace's login settings: whether SSO is used, the identity provider's id, URL and
 * signing certificate, and the generated SAML metadata bytes. The three-argument constructor turns
 * SSO on and builds samlConfig through generateXmlAsByteArray, which fills a classpath metadata
 * template with the provider URL, id and certificate. Equality and hashing cover the stored fields
 * and compare samlConfig by content.
 */
package com.calvitra.workspace;

import com.google.gson.annotations.Expose;
import com.calvitra.utils.FileSystemUtils;
import com.calvitra.utils.XMLUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AuthenticationType {

    @Getter @Setter
    @Expose
    private int id;

    @Getter @Setter
    private Integer workspaceId;

    private boolean isSso;

    @Getter @Setter
    private String identityProviderId;

    private String identityProviderUrl;

    @Getter @Setter
    private String ssoCert;

    @Getter @Setter
    private byte[] samlConfig;

    @Getter @Setter
    private boolean allowIdpInitiatedLogin;

    public AuthenticationType() {
    }

    /**
     * Any failure from reading or rewriting the template propagates out of the constructor, so the
     * object is never returned without its metadata.
     */
    public AuthenticationType(String identityProviderId, String identityProviderUrl, String ssoCert) throws Exception{
        setIsSso(true);
        setIdentityProviderId(identityProviderId);
        setIdentityProviderURL(identityProviderUrl);
        setSsoCert(ssoCert);
        setSamlConfig(generateXmlAsByteArray());
    }

    public AuthenticationType(Integer workspaceId, boolean isSso, String identityProviderId,
                              String identityProviderUrl, String ssoCert){
        setIsSso(isSso);
        setIdentityProviderId(identityProviderId);
        setIdentityProviderURL(identityProviderUrl);
        setSsoCert(ssoCert);
        if (workspaceId != null) {
            setWorkspaceId(workspaceId);
        }
        setSamlConfig(samlConfig);
    }


    public boolean getIsSso() {
        return isSso;
    }

    public void setIsSso(boolean isSso) {
        this.isSso = isSso;
    }

    public String getIdentityProviderURL() {
        return identityProviderUrl;
    }

    public void setIdentityProviderURL(String identityProviderUrl) {
        this.identityProviderUrl = identityProviderUrl;
    }

    public byte[] generateXmlAsByteArray() throws Exception {
        // The template is opened as a File from its resource URI, and java.io.File accepts only
        // file: URIs, so the template must be on the file system rather than inside an archive.
        Document xmlMetadata = XMLUtils.convertStringToDoc(XMLUtils.extractXmlStringFromFile(
                new File(getClass().getClassLoader().getResource("VersionInfo/idp-template.xml").toURI())));
        XPath xpath = XPathFactory.newInstance().newXPath();

        //Update Logout URL
        NodeList logoutNodes = (NodeList) xpath.evaluate("//SingleLogoutService", xmlMetadata, XPathConstants.NODESET);
        // Every logout endpoint gets the provider URL as both its request and response location.
        for (int i = 0; i < logoutNodes.getLength(); i++) {
            Element x = (Element) logoutNodes.item(i);
            x.setAttribute("Location", identityProviderUrl);
            x.setAttribute("ResponseLocation", identityProviderUrl);
        }

        // Update Login URL
        NodeList signOnNodes = (NodeList) xpath.evaluate("//SingleSignOnService", xmlMetadata, XPathConstants.NODESET);
        // Every sign-on endpoint gets the same provider URL, so login and logout share one
        // address.
        for (int i = 0; i < signOnNodes.getLength(); i++) {
            Element x = (Element) signOnNodes.item(i);
            x.setAttribute("Location", identityProviderUrl);
        }

        // Update EntityID
        NodeList entityNodes = (NodeList) xpath.evaluate("EntityDescriptor", xmlMetadata, XPathConstants.NODESET);
        ((Element) entityNodes.item(0)).setAttribute("entityID", identityProviderId);

        // Update X509Certificate
        NodeList certNodes = (NodeList) xpath.evaluate("//X509Certificate", xmlMetadata, XPathConstants.NODESET);
        // Only the first certificate element is replaced. The template must contain at least one,
        // and an entity descriptor for the step above, or item(0) returns null and the call
        // throws.
        certNodes.item(0).setTextContent(ssoCert);

        // Write to a temporary file and convert into byteArray
        java.nio.file.Path tmpDir = java.nio.file.Files.createTempDirectory("saml-metadata-");
        java.io.File metadataFile = tmpDir.resolve("metadata.xml").toFile();
        XMLUtils.writeDocToFile(xmlMetadata, metadataFile);
        byte[] ba = new byte[(int) metadataFile.length()];
        try (java.io.FileInputStream fis = new java.io.FileInputStream(metadataFile)) {
            fis.read(ba);
        }
        // delete the temporary file and the temporary directory
        FileSystemUtils.delete(metadataFile);
        java.nio.file.Files.deleteIfExists(tmpDir);

        return ba;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        AuthenticationType that = (AuthenticationType) o;
        // allowIdpInitiatedLogin takes no part in equality or hashing, so two settings that differ
        // only in that flag compare equal.
        return id == that.id &&
                Objects.equals(workspaceId, that.workspaceId) &&
                isSso == that.isSso &&
                Objects.equals(identityProviderId, that.identityProviderId) &&
                Objects.equals(identityProviderUrl, that.identityProviderUrl) &&
                Objects.equals(ssoCert, that.ssoCert) &&
                Arrays.equals(samlConfig, that.samlConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, workspaceId, isSso, identityProviderId,
                identityProviderUrl, ssoCert, Arrays.hashCode(samlConfig));
    }
}
