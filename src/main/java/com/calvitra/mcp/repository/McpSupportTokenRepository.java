/*
 * Persists short-lived upload and download support tokens in one table, told apart by a capability
 * column holding the enum name. A side table holds the chunk indexes received for each upload.
 * Upload flow: insert the token, record each arriving chunk index (duplicates ignored), and test
 * completeness by comparing the chunk rows with the expected count. The caller deletes the token
 * when done. Download tokens are single-use: redemption locks the row, builds the session and
 * deletes the row in one transaction. Every lookup skips expired rows, and the cleanup method
 * removes them.
 */
package com.calvitra.mcp.repository;

import com.calvitra.documentstore.db.Tables;
import com.calvitra.mcp.config.ConditionalOnMcpEnabled;
import com.calvitra.mcp.dto.McpDownloadSession;
import com.calvitra.mcp.dto.McpUploadSession;
import com.calvitra.mcp.enums.McpSupportCapability;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.jooq.DSLContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component for MCP support token repository operations. Owns the
 * {@code mcp_support_token} table and the received upload chunks.
 */
@Component
@ConditionalOnMcpEnabled
@RequiredArgsConstructor
public class McpSupportTokenRepository {
	private final DSLContext dslContext;

	/**
	 * Inserts a new upload support token row.
	 *
	 * @param tokenId the token identifier
	 * @param session the upload session containing token data
	 */
	public void insertUploadSupportToken(String tokenId, McpUploadSession session) {
		// Upload rows leave report id, file path and content type null. Expiry is stored in UTC
		// from the session's Instant, and created-at is stamped with the current time.
		dslContext.insertInto(Tables.MCP_SUPPORT_TOKEN)
				.set(Tables.MCP_SUPPORT_TOKEN.TOKEN_ID, tokenId)
				.set(Tables.MCP_SUPPORT_TOKEN.CAPABILITY, McpSupportCapability.UPLOAD.name())
				.set(Tables.MCP_SUPPORT_TOKEN.USERNAME, session.username())
				.set(Tables.MCP_SUPPORT_TOKEN.WORKSPACE_ID, session.workspaceId())
				.set(Tables.MCP_SUPPORT_TOKEN.FILE_UPLOAD_ID, session.fileUploadId())
				.set(Tables.MCP_SUPPORT_TOKEN.FILE_NAME, session.fileName())
				.set(Tables.MCP_SUPPORT_TOKEN.FILE_HASH, session.fileHash())
				.set(Tables.MCP_SUPPORT_TOKEN.EXPECTED_CHUNKS, session.expectedTotalChunks())
				.set(Tables.MCP_SUPPORT_TOKEN.EXPIRES_AT, java.time.OffsetDateTime.ofInstant(session.expiresAt(), java.time.ZoneOffset.UTC))
				.set(Tables.MCP_SUPPORT_TOKEN.CREATED_AT, java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC))
				.execute();
	}

	/**
	 * Retrieves and validates an upload support session.
	 *
	 * @param tokenId the token identifier
	 * @return the validated upload session, or empty if it is missing, expired or has the wrong capability
	 */
	public Optional<McpUploadSession> findUploadSupportToken(String tokenId) {
		// Expiry is strict, so a token whose expires_at equals now already counts as expired. This
		// matches the <= used by the cleanup. fetchOptional throws if more than one row matches.
		return dslContext.selectFrom(Tables.MCP_SUPPORT_TOKEN)
				.where(Tables.MCP_SUPPORT_TOKEN.TOKEN_ID.eq(tokenId))
				.and(Tables.MCP_SUPPORT_TOKEN.CAPABILITY.eq(McpSupportCapability.UPLOAD.name()))
				.and(Tables.MCP_SUPPORT_TOKEN.EXPIRES_AT.gt(java.time.OffsetDateTime.now()))
				.fetchOptional(row -> new McpUploadSession(
						row.getFileUploadId(),
						row.getUsername(),
						row.getWorkspaceId(),
						row.getFileName(),
						row.getFileHash(),
						row.getExpectedChunks(),
						row.getExpiresAt().toInstant()));
	}

	/**
	 * Records a received chunk number, ignoring duplicates (idempotent on retry).
	 *
	 * @param tokenId    the token identifier
	 * @param chunkIndex the chunk number
	 */
	public void insertReceivedChunk(String tokenId, int chunkIndex) {
		// With a conflict target, PostgreSQL needs a unique index on (token id, chunk index). A
		// retried chunk then inserts nothing and raises no error, so the row count equals the
		// number of distinct indexes.
		dslContext.insertInto(Tables.MCP_SUPPORT_UPLOAD_CHUNK)
				.set(Tables.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID, tokenId)
				.set(Tables.MCP_SUPPORT_UPLOAD_CHUNK.CHUNK_INDEX, chunkIndex)
				.onConflict(Tables.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID, Tables.MCP_SUPPORT_UPLOAD_CHUNK.CHUNK_INDEX)
				.doNothing()
				.execute();
	}

	/**
	 * Checks whether a chunk has already been received.
	 *
	 * @param tokenId    the token identifier
	 * @param chunkIndex the chunk number to check
	 * @return true if this chunk was already recorded, false otherwise
	 */
	public boolean hasReceivedChunk(String tokenId, int chunkIndex) {
		// Looks only at the chunk table; the token's expiry and capability are not checked.
		return dslContext.fetchExists(
				dslContext.selectOne()
						.from(Tables.MCP_SUPPORT_UPLOAD_CHUNK)
						.where(Tables.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID.eq(tokenId))
						.and(Tables.MCP_SUPPORT_UPLOAD_CHUNK.CHUNK_INDEX.eq(chunkIndex))
		);
	}

	/**
	 * Checks if all expected chunks have been received for an upload.
	 *
	 * @param tokenId the token identifier
	 * @return true if chunk count >= expected chunks, false otherwise
	 */
	public boolean isUploadComplete(String tokenId) {
		// Null when the token is missing, expired or not an upload token.
		var expectedChunks = dslContext.select(Tables.MCP_SUPPORT_TOKEN.EXPECTED_CHUNKS)
				.from(Tables.MCP_SUPPORT_TOKEN)
				.where(Tables.MCP_SUPPORT_TOKEN.TOKEN_ID.eq(tokenId))
				.and(Tables.MCP_SUPPORT_TOKEN.CAPABILITY.eq(McpSupportCapability.UPLOAD.name()))
				.and(Tables.MCP_SUPPORT_TOKEN.EXPIRES_AT.gt(java.time.OffsetDateTime.now()))
				.fetchOne(Tables.MCP_SUPPORT_TOKEN.EXPECTED_CHUNKS);

		// An unknown or expired token is never reported complete.
		if (expectedChunks == null) {
			return false;
		}

		// Counts rows, not which indexes arrived. Example: expected 3, chunks 0, 1, 1 (retry) and
		// 2 leave three rows, so the upload is complete.
		int receivedChunks = dslContext.fetchCount(
				dslContext.selectFrom(Tables.MCP_SUPPORT_UPLOAD_CHUNK)
						.where(Tables.MCP_SUPPORT_UPLOAD_CHUNK.TOKEN_ID.eq(tokenId))
		);

		// Uses >= so a count above the expectation still reports complete.
		return receivedChunks >= expectedChunks;
	}

	/**
	 * Deletes a support token row (idempotent — no-op if already deleted).
	 *
	 * @param tokenId the token identifier to delete
	 */
	public void deleteSupportToken(String tokenId) {
		// Deletes regardless of capability or expiry; deleting zero rows is not an error.
		dslContext.deleteFrom(Tables.MCP_SUPPORT_TOKEN)
				.where(Tables.MCP_SUPPORT_TOKEN.TOKEN_ID.eq(tokenId))
				.execute();
	}

	/**
	 * Redeems a download token by retrieving its session data and immediately invalidating it.
	 *
	 * @param tokenId the token identifier
	 * @return the loaded download session before removing it, or empty if it was missing, expired, or
	 * had an unexpected capability
	 */
	@Transactional
	public Optional<McpDownloadSession> redeemDownloadSupportToken(String tokenId) {
		// FOR UPDATE makes a concurrent redeem of the same token wait until this transaction
		// commits. Once released, that caller finds the row gone and gets empty, so only one
		// caller receives the session. This relies on @Transactional, which applies only when the
		// call goes through the Spring proxy.
		var row = dslContext.selectFrom(Tables.MCP_SUPPORT_TOKEN)
				.where(Tables.MCP_SUPPORT_TOKEN.TOKEN_ID.eq(tokenId))
				.and(Tables.MCP_SUPPORT_TOKEN.CAPABILITY.eq(McpSupportCapability.DOWNLOAD.name()))
				.and(Tables.MCP_SUPPORT_TOKEN.EXPIRES_AT.gt(java.time.OffsetDateTime.now()))
				.forUpdate()
				.fetchOne();

		// Missing, expired and upload-capability tokens all look the same to the caller.
		if (row == null) {
			return Optional.empty();
		}

		// Built from the fetched record before the delete, so the data survives the row's removal.
		// Upload-only columns are not read.
		McpDownloadSession session = new McpDownloadSession(
				row.getUsername(),
				row.getWorkspaceId(),
				row.getReportId(),
				row.getFilePath(),
				row.getFileName(),
				row.getContentType(),
				row.getExpiresAt().toInstant());

		// Delete the token so it cannot be reused.
		dslContext.deleteFrom(Tables.MCP_SUPPORT_TOKEN)
				.where(Tables.MCP_SUPPORT_TOKEN.TOKEN_ID.eq(tokenId))
				.execute();

		return Optional.of(session);
	}

	/**
	 * Inserts a new download support token row.
	 *
	 * @param tokenId the token identifier
	 * @param session the download session containing token data
	 */
	public void insertDownloadSupportToken(String tokenId, McpDownloadSession session) {
		// Download rows leave file upload id, file hash and expected chunks null.
		dslContext.insertInto(Tables.MCP_SUPPORT_TOKEN)
				.set(Tables.MCP_SUPPORT_TOKEN.TOKEN_ID, tokenId)
				.set(Tables.MCP_SUPPORT_TOKEN.CAPABILITY, McpSupportCapability.DOWNLOAD.name())
				.set(Tables.MCP_SUPPORT_TOKEN.USERNAME, session.username())
				.set(Tables.MCP_SUPPORT_TOKEN.WORKSPACE_ID, session.workspaceId())
				.set(Tables.MCP_SUPPORT_TOKEN.REPORT_ID, session.reportId())
				.set(Tables.MCP_SUPPORT_TOKEN.FILE_PATH, session.filePath())
				.set(Tables.MCP_SUPPORT_TOKEN.FILE_NAME, session.fileName())
				.set(Tables.MCP_SUPPORT_TOKEN.CONTENT_TYPE, session.contentType())
				.set(Tables.MCP_SUPPORT_TOKEN.EXPIRES_AT, java.time.OffsetDateTime.ofInstant(session.expiresAt(), java.time.ZoneOffset.UTC))
				.set(Tables.MCP_SUPPORT_TOKEN.CREATED_AT, java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC))
				.execute();
	}

	/**
	 * Deletes expired support tokens, returning how many rows were removed.
	 */
	public int deleteExpiredSupportTokens() {
		// Uses <= so it removes exactly the rows that lookups already treat as expired, for both
		// capabilities.
		return dslContext.deleteFrom(Tables.MCP_SUPPORT_TOKEN)
				.where(Tables.MCP_SUPPORT_TOKEN.EXPIRES_AT.le(java.time.OffsetDateTime.now()))
				.execute();
	}
}
