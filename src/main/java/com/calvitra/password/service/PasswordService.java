/*
 * Forgotten-password reset by e-mail. A request for a known username (usernames are e-mail
 * addresses) stores the SHA-256 hash of a random single-use token valid for
 * password.reset.token-validity-minutes and mails a link with the token to the user; using the
 * link sets a new password. Unknown usernames get no mail and no error, so the request reveals
 * nothing about which accounts exist. Mail goes through Spring's JavaMailSender (spring.mail.*),
 * from password.reset.mail-from.
 */
package com.calvitra.password.service;

import static com.calvitra.documentstore.db.tables.PasswordResetRequests.PASSWORD_RESET_REQUESTS;

import com.calvitra.common.repository.UserRepository;
import com.calvitra.usermanagement.UserManagementException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HexFormat;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jooq.DSLContext;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class PasswordService {

    static final String RESET_PATH = "/#/reset-password?token=";
    static final String INVALID_TOKEN = "The password reset link is invalid or has expired";

    private final SecureRandom random = new SecureRandom();
    private final DSLContext dslContext;
    private final UserRepository userRepository;
    private final ObjectProvider<JavaMailSender> mailSender;
    private final String mailFrom;
    private final long tokenValidityMinutes;

    public PasswordService(DSLContext dslContext,
                           @Qualifier("CommonUserRepository") UserRepository userRepository,
                           ObjectProvider<JavaMailSender> mailSender,
                           @Value("${password.reset.mail-from:}") String mailFrom,
                           @Value("${password.reset.token-validity-minutes:60}") long tokenValidityMinutes) {
        this.dslContext = dslContext;
        this.userRepository = userRepository;
        this.mailSender = mailSender;
        this.mailFrom = mailFrom;
        this.tokenValidityMinutes = tokenValidityMinutes;
    }

    /**
     * Creates a reset token for the user and mails the reset link on host (the public hostname,
     * with or without scheme).
     *
     * @throws IllegalStateException when no mail server is configured
     */
    @Transactional(rollbackFor = Exception.class)
    public void generatePasswordReset(String username, String host) throws SQLException {
        if (StringUtils.isBlank(username) || !userRepository.doesUserExist(username)) {
            log.info("Password reset requested for an unknown user");
            return;
        }
        JavaMailSender sender = mailSender.getIfAvailable();
        if (sender == null) {
            throw new IllegalStateException("No mail server is configured (spring.mail.host)");
        }
        String storedName = userRepository.getUsernameWithCorrectCase(username);
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        OffsetDateTime now = OffsetDateTime.now();
        dslContext.insertInto(PASSWORD_RESET_REQUESTS)
                .set(PASSWORD_RESET_REQUESTS.USER_NAME, storedName)
                .set(PASSWORD_RESET_REQUESTS.TOKEN_HASH, hash(token))
                .set(PASSWORD_RESET_REQUESTS.CREATED_AT, now)
                .set(PASSWORD_RESET_REQUESTS.EXPIRES_AT, now.plusMinutes(tokenValidityMinutes))
                .set(PASSWORD_RESET_REQUESTS.USED, false)
                .execute();

        String base = host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host;
        SimpleMailMessage message = new SimpleMailMessage();
        if (StringUtils.isNotBlank(mailFrom)) {
            message.setFrom(mailFrom);
        }
        message.setTo(storedName);
        message.setSubject("Reset your CalviTra Docs password");
        message.setText("A password reset was requested for your CalviTra Docs account.\n\n"
                + "Open this link within " + tokenValidityMinutes + " minutes to choose a new password:\n"
                + StringUtils.removeEnd(base, "/") + RESET_PATH + token + "\n\n"
                + "If you did not ask for this, you can ignore this e-mail.");
        sender.send(message);
    }

    /**
     * Sets a new password with a token from a reset link; the token is used up.
     *
     * @throws UserManagementException when the token is unknown, used or expired, or the password is empty
     */
    @Transactional(rollbackFor = Exception.class)
    public void resetPassword(String token, String newPassword) throws UserManagementException {
        if (StringUtils.isBlank(newPassword)) {
            throw new UserManagementException("The new password cannot be empty");
        }
        if (StringUtils.isBlank(token)) {
            throw new UserManagementException(INVALID_TOKEN);
        }
        var request = dslContext.selectFrom(PASSWORD_RESET_REQUESTS)
                .where(PASSWORD_RESET_REQUESTS.TOKEN_HASH.eq(hash(token)))
                .and(PASSWORD_RESET_REQUESTS.USED.isFalse())
                .and(PASSWORD_RESET_REQUESTS.EXPIRES_AT.gt(OffsetDateTime.now()))
                .forUpdate()
                .fetchOptional()
                .orElseThrow(() -> new UserManagementException(INVALID_TOKEN));
        try {
            userRepository.updatePassword(request.getUserName(), newPassword);
        } catch (java.sql.SQLException e) {
            throw new UserManagementException("The password could not be changed", e);
        }
        dslContext.update(PASSWORD_RESET_REQUESTS)
                .set(PASSWORD_RESET_REQUESTS.USED, true)
                .where(PASSWORD_RESET_REQUESTS.USER_NAME.eq(request.getUserName()))
                .execute();
    }

    static String hash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
