/*
 * Holds the authentication type read once from the repository at construction, and offers a static
 * helper that reduces certificate text to its bare base64 body. trimCert chooses between PEM and
 * bare input by looking for any armour line. firstCertificateBody then requires every PEM block to
 * be a certificate and every armour line to belong to a matched block.
 */
package com.calvitra.spring;

import com.calvitra.systemadmin.repository.AuthenticationRepository;
import com.calvitra.workspace.AuthenticationType;

import java.security.cert.CertificateException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Service  @DependsOn("vtDBMigrationStartup")
public class AuthTypeUtils {
    /** Matches a PEM armour line: five dashes, BEGIN or END, a label, and five dashes. */
    private static final Pattern PEM_ARMOUR_LINE = Pattern.compile("-----(BEGIN|END) [A-Z0-9 ]+-----");

    /** A BEGIN...END block whose labels match. */
    private static final Pattern PEM_BLOCK =
        Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);

    /** Labels that hold X.509 certificates; blocks with any other label are refused rather than trimmed. */
    private static final Set<String> CERTIFICATE_LABELS = Set.of(
        "CERTIFICATE", "X509 CERTIFICATE", "TRUSTED CERTIFICATE");
    private static final Pattern WHITESPACE = Pattern.compile("\\s");

    /**
     * Set from the repository at construction and replaceable through setAuthType; trimCert never
     * reads it.
     */
    private AuthenticationType authenticationType;

    @Autowired
    public AuthTypeUtils(AuthenticationRepository authenticationRepository) {
        setAuthType(authenticationRepository.getAuthType());
    }

    /**
     * Extracts the base64 body of a certificate.
     * Accepts a PEM input or an already-bare body (no armour lines). For PEM input the body of
     * the first certificate block is kept; in both cases all whitespace is then removed and every
     * other character passes through verbatim.
     *
     * @throws CertificateException if the PEM input contains a block that is not a certificate,
     *         or has armour lines that do not all belong to matched BEGIN/END blocks
     */
    public static String trimCert(String cert) throws CertificateException {
        // Any armour line anywhere switches to PEM handling; input without one is treated as a
        // bare body and only has its whitespace stripped.
        String base64 = PEM_ARMOUR_LINE.matcher(cert).find()
            ? firstCertificateBody(cert)
            : cert;
        // A CERTIFICATE block whose body is "\nAB\nCD\n" comes out as "ABCD".
        return WHITESPACE.matcher(base64).replaceAll("");
    }

    /**
     * Returns the body of the first block, after checking that every block is a certificate and
     * that no armour line lies outside a matched block.
     */
    private static String firstCertificateBody(String pem) throws CertificateException {
        Matcher block = PEM_BLOCK.matcher(pem);
        String firstBody = null;
        int blocks = 0;
        // The lazy body and the back-reference make each match end at the nearest END with the
        // same label, so blocks are found one at a time, in order.
        while (block.find()) {
            blocks++;
            // Every block is checked, so a block with any other label fails the whole input even
            // after a valid certificate.
            if (!CERTIFICATE_LABELS.contains(block.group(1))) {
                throw new CertificateException("PEM input contains a " + block.group(1) + " block");
            }
            if (firstBody == null) {
                firstBody = block.group(2);
            }
        }
        // Every armour line must be the BEGIN or END of a matched block
        if (firstBody != null && PEM_ARMOUR_LINE.matcher(pem).results().count() == 2L * blocks) {
            return firstBody;
        }
        throw new CertificateException("PEM input has incomplete or mismatched BEGIN/END lines");
    }

    @SuppressWarnings("squid:S1133")
    @Deprecated
    public AuthenticationType getAuthType() {
        return authenticationType;
    }

    public void setAuthType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }
}
