/*
 * Exercises OpportunitiesFetcherClient over HTTP against an OpportunitiesFetcherStubServer that is
 * started before each test and closed after it. Each test seeds the server through calls such as
 * putLatestDataset, markPreparing and putAttachment, then checks what the client returns. Metadata
 * lookups give records or throw OpportunitiesFetcherException, while the download methods write to
 * a given path and report Ready, NotReady or NotFound as values instead of throwing.
 */
package com.calvitra.opportunitiesfetcher;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calvitra.opportunitiesfetcher.dto.AttachmentItem;
import com.calvitra.stubs.opportunitiesfetcher.OpportunitiesFetcherStubServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fetcher client against the stand-in: dataset metadata and download, not-ready and not-found, attachments. */
class OpportunitiesFetcherClientTest {

    private OpportunitiesFetcherStubServer fetcher;
    private OpportunitiesFetcherClient client;

    @BeforeEach
    void start() throws Exception {
        // Server and client are given the same key, "key"; the last test builds a second client
        // with a different one and expects it to fail.
        fetcher = OpportunitiesFetcherStubServer.start(0, "key");
        client = new OpportunitiesFetcherClient(fetcher.baseUrl(), "key", Duration.ofSeconds(5), Duration.ofSeconds(30));
    }

    @AfterEach
    void stop() {
        // Closing here means every test works against a newly started server.
        fetcher.close();
    }

    @Test
    void theLatestDatasetIsDescribedAndDownloaded(@TempDir Path dir) throws Exception {
        fetcher.putLatestDataset("sam-gov", LocalDate.of(2025, 3, 1), "NoticeId,Title\n1,A\n".getBytes(StandardCharsets.UTF_8));
        var latest = client.getLatestDataset("sam-gov");
        assertThat(latest.isReady()).isTrue();
        assertThat(latest.date()).isEqualTo(LocalDate.of(2025, 3, 1));
        var result = client.downloadLatestDatasetTo("sam-gov", dir.resolve("sam.csv"));
        // The Ready result carries the dataset's date, the sha256 from the metadata and the bytes
        // written: "NoticeId,Title" is 14 bytes, "1,A" is 3, and the two newlines bring the total
        // to 19.
        assertThat(result).isEqualTo(new DatasetDownloadResult.Ready(LocalDate.of(2025, 3, 1), latest.sha256(), 19L));
        assertThat(Files.readString(dir.resolve("sam.csv"))).startsWith("NoticeId");
    }

    @Test
    void contentBeingPreparedOrUnknownIsReportedNotThrown(@TempDir Path dir) throws Exception {
        // A dataset marked as preparing reads as not ready, and downloading it returns a NotReady
        // value with the server's message and the number 30 rather than throwing.
        fetcher.markPreparing("piee");
        assertThat(client.getLatestDataset("piee").isReady()).isFalse();
        assertThat(client.downloadLatestDatasetTo("piee", dir.resolve("p.csv")))
                .isEqualTo(new DatasetDownloadResult.NotReady("dataset is being prepared", 30));
        // For archive 2001, where nothing was stored, the download returns NotFound while the
        // metadata call throws.
        assertThat(client.downloadArchivedDatasetTo(2001, dir.resolve("a.csv")))
                .isInstanceOf(DatasetDownloadResult.NotFound.class);
        assertThatThrownBy(() -> client.getArchivedDataset(2001)).isInstanceOf(OpportunitiesFetcherException.class);
    }

    @Test
    void attachmentsAreListedAndDownloaded(@TempDir Path dir) throws Exception {
        // Two attachments on notice N1: a1 is ready with three bytes, a2 is skipped with a reason,
        // no content type and no content.
        fetcher.putAttachment("sam-gov", "N1", "a1", "sow.pdf", "application/pdf", new byte[] {1, 2, 3}, "ready", null);
        fetcher.putAttachment("sam-gov", "N1", "a2", "big.zip", null, new byte[0], "skipped", "too large");
        var listing = client.getAttachments("sam-gov", "N1");
        assertThat(listing.status()).isEqualTo("ready");
        // Items come back in the order they were put in, so isReady reads true, then false.
        assertThat(listing.items()).extracting(AttachmentItem::isReady).containsExactly(true, false);
        assertThat(listing.items().get(1).isSkipped()).isTrue();
        // The Ready result reports the file name, content type and the 3 bytes written.
        assertThat(client.downloadAttachmentTo("sam-gov", "N1", "a1", dir.resolve("f")))
                .isEqualTo(new AttachmentDownloadResult.Ready("sow.pdf", "application/pdf", 3L));
        // Downloading the skipped attachment gives a NotFound value.
        assertThat(client.downloadAttachmentTo("sam-gov", "N1", "a2", dir.resolve("g")))
                .isInstanceOf(AttachmentDownloadResult.NotFound.class);
    }

    @Test
    void aWrongKeyOrMissingBaseUrlFails() {
        // A client using the key "other" is refused by the server and reports this as
        // OpportunitiesFetcherException.
        var wrongKey = new OpportunitiesFetcherClient(fetcher.baseUrl(), "other", Duration.ofSeconds(5), Duration.ofSeconds(5));
        assertThatThrownBy(() -> wrongKey.getLatestDataset("sam-gov")).isInstanceOf(OpportunitiesFetcherException.class);
        // With an empty base URL and key, the client reports itself as not configured.
        var unconfigured = new OpportunitiesFetcherClient("", "", Duration.ofSeconds(5), Duration.ofSeconds(5));
        assertThat(unconfigured.isConfigured()).isFalse();
        // The health check runs on the correctly set-up client from start().
        assertThat(client.checkHealth().available()).isTrue();
    }
}
