package com.calvitra.password.controller;

import com.calvitra.password.service.PasswordService;
import com.calvitra.ratelimiting.LoginIpAddressBucketService;
import com.calvitra.ratelimiting.LoginUsernameBucketService;
import com.calvitra.service.PublicHostnameStore;
import com.calvitra.usermanagement.UserManagementException;

import io.github.bucket4j.Bucket;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Optional;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@PreAuthorize("!T(com.calvitra.utils.SystemUtils).isGovMode()") // Disable when in GovMode explicitly
@RequestMapping("/password")
public class PasswordController {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(PasswordController.class);

    /** Logged when no public hostname is known, so no reset email is sent. */
    static final String RESET_EMAIL_NOT_SENT_WARNING =
            "Password-reset email not sent: the public hostname is unknown. Set "
                    + "vtdocs.hostname" + ", or sign in once as a System Admin "
                    + "through the public hostname.";

    private static final String RESET_EMAIL_FAILED_MESSAGE = "Something went wrong sending forgotten password recovery email";

    private final PasswordService passwordService;
    private final LoginUsernameBucketService loginUsernameBucketService;
    private final LoginIpAddressBucketService loginIpAddressBucketService;
    private final PublicHostnameStore publicHostnameStore;

    public PasswordController(PasswordService passwordService,
            LoginUsernameBucketService loginUsernameBucketService,
            LoginIpAddressBucketService loginIpAddressBucketService,
            PublicHostnameStore publicHostnameStore) {
        this.passwordService = passwordService;
        this.loginUsernameBucketService = loginUsernameBucketService;
        this.loginIpAddressBucketService = loginIpAddressBucketService;
        this.publicHostnameStore = publicHostnameStore;
    }

    @PostMapping("/reset")
    public ResponseEntity<Void> resetPassword(@RequestParam("token") String token, @RequestParam("userNewPassword") String newPassword) throws UserManagementException {
        passwordService.resetPassword(token, newPassword);
        return ResponseEntity.ok().build();
    }

    @PostMapping("/generate")
    public ResponseEntity<Map<String, String>> generatePassword(@RequestParam("usermail") String userEmail, HttpServletRequest request) {
        String ip = loginIpAddressBucketService.getIPFromRequest(request);

        Bucket usernameBucket = loginUsernameBucketService.resolveBucket(userEmail.toLowerCase());
        Bucket ipBucket = loginIpAddressBucketService.resolveBucket(ip);
        boolean usernameBucketIsAvailable = usernameBucket.tryConsume(1);
        boolean ipBucketIsAvailable = ipBucket.tryConsume(1);
        Map<String, String> res = null;
        int status = HttpStatus.OK.value();

        if(!(usernameBucketIsAvailable && ipBucketIsAvailable)) {
            String rateLimitMessage = "Too many requests to generate password reset";
            log.info(rateLimitMessage);
            res = Map.of("data", rateLimitMessage);
            status = HttpStatus.TOO_MANY_REQUESTS.value();
        }
        else if (!sendPasswordResetEmail(userEmail, request )) {
            status = HttpStatus.INTERNAL_SERVER_ERROR.value();
            res = Map.of("data", RESET_EMAIL_FAILED_MESSAGE);
        }
        return ResponseEntity.status((status)).body(res);
    }

    /**
     * Emails a password-reset link on the resolved public host.
     * <p>
     * When no host is known the email is skipped with a warning and
     * {@code true} is still returned.
     *
     * @return {@code false} only when the reset-email send step itself failed
     */
    private boolean sendPasswordResetEmail(String userEmail, HttpServletRequest request) {
        Optional<String> resetLinkHost = publicHostnameStore.resolveResetLinkHost(request);
        if (resetLinkHost.isEmpty()) {
            log.warn(RESET_EMAIL_NOT_SENT_WARNING);
            return true;
        }
        try {
            passwordService.generatePasswordReset(userEmail, resetLinkHost.get());
            return true;
        } catch (Exception e) {
            log.error(RESET_EMAIL_FAILED_MESSAGE, e);
            return false;
        }
    }
}
