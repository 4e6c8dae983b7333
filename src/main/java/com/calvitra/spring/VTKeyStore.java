/*
 * The keystore holding the SAML signing and decryption key pair (alias "calvitra"). Its file and
 * password are settings: saml.keystore.path (PKCS12 or JKS) and saml.keystore.password. Without a
 * path, or when the file cannot be read, there is no keystore and SAML requests go unsigned.
 */
package com.calvitra.spring;

import com.calvitra.utils.ApplicationContextUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

@Slf4j
public class VTKeyStore {

    static final String PATH_PROPERTY = "saml.keystore.path";
    static final String PASSWORD_PROPERTY = "saml.keystore.password";

    private final KeyStore keyStore;
    private final char[] keyStorePassword;

    public VTKeyStore() {
        Environment environment = ApplicationContextUtils.getApplicationContext() == null
                ? null : ApplicationContextUtils.getApplicationContext().getEnvironment();
        String path = environment == null ? null : environment.getProperty(PATH_PROPERTY);
        String password = environment == null ? null : environment.getProperty(PASSWORD_PROPERTY, "");
        this.keyStorePassword = password == null ? new char[0] : password.toCharArray();
        this.keyStore = path == null || path.isBlank() ? null : load(Paths.get(path), keyStorePassword);
    }

    /** The loaded keystore, or null when none is configured or it cannot be read. */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getKeyStorePassword() {
        return keyStorePassword;
    }

    private static KeyStore load(Path path, char[] password) {
        for (String type : new String[]{"PKCS12", "JKS"}) {
            try (InputStream in = Files.newInputStream(path)) {
                KeyStore store = KeyStore.getInstance(type);
                store.load(in, password);
                return store;
            } catch (Exception e) {
                log.debug("Keystore {} is not a readable {} keystore: {}", path, type, e.getMessage());
            }
        }
        log.error("The SAML keystore {} could not be read", path);
        return null;
    }
}
