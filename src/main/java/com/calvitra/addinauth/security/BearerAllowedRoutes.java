/*
 * Holds a fixed table of path pattern, HTTP method and role triples that names every route a
 * bearer-authenticated add-in caller may reach, grouped by feature area. The table is built once
 * with List.of, so it is unmodifiable, rejects null elements and keeps declaration order. A
 * pattern may appear several times, once for each allowed method, and Route is a record, so two
 * routes with the same pattern, method and role compare equal. Nearly every route needs the USER
 * role. patterns() collapses the table into a bare array of distinct patterns for callers that
 * need only the paths.
 */
package com.calvitra.addinauth.security;

import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * The routes a bearer-authenticated add-in caller may reach, each with the
 * HTTP method and role it requires.
 */
public final class BearerAllowedRoutes {

	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private BearerAllowedRoutes() {
	}

	/**
	 * One add-in-reachable route.
	 *
	 * @param antPattern Ant-style path pattern
	 * @param method     the HTTP method allowed on the pattern
	 * @param role       the role a bearer-authenticated caller needs
	 */
	public record Route(String antPattern, HttpMethod method, String role) {
	}

	/**
	 * Each {name} segment is an Ant URI template variable that matches exactly one path segment.
	 * Patterns with different segment counts therefore never overlap, but a pattern made only of
	 * variables covers every path of its length. For example, the GET route ending
	 * {entityType}/{entityId} also matches /nextgen/document-editors/x/upload, whose own entry is
	 * POST only. The rescan routes spell out opportunity, misc-analysis, proposal, contract and
	 * unlinked instead of {entityType}, so only those five entity types can be rescanned here.
	 * Allowing another method on an existing pattern needs a separate Route. The only non-USER
	 * role is ACRONYM_SETTINGS, needed to POST terms to an acronym ignore list, while reading the
	 * lists needs only USER.
	 */
	public static final List<Route> ROUTES = List.of(

			// Folders & navigation (read)
			new Route("/folders/list", HttpMethod.GET, "USER"),
			new Route("/folders/navigation", HttpMethod.GET, "USER"),

			// Dictionary (read)
			new Route("/dictionary/list", HttpMethod.GET, "USER"),

			// Document editors — upload, presence, availability, open
			new Route("/nextgen/document-editors/{entityType}/upload", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/{entityType}/proposal-writing/upload", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/{entityType}/addin-upload", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/{entityType}/addin-proposal-writing-upload", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/{entityType}/addin-upload-revision", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/unlinked/upload-revision", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{docId}/editing-presence", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{docId}/editing-presence", HttpMethod.DELETE, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{docId}/availability", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{entityId}", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/{entityType}/document/lock", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/{entityType}/document/unlock", HttpMethod.GET, "USER"),
			new Route("/nextgen/document/types", HttpMethod.GET, "USER"),

			// AI writing & paragraph analysis
			new Route("/writing/simplify", HttpMethod.POST, "USER"),
			new Route("/writing/rephrase", HttpMethod.POST, "USER"),
			new Route("/writing/scoreParagraphs", HttpMethod.POST, "USER"),

			// Entities / proposals / contracts / misc-analysis
			new Route("/nextgen/entities/allTracked", HttpMethod.POST, "USER"),
			new Route("/nextgen/entity/{id}", HttpMethod.GET, "USER"),
			new Route("/nextgen/proposals/list", HttpMethod.GET, "USER"),
			new Route("/nextgen/proposal/archived", HttpMethod.GET, "USER"),
			new Route("/nextgen/proposal/{proposalId}", HttpMethod.GET, "USER"),
			new Route("/api/proposal-outlines/owner/{ownerType}/{ownerId}", HttpMethod.GET, "USER"),
			new Route("/api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/linked-items", HttpMethod.GET, "USER"),
			new Route("/api/proposal-outlines/owner/{ownerType}/{ownerId}/documents/{documentId}/sync-headings", HttpMethod.PUT, "USER"),
			new Route("/api/proposal-outlines/owner/{ownerType}/{ownerId}/items/{atOutlineItemId}/attach-document", HttpMethod.POST, "USER"),
			new Route("/nextgen/contract", HttpMethod.GET, "USER"),
			new Route("/nextgen/contract/archived", HttpMethod.GET, "USER"),
			new Route("/nextgen/contract/{id}", HttpMethod.GET, "USER"),
			// Misc-analysis read routes — note the /api prefix, where the
			// proposal/contract routes above have none.
			new Route("/api/nextgen/misc-analysis/list", HttpMethod.GET, "USER"),
			new Route("/api/nextgen/misc-analysis/archived", HttpMethod.GET, "USER"),
			new Route("/api/nextgen/misc-analysis/{id}", HttpMethod.GET, "USER"),

			// Documents
			new Route("/nextgen/document", HttpMethod.GET, "USER"),
			new Route("/document/queue/stream/connect", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{entityId}/{docId}/summary/{versionId}", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{entityId}/{docId}/issues/{versionId}", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{entityId}/readability-scores", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/unlinked/{entityId}/summary/{versionId}", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/unlinked/{entityId}/issues/{versionId}", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/{entityType}/{entityId}/{docId}/acronyms/{versionId}", HttpMethod.GET, "USER"),
			new Route("/nextgen/document-editors/unlinked/{entityId}/acronyms/{versionId}", HttpMethod.GET, "USER"),
			// Acronym ignore lists
			new Route("/api/acronym-ignore-lists", HttpMethod.GET, "USER"),
			new Route("/api/acronym-ignore-lists/{id}/terms", HttpMethod.POST, "ACRONYM_SETTINGS"),
			// Per-entity single-document rescan
			new Route("/nextgen/document-editors/opportunity/{entityId}/{docId}/rescan/{versionId}", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/misc-analysis/{entityId}/{docId}/rescan/{versionId}", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/proposal/{entityId}/{docId}/rescan/{versionId}", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/contract/{entityId}/{docId}/rescan/{versionId}", HttpMethod.POST, "USER"),
			new Route("/nextgen/document-editors/unlinked/{entityId}/rescan/{versionId}", HttpMethod.POST, "USER"),

			// Watchwords
			new Route("/watchwords/list", HttpMethod.GET, "USER"),

			// Feature flags, GenAI & SharePoint config
			new Route("/api/feature-flags", HttpMethod.GET, "USER"),
			new Route("/genAi/enabled", HttpMethod.GET, "USER"),
			new Route("/sharepoint/enabled", HttpMethod.GET, "USER"),
			new Route("/sharepoint/addin/authorization", HttpMethod.GET, "USER"),

			// Prompt categories (Visi suggested prompts)
			new Route("/prompt-categories/visi", HttpMethod.GET, "USER"),
			// Pinned suggested prompts
			new Route("/prompt-categories/pins", HttpMethod.GET, "USER"),
			new Route("/prompt-categories/pins", HttpMethod.PUT, "USER"),

			// Visi AI — RAG document list + chat
			new Route("/visi/documents", HttpMethod.GET, "USER"),
			new Route("/visi/documents/status", HttpMethod.GET, "USER"),
			new Route("/visi/chat", HttpMethod.POST, "USER"),
			new Route("/visi/rag/chat", HttpMethod.POST, "USER"),
			new Route("/visi/chat/cancel", HttpMethod.POST, "USER"),
			new Route("/visi/chat/history", HttpMethod.DELETE, "USER"),
			new Route("/visi/graphics/stream", HttpMethod.POST, "USER"),
			new Route("/visi/graphics/cancel", HttpMethod.POST, "USER"),

			// Visi AI conversation history
			new Route("/api/visi/conversations", HttpMethod.GET, "USER"),
			new Route("/api/visi/conversations/{conversationId}", HttpMethod.GET, "USER"),
			new Route("/api/visi/conversations/{conversationId}", HttpMethod.PATCH, "USER"),
			new Route("/api/visi/conversations/{conversationId}", HttpMethod.DELETE, "USER"),

			// Visi AI RAG collection management
			new Route("/rag/collection", HttpMethod.GET, "USER"),
			new Route("/rag/document/{documentId}/download", HttpMethod.GET, "USER"),
			new Route("/rag/collection", HttpMethod.DELETE, "USER")
	);

	/**
	 * The distinct Ant patterns, in declaration order, as a fresh array.
	 */
	public static String[] patterns() {
		// Streams the routes in order, keeps only each pattern and drops repeats with distinct(),
		// which keeps the first occurrence. A pattern listed under several methods therefore
		// appears once, at its first position: /rag/collection, declared for GET and then DELETE,
		// yields one entry. Method and role are lost here, so any check that needs them must read
		// ROUTES instead. Each call builds a new array, so a caller that changes it affects no
		// other caller.
		return ROUTES.stream()
				.map(Route::antPattern)
				.distinct()
				.toArray(String[]::new);
	}
}
