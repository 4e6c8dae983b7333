/*
 * Wraps the decryption failure as its cause, so the underlying error stays on the stack trace. The
 * user sees only the fixed message, which points to the credentials secret or to entering the key
 * again.
 */
package com.calvitra.llmconfig.exception;

/**
 * Thrown when a stored credential will not decrypt, for instance because
 * {@code vt.llm.credentials.secret} no longer matches the secret the credential was saved
 * under.
 */
public class LlmCredentialUnreadableException extends RuntimeException {

    public static final String MESSAGE =
            "The stored API key for this provider cannot be decrypted. "
                    + "Check that vt.llm.credentials.secret is the secret the key was saved with, "
                    + "or enter the key again.";

    public LlmCredentialUnreadableException(Throwable cause) {
        super(MESSAGE, cause);
    }
}
