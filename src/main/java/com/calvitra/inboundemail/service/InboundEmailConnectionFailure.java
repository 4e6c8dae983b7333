/*
 * Turns an exception from an inbound mail connection attempt into one of a fixed set of
 * user-facing sentences. describe checks the top-level type first: Graph mailbox errors that carry
 * text pass through unchanged, Graph receiver errors are judged by their direct cause, and a
 * NumberFormatException means a bad port. Any other exception is searched down its cause chain for
 * authentication, missing-folder, network and TLS failures, and the generic message is returned
 * when none match.
 */
package com.calvitra.inboundemail.service;

import com.calvitra.inboundemail.exceptions.ClientCredentialException;
import com.calvitra.inboundemail.exceptions.GraphEmailReceiverException;
import com.calvitra.inboundemail.exceptions.GraphMailboxException;
import com.calvitra.inboundemail.exceptions.PfxCertException;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FolderNotFoundException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Turns an inbound mail connection attempt's failure into a sentence the user can act on.
 *
 * <p>A connection attempt can fail for very different reasons — a wrong password,
 * a wrong server name, a port nothing is listening on, a certificate that is no
 * good, a tenant the app cannot reach. Each is mapped to its own message.
 */
public final class InboundEmailConnectionFailure {

  /**
   * Package-private, so other code in this package can refer to the exact wording.
   */
  static final String AUTHENTICATION_FAILED =
      "Authentication failed. Check the username and password.";
  static final String SERVER_UNREACHABLE =
      "Could not reach the mail server. Check the server name and port.";
  static final String SECURE_CONNECTION_FAILED =
      "Could not establish a secure connection to the mail server.";
  static final String INVALID_PORT = "The port must be a number.";
  static final String INBOX_NOT_FOUND = "Connected, but the mailbox has no INBOX folder.";
  static final String GRAPH_TOKEN_FAILED =
      "Could not get a Microsoft Graph access token. Check the tenant, client ID and credentials.";
  static final String CONNECTION_FAILED = "Connection failed. Check the settings and try again.";

  private InboundEmailConnectionFailure() {
  }

  public static String describe(Exception exception) {
    // A mailbox failure with a message is shown as it is
    if (exception instanceof GraphMailboxException && hasMessage(exception)) {
      return exception.getMessage();
    }

    // Only the immediate cause is examined, not the whole chain; a GraphMailboxException without
    // text also ends up here if it is also a GraphEmailReceiverException, otherwise it falls
    // through to the chain walk.
    if (exception instanceof GraphEmailReceiverException) {
      return describeGraphTokenFailure(exception);
    }

    // Checked only at the top level, so a NumberFormatException wrapped as a cause falls through
    // to the generic message.
    if (exception instanceof NumberFormatException) {
      return INVALID_PORT;
    }

    return describeMailServerFailure(exception);
  }

  private static String describeGraphTokenFailure(Exception exception) {
    // Only the app's own certificate and credential causes carry a message fit for the user
    var cause = exception.getCause();
    boolean hasAppAuthoredMessage =
        (cause instanceof PfxCertException || cause instanceof ClientCredentialException)
            && hasMessage(cause);

    // A PfxCertException or ClientCredentialException cause with a blank message still yields
    // GRAPH_TOKEN_FAILED.
    return hasAppAuthoredMessage ? cause.getMessage() : GRAPH_TOKEN_FAILED;
  }

  private static String describeMailServerFailure(Exception exception) {
    // Checks run from the outermost throwable inward and the first match wins, so an
    // AuthenticationFailedException wrapping an SSLException reports an authentication failure.
    for (Throwable cause = exception; cause != null; cause = nextCause(cause)) {

      if (cause instanceof AuthenticationFailedException) {
        return AUTHENTICATION_FAILED;
      }

      if (cause instanceof FolderNotFoundException) {
        return INBOX_NOT_FOUND;
      }

      if (cause instanceof UnknownHostException
          || cause instanceof ConnectException
          || cause instanceof NoRouteToHostException
          || cause instanceof SocketTimeoutException) {
        return SERVER_UNREACHABLE;
      }

      if (cause instanceof SSLException) {
        return SECURE_CONNECTION_FAILED;
      }
    }

    return CONNECTION_FAILED;
  }

  private static boolean hasMessage(Throwable throwable) {
    return throwable.getMessage() != null && !throwable.getMessage().isBlank();
  }

  /** Next cause in the chain; stops when a throwable reports itself as its own cause. */
  private static Throwable nextCause(Throwable throwable) {
    Throwable cause = throwable.getCause();
    // getCause returns null at the end of the chain, which ends the loop; the self check also ends
    // it for a throwable that returns itself as its cause.
    return cause == throwable ? null : cause;
  }
}
