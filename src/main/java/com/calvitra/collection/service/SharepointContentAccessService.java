/*
 * Every public entry point ends in the four-argument downloadTarget. It normalises host, site path
 * and file path in that order and only then reads the policy, so malformed input fails with an
 * invalid-path error before any policy lookup. requireUploadsAllowed discards the target and uses
 * it only as a check. Nothing is cached: each call resolves the scope and reads the policy again.
 */
package com.calvitra.collection.service;

import com.calvitra.collection.exception.SharepointPolicyErrorCode;
import com.calvitra.collection.exception.SharepointPolicyException;
import com.calvitra.collection.repository.SharepointSitePolicyRepository;
import com.calvitra.docrepostarter.responses.Site;
import com.calvitra.documentstore.db.tables.pojos.SharepointAllowedSites;
import com.calvitra.queue.domain.FileUploadDTO;
import com.calvitra.queue.domain.enums.FileSourceEnum;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Decides whether SharePoint content may be read for a workspace: the host, site path and file
 * path must be well formed, and when the scope's site policy is restricted the site must be one
 * of its allowed sites. Local files are not affected.
 */
@Service
@RequiredArgsConstructor
public class SharepointContentAccessService {

	/**
	 * The host must start and end with a letter or digit, with dots and hyphens allowed inside,
	 * plus an optional port of 1 to 5 digits. "example.sharepoint.com:443" matches, while
	 * "-a.com", "a.com/x" and anything with a scheme fail.
	 */
	private static final Pattern HOST = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?(?::\\d{1,5})?");

	private final SharepointSitePolicyRepository sitePolicyRepository;
	private final SharepointPolicyScopeResolver scopeResolver;

	/** The normalised file path and site to download from. */
	public record DownloadTarget(String filePath, Site site) {
	}

	/** Throws when any SharePoint file of the request may not be read under the workspace's policy. */
	public void requireUploadsAllowed(Integer workspaceId, List<FileUploadDTO> files) {
		// A null list passes. Null entries and non-SharePoint sources are skipped without any
		// check.
		if (files == null) {
			return;
		}
		for (FileUploadDTO file : files) {
			if (file != null && file.getFileSourceEnum() == FileSourceEnum.SHAREPOINT) {
				downloadTarget(workspaceId, file.getSharepointHost(), file.getSharepointSitePath(),
						file.getSharepointFilePathFromSite());
			}
		}
	}

	public DownloadTarget downloadTarget(Integer workspaceId, Site site, String filePath) {
		// A null site passes a null host, which requireHost rejects as an invalid path.
		return downloadTarget(workspaceId, site == null ? null : site.getHostName(),
				site == null ? null : site.getSitePath(), filePath);
	}

	public DownloadTarget downloadTarget(Integer workspaceId, String host, String sitePath, String filePath) {
		String normalisedHost = requireHost(host);
		String normalisedSite = requireSitePath(sitePath);
		String normalisedFile = requireFilePath(filePath);
		requireSiteAllowed(workspaceId, normalisedHost, normalisedSite);
		return new DownloadTarget(normalisedFile, new Site(normalisedSite, "", normalisedHost));
	}

	private void requireSiteAllowed(Integer workspaceId, String host, String sitePath) {
		String scopeKey = scopeResolver.scopeFor(workspaceId).scopeKey();
		Optional<SharepointSitePolicyRepository.PolicyWithSites> policy = sitePolicyRepository.findPolicyWithSites(scopeKey);
		// With no policy row, or restricted null or false, every well-formed site is allowed.
		if (policy.isEmpty() || !Boolean.TRUE.equals(policy.get().policy().getRestricted())) {
			return;
		}
		String full = (host + sitePath).toLowerCase(Locale.ROOT);
		boolean allowed = policy.get().sites().stream()
				.map(SharepointAllowedSites::getSiteName)
				.filter(name -> name != null && !name.isBlank())
				.map(name -> stripScheme(name.trim()).toLowerCase(Locale.ROOT))
				.anyMatch(name -> name.equals(full) || name.equals(sitePath.toLowerCase(Locale.ROOT)));
		if (!allowed) {
			throw new SharepointPolicyException(SharepointPolicyErrorCode.SHAREPOINT_SITE_NOT_ALLOWED, null);
		}
	}

	private static String requireHost(String host) {
		if (host == null || !HOST.matcher(host.trim()).matches()) {
			throw invalidPath();
		}
		// Validation runs on the trimmed value, and the result is trimmed and lowercased.
		return host.trim().toLowerCase(Locale.ROOT);
	}

	private static String requireSitePath(String sitePath) {
		String path = sitePath == null ? "" : sitePath.trim();
		// A null or blank site path is accepted as "". Then only the host itself, or no entry, can
		// match a restricted policy.
		if (path.isEmpty()) {
			return "";
		}
		if (hasTraversal(path) || path.contains("?") || path.contains("#") || path.contains("://")) {
			throw invalidPath();
		}
		// " sites/Sales/ " becomes "/sites/Sales". Case is kept, and at most one trailing slash is
		// removed.
		path = path.startsWith("/") ? path : "/" + path;
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static String requireFilePath(String filePath) {
		// The blank and traversal checks run before trimming. Then one leading slash is dropped,
		// so "/Shared Documents/a.docx" becomes "Shared Documents/a.docx".
		if (filePath == null || filePath.isBlank() || hasTraversal(filePath) || filePath.contains("://")) {
			throw invalidPath();
		}
		String path = filePath.trim();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static boolean hasTraversal(String path) {
		// Backslashes count as separators, so "a\..\b" is caught. ".." must be a whole segment,
		// which lets "a..b" pass.
		return List.of(path.replace('\\', '/').split("/")).contains("..");
	}

	private static String stripScheme(String site) {
		int scheme = site.indexOf("://");
		return scheme < 0 ? site : site.substring(scheme + 3);
	}

	private static SharepointPolicyException invalidPath() {
		return new SharepointPolicyException(SharepointPolicyErrorCode.SHAREPOINT_INVALID_PATH, null);
	}
}
