/*
 * Checks LLM endpoints at two points. requireAcceptable checks the configured URL's form and any
 * IP-literal host. The resolver wrappers check each address a host name actually resolves to when
 * a request connects. isBlocked is the one address rule they all share, so changing it changes
 * every check. requireProxiedDestinationAllowed covers requests sent through a proxy, where the
 * proxy resolves the name and these resolvers never run.
 */
package com.calvitra.systemaisettings.utils;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.Dns;

import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;

/**
 * The checks applied to operator-supplied LLM endpoints. An endpoint must be an http(s) URL with
 * a host and no user info, and must not point at a link-local or cloud metadata address.
 * Loopback and private addresses are permitted.
 *
 * <p>{@link #dnsResolver()}, {@link #okHttpDns} and {@link #requireProxiedDestinationAllowed}
 * apply the same address rule to resolved and proxied destinations.
 */
public final class LlmEndpointPolicy {

    public static final String NOT_HTTP = "The endpoint must be an http:// or https:// URL.";
    public static final String HAS_USER_INFO = "The endpoint must not contain a user name or password.";
    public static final String BLOCKED_ADDRESS =
            "The endpoint points at a link-local or cloud metadata address, which is not allowed.";

    private static final Set<String> HTTP_SCHEMES = Set.of("http", "https");

    private LlmEndpointPolicy() {
    }

    public static void requireAcceptable(String endpoint) {
        // A null or blank endpoint passes without error; this method checks the form of an
        // endpoint, not whether one is present.
        if (endpoint == null || endpoint.isBlank()) {
            return;
        }

        URI uri;
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and it is rethrown with
            // the fixed NOT_HTTP message.
            uri = URI.create(endpoint.trim());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(NOT_HTTP);
        }

        String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        // A URI with no host also fails here: "localhost:8080" parses with scheme "localhost" and
        // no host, and "http:/path" has no host.
        if (scheme == null || !HTTP_SCHEMES.contains(scheme) || uri.getHost() == null) {
            throw new IllegalArgumentException(NOT_HTTP);
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException(HAS_USER_INFO);
        }
        // Only IP literals are refused here; host names are left to the resolvers.
        if (isBlockedLiteral(uri.getHost())) {
            throw new IllegalArgumentException(BLOCKED_ADDRESS);
        }
    }

    /**
     * The addresses no test request should reach: link-local addresses, and AWS's IPv6 instance
     * metadata address {@code fd00:ec2::254}, which is not link-local.
     */
    public static boolean isBlocked(InetAddress address) {
        return address.isLinkLocalAddress() || address instanceof Inet6Address
                && Arrays.equals(address.getAddress(), AWS_IPV6_METADATA);
    }

    /** {@code fd00:ec2::254}. */
    private static final byte[] AWS_IPV6_METADATA = {
            (byte) 0xfd, 0x00, (byte) 0x0e, (byte) 0xc2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x02, 0x54
    };

    /**
     * Whether the host, if it is an IP literal (brackets stripped), is a blocked address. Host
     * names return {@code false}; they are checked when resolved.
     */
    public static boolean isBlockedLiteral(String host) {
        // "[fe80::1]" becomes "fe80::1" so it can be parsed as an address.
        String stripped = host.startsWith("[") && host.endsWith("]")
                ? host.substring(1, host.length() - 1) : host;
        // A host name stops here, so this method never starts a DNS lookup for one.
        if (!looksLikeIpLiteral(stripped)) {
            return false;
        }
        try {
            return isBlocked(InetAddress.getByName(stripped));
        } catch (UnknownHostException ex) {
            // A literal that cannot be parsed is not refused by this check.
            return false;
        }
    }

    private static boolean looksLikeIpLiteral(String host) {
        return host.contains(":") || host.chars().allMatch(c -> Character.isDigit(c) || c == '.');
    }

    /**
     * The resolver every test request uses. It checks the addresses a host name resolves to at
     * connect time and refuses the host if any of them is blocked.
     */
    public static DnsResolver dnsResolver() {
        return host -> {
            InetAddress[] addresses = SystemDefaultDnsResolver.INSTANCE.resolve(host);
            for (InetAddress address : addresses) {
                if (isBlocked(address)) {
                    // Thrown as UnknownHostException so the client treats it as a failed lookup
                    // and never connects.
                    throw new UnknownHostException(BLOCKED_ADDRESS);
                }
            }
            return addresses;
        };
    }

    /** Where a name resolves. */
    @FunctionalInterface
    public interface HostResolver {
        List<InetAddress> resolve(String host) throws UnknownHostException;
    }

    /** Resolves through {@link InetAddress#getAllByName}. */
    public static final HostResolver SYSTEM_RESOLVER = host -> Arrays.asList(InetAddress.getAllByName(host));

    /**
     * OkHttp's analog of {@link #dnsResolver()}: wraps the given resolver and refuses a host if
     * any address it resolves to is blocked.
     */
    public static Dns okHttpDns(Dns resolver) {
        return hostname -> {
            List<InetAddress> resolved = resolver.lookup(hostname);
            for (InetAddress address : resolved) {
                if (isBlocked(address)) {
                    throw new UnknownHostException(BLOCKED_ADDRESS);
                }
            }
            return resolved;
        };
    }

    /**
     * The proxy case.
     *
     * <p>A proxy resolves the destination name on its own side, so the resolving checks above
     * never see it. When the target is proxied, its host is resolved here instead and refused if
     * any address is blocked. A host this server cannot resolve is allowed, since only the proxy
     * can resolve it.
     *
     * @param proxies the selector in force, or {@code null} to make no check
     */
    public static void requireProxiedDestinationAllowed(URI target, ProxySelector proxies,
                                                        HostResolver resolver) throws IOException {
        // No check is made when no selector is given, when the URI has no host, or when the
        // selector picks only DIRECT.
        if (proxies == null || target.getHost() == null || !isProxied(target, proxies)) {
            return;
        }
        List<InetAddress> resolved;
        try {
            resolved = resolver.resolve(target.getHost());
        } catch (UnknownHostException onlyTheProxyCanResolveIt) {
            // A name this server cannot resolve is let through, as the Javadoc states.
            return;
        }
        for (InetAddress address : resolved) {
            if (isBlocked(address)) {
                // This throws a plain IOException, unlike the resolvers' UnknownHostException.
                throw new IOException(BLOCKED_ADDRESS);
            }
        }
    }

    /**
     * A target is proxied only when the selector actually picks a non-direct proxy for it.
     */
    private static boolean isProxied(URI target, ProxySelector proxies) {
        List<Proxy> chosen = proxies.select(target);
        // A null selection, or a list that holds only DIRECT entries, counts as not proxied.
        return chosen != null && chosen.stream().anyMatch(proxy -> proxy.type() != Proxy.Type.DIRECT);
    }
}
