/*
 * Scans uploaded files with a ClamAV daemon (clamd) over its TCP INSTREAM protocol before they are
 * stored or parsed. Scanning is off unless security.virus-scan.enabled is true; then
 * security.virus-scan.host and .port name the clamd to use. When on, a file is refused if clamd
 * reports a finding or the scan cannot be completed.
 */
package com.calvitra.security;

import com.calvitra.security.exception.VirusScanException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class VirusScanService {

    /**
     * Largest INSTREAM chunk sent; on the wire each chunk is a four-byte length followed by at
     * most this many bytes.
     */
    private static final int CHUNK_SIZE = 8192;

    private final boolean enabled;
    private final String host;
    private final int port;
    private final int timeoutMillis;

    /**
     * By default scanning is off, the host is empty, the port is 3310, and the timeout is 60000
     * ms, applied both to the connect and to each socket read.
     */
    public VirusScanService(@Value("${security.virus-scan.enabled:false}") boolean enabled,
                            @Value("${security.virus-scan.host:}") String host,
                            @Value("${security.virus-scan.port:3310}") int port,
                            @Value("${security.virus-scan.timeout-ms:60000}") int timeoutMillis) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * When scanning is off this returns before the file is opened; an IOException from opening the
     * file, reading it or talking to clamd becomes a VirusScanException.
     */
    public void scan(File file) {
        if (!enabled) {
            return;
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            scan(in, file.getName());
        } catch (IOException e) {
            throw new VirusScanException("The file " + file.getName() + " could not be scanned for viruses", e);
        }
    }

    /**
     * Works like the File overload, but reads the upload's own stream and reports the client-given
     * file name.
     */
    public void scan(MultipartFile file) {
        if (!enabled) {
            return;
        }
        try (InputStream in = file.getInputStream()) {
            scan(in, file.getOriginalFilename());
        } catch (IOException e) {
            throw new VirusScanException("The file " + file.getOriginalFilename() + " could not be scanned for viruses", e);
        }
    }

    private void scan(InputStream content, String name) throws IOException {
        // The host is checked only when a file is scanned, not at startup, so a missing host fails
        // every upload rather than the boot.
        if (host == null || host.isBlank()) {
            throw new VirusScanException("Virus scanning is enabled but no scanner host is configured");
        }
        String reply;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The leading z selects clamd's NUL-terminated command form, which also makes clamd
            // end its reply with a NUL byte.
            out.write("zINSTREAM\0".getBytes(StandardCharsets.US_ASCII));
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            // writeInt sends each chunk length as four big-endian bytes, as INSTREAM expects; read
            // returns -1 at the end of the input, which ends the loop.
            while ((read = content.read(buffer)) > 0) {
                out.writeInt(read);
                out.write(buffer, 0, read);
            }
            // A zero-length chunk tells clamd the stream is complete; only then does it scan and
            // reply.
            out.writeInt(0);
            out.flush();
            // The reply must be read inside the try block, while the socket is still open.
            reply = readReply(socket.getInputStream());
        }
        // clamd answers "stream: OK", "stream: <signature> FOUND" or "<reason> ERROR".
        if (reply.endsWith("OK")) {
            log.debug("Virus scan passed for {}", name);
            return;
        }
        if (reply.endsWith("FOUND")) {
            log.warn("Virus scan found a threat in {}: {}", name, reply);
            throw new VirusScanException("The file " + name + " was rejected because it contains a virus");
        }
        log.error("Virus scan of {} failed: {}", name, reply);
        throw new VirusScanException("The file " + name + " could not be scanned for viruses");
    }

    private static String readReply(InputStream in) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int b;
        // Stops at the NUL that ends a z-command reply (read returns 0) or at the end of the
        // stream (-1); trim then drops surrounding whitespace.
        while ((b = in.read()) > 0) {
            reply.write(b);
        }
        return reply.toString(StandardCharsets.US_ASCII).trim();
    }
}
