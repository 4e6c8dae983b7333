/*
 * Scoring helpers that each compare an organisation profile value with an opportunity value and
 * return 1 on a match and 0 otherwise, alongside an HTTP file download, an amount parser, a random
 * number helper and a resolver for clashing import names. The scorers share no state and differ in
 * how they match: case-insensitive equality, substring in either direction, word-set containment,
 * or location terms found in an assembled address. The download streams a response body into a
 * folder the caller has already created, taking the filename from Content-Disposition when none is
 * given. importName is bounded by MAX_NAME_LENGTH.
 */
package com.calvitra.nextgen.util;

import com.calvitra.utils.http.ProxyAwareHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.util.EntityUtils;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class OpportunityUtils {

    /**
     * Upper bound on the length of a revision name produced by importName.
     */
    static final int MAX_NAME_LENGTH = 255;

    /**
     * Matches a currency symbol, or any standalone run of three capital letters, which
     * parseBigDecimal strips as a currency code.
     */
    private static final Pattern CURRENCY_PATTERN = Pattern.compile("[\\p{Sc}]|\\b[A-Z]{3}\\b");
    public static final String S = "\\s+";
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile(S);

    /**
     * Profile entry that also matches an opportunity with no set-aside.
     */
    public static final String FULL_AND_OPEN = "Full and Open";

    /**
     * Trimmed, case-insensitive equality with any contribution is tried first. Failing that, a
     * profile holding exactly "Full and Open" scores for an opportunity whose value is null, blank
     * or "no set aside used". For example, ["Full and Open"] against a blank value scores 1, and
     * against "SBA" scores 0.
     */
    public static int scoreContribution(List<String> contributions, String itemToScore) {
        if (contributions == null || contributions.isEmpty())
            return 0;

        // Direct match, or Full and Open matching a missing or unused set-aside
        if (itemToScore != null && contributions.stream().anyMatch(c -> c != null && c.trim().equalsIgnoreCase(itemToScore.trim())))
            return 1;
        if (contributions.contains(FULL_AND_OPEN) && (itemToScore == null || itemToScore.isBlank() || "no set aside used".equalsIgnoreCase(itemToScore.trim())))
            return 1;
        return 0;
    }

    /**
     * Scores when either trimmed, lower-cased value contains the other. For example, profile
     * "software" against "Software Development" scores 1. Blank profile entries are skipped, since
     * an empty string would be contained in every value.
     */
    public static int scorePartialMatch(List<String> profileValues, String itemToScore) {
        if (profileValues == null || itemToScore == null || itemToScore.isBlank()) {
            return 0;
        }

        String oppVal = itemToScore.trim().toLowerCase(Locale.ROOT);
        boolean matched = profileValues.stream()
                .filter(v -> v != null && !v.isBlank())
                .map(v -> v.trim().toLowerCase(Locale.ROOT))
                .anyMatch(v -> oppVal.contains(v) || v.contains(oppVal));

        return matched ? 1 : 0;
    }

    /**
     * SubTier: checks if opportunity sub_tier value matches any of the subtiers
     * <p>
     * Matches if either value contains the other,
     * or if the words of either include all the words of the other
     * </p>
     *
     * @param subTiers     organization profile sub_tiers array
     * @param itemToScore opportunity sub_tier value
     * @return 1 if a subTier matches, 0 if no match
     */
    public static int scoreSubTier(List<String> subTiers, String itemToScore) {
        // Checks per profile entry, in order: substring either way, then word sets either way. The
        // first hit returns 1, and blank entries are passed over.
        if (subTiers == null || subTiers.isEmpty() || itemToScore == null || itemToScore.isBlank())
            return 0;

        for (String profileSubTier : subTiers) {
            if (profileSubTier != null && !profileSubTier.isBlank()) {
                String oppLower = itemToScore.toLowerCase();
                String profileLower = profileSubTier.toLowerCase();

                // Check if oppSubTier contains the profileSubTier as substring
                if (oppLower.contains(profileLower))
                    return 1;

                // Check if profileSubTier contains the oppSubTier as substring
                if (profileLower.contains(oppLower))
                    return 1;

                // Check if profileSubTier contains all the individual words of oppSubTier
                Set<String> oppTokens = Arrays.stream(oppLower.trim().split(S)).collect(Collectors.toSet());
                // Both values are split on whitespace runs after trimming, giving word sets. So
                // "army corps of engineers" and "engineers army corps of" match, even though
                // neither contains the other as a substring.
                Set<String> profileTokens = Arrays.stream(profileLower.trim().split(S)).collect(Collectors.toSet());

                if (profileTokens.containsAll(oppTokens))
                    return 1;

                //Check if oppSubTier contains all the individual words of profileSubTier
                if (oppTokens.containsAll(profileTokens))
                    return 1;
            }
        }

        return 0;
    }


    /**
     * scoreOfficeLocation: checks if any term of the organization's office location is present in
     * the opportunity's office address, built from city, state, country code and zip code.
     *
     * @param officeLocation organization office location
     * @param city           opportunity city
     * @param state          opportunity state code
     * @param countryCode    opportunity country code
     * @param zipCode        opportunity zip code
     * @return 1 if a term of the office location is contained in the address string, else 0
     */
    public static int scoreOfficeLocation(String officeLocation, String city, String state, String countryCode, String zipCode) {
        // For example, city "Dayton", state "OH", country "USA" and a null zip give "Dayton OH
        // USA".
        String opportunityOfficeLocation = createAddressString(city, state, countryCode, zipCode);
        return scoreLocationMatch(officeLocation, opportunityOfficeLocation);
    }

    /**
     * Checks if any term of the organization's place of performance is present in the opportunity's
     * place of performance, built from street address, city, state, country code and zip code.
     * <p>
     * Missing address fields are treated as empty.
     *
     * @param placeOfPerformance organization place of performance
     * @param streetAddress      opportunity street address
     * @param city               opportunity city
     * @param state              opportunity state code
     * @param countryCode        opportunity country code
     * @param zipCode            opportunity zip code
     * @return 1 if the opportunity place of performance contains a term of the organization's, else 0
     */
    public static int scorePlaceOfPerformance(String placeOfPerformance, String streetAddress, String city, String state, String countryCode, String zipCode) {
        String opportunityPlaceOfPerformance = createAddressString(streetAddress, city, state, countryCode, zipCode);
        return scoreLocationMatch(placeOfPerformance, opportunityPlaceOfPerformance);
    }

    private static String createAddressString(String... parts) {
        // Nulls become empty strings before joining, so a missing middle field leaves a double
        // space and only the ends are trimmed. Terms never contain spaces, so the contains checks
        // are unaffected.
        return Arrays.stream(parts).map(x -> (x == null) ? "" : x).collect(Collectors.joining(" ")).trim();
    }

    /**
     * Generic checker for location matching.
     * The search string is split into terms on commas and whitespace; matching ignores case.
     *
     * @param searchString    region place of performance
     * @param targetAddress opportunity region
     * @return 1 if the opportunity region contains any term of the search string, else 0
     */
    private static int scoreLocationMatch(String searchString, String targetAddress) {
        if (searchString == null || searchString.trim().isBlank() || targetAddress == null || targetAddress.isBlank())
            return 0;

        // Commas become spaces before splitting, so "Dayton, OH" gives the terms "Dayton" and
        // "OH". Any one term found anywhere in the lower-cased address scores 1, even inside a
        // longer word.
        String[] terms = searchString.trim().replace(",", " ").split(S);
        String target = targetAddress.toLowerCase();

        for (String item : terms)
            if (!item.isBlank() && target.contains(item.toLowerCase())) return 1;

        return 0;
    }

    /**
     * Download a file from the given URL into the specified temporary folder.
     * Caller must ensure {@code tempFolderPath} exists
     *
     * @param fileUrl        the URL of the file to download
     * @param fileName       the name of the file to save; if null, derive from response headers
     * @param tempFolderPath the folder where the file should be saved
     * @return the full path of the downloaded file
     * @throws IOException if the folder doesn't exist or the download fails
     */
    public static Path download(String fileUrl, String fileName, Path tempFolderPath) throws IOException {
        // Checked before the client is built, so a missing folder fails without any request being
        // sent.
        if (!Files.isDirectory(tempFolderPath))
            throw new IOException("Temp directory does not exist or is not a directory: " + tempFolderPath);

        // Prepare HTTP client with redirect support
        try (CloseableHttpClient httpClient = ProxyAwareHttpClientFactory.configureProxyV4(
                HttpClients.custom())
                .setRedirectStrategy(new LaxRedirectStrategy())
                .build()) {

            HttpGet request = new HttpGet(fileUrl);
            request.setHeader("Accept", "application/octet-stream");

            // The response and the client are both closed by these try blocks on every path,
            // including the IOExceptions thrown below.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();

                // Fail fast on non-2xx responses and discard any body to free the connection
                if (statusCode < 200 || statusCode >= 300) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    log.warn("Failed to download file. HTTP status: {}", statusCode);
                    throw new IOException("Failed to download file");
                }

                HttpEntity entity = response.getEntity();
                if (entity == null)
                    throw new IOException("No response body when downloading file from " + fileUrl);

                // Determine the final filename if not provided
                if (fileName == null) fileName = determineFilename(response);
                // A name from determineFilename has already been cut to its last path segment. An
                // existing file with that name is overwritten because of TRUNCATE_EXISTING.
                Path outputFile = tempFolderPath.resolve(fileName);

                // Stream the response directly to disk with explicit overwrite semantics
                try (InputStream in = entity.getContent();
                     OutputStream out = Files.newOutputStream(outputFile,
                             StandardOpenOption.CREATE,
                             StandardOpenOption.TRUNCATE_EXISTING,
                             StandardOpenOption.WRITE)) {

                    // Copies 8 KiB at a time, so the body is never held whole in memory.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    EntityUtils.consumeQuietly(entity); // ensure full consumption to free the connection
                }

                return outputFile;
            }
        }
    }

    /**
     * Attempt to determine a filename from the HTTP response headers, falling back to a timestamp-based name.
     *
     * @param response the HTTP response
     * @return determined filename or a generated fallback
     */
    public static String determineFilename(CloseableHttpResponse response) {
        // Only the first Content-Disposition header is read. Its parts are split on semicolons and
        // matched case-insensitively on a filename= prefix.
        Header contentDisposition = response.getFirstHeader("Content-Disposition");
        if (contentDisposition != null) {
            String value = contentDisposition.getValue();
            String[] parts = value.split(";");
            for (String part : parts) {
                part = part.trim();
                if (part.toLowerCase().startsWith("filename=")) {
                    // For example, attachment; filename="docs/Plan v2.pdf" yields "docs/Plan
                    // v2.pdf", loses its quotes, and is cut to "Plan v2.pdf".
                    String filename = part.substring("filename=".length()).trim();
                    // Strip surrounding quotes if present
                    if (filename.startsWith("\"") && filename.endsWith("\"") && filename.length() > 1)
                        filename = filename.substring(1, filename.length() - 1);
                    // Keep only the last path segment so a server-supplied name can't leave the target folder
                    filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);

                    // A name ending in a separator reduces to empty and is passed over, moving on
                    // to the next part or to the timestamp fallback.
                    if (!filename.isEmpty()) return filename;
                }
            }
        }

        // Fallback if no filename can be determined
        return "download-" + System.currentTimeMillis();
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Return a random number between min and max inclusive
     *
     * @param min minimum value
     * @param max maximum value
     * @return random number between min and max inclusive
     */
    public static int randomBetween(int min, int max) {
        // The bound is the width of the range plus one. For example, min 3 and max 5 give
        // nextInt(3), which is 0 to 2, shifted to 3 to 5. max must not be below min, or nextInt
        // throws IllegalArgumentException.
        return RANDOM.nextInt(max - min + 1) + min;
    }

    /**
     * Strips currency markers and whitespace, then works out which separator is the decimal one
     * and rewrites the amount as a plain decimal with a dot.
     */
    public static BigDecimal parseBigDecimal(String resourceLinkText) {
        // Remove text descriptions like currency symbols and alphabetical currency codes
        String amount = CURRENCY_PATTERN.matcher(resourceLinkText).replaceAll("");
        // Remove all whitespace, turning non-breaking spaces into spaces first
        amount = WHITESPACE_PATTERN.matcher(amount.replace('\u00A0', ' ')).replaceAll("");

        // The rightmost delimiter is the decimal symbol
        int lastDotIndex = amount.lastIndexOf('.');
        int lastCommaIndex = amount.lastIndexOf(',');
        if (lastDotIndex >= 0 && lastCommaIndex >= 0) {
            // When both separators appear, the rightmost one is the decimal point and the other is
            // dropped. For example, "€1.234,56" becomes "1.234,56", then "1234,56", then
            // "1234.56".
            int mostSignificant = Math.max(lastDotIndex, lastCommaIndex);
            char decider = amount.charAt(mostSignificant);
            amount = amount.replace(decider == '.' ? "," : ".", "");
            amount = amount.replace(decider, '.');
        } else if (lastCommaIndex >= 0 && lastDotIndex < 0) {
            // At most two digits after the last comma make it the decimal separator;
            // more than two make it a thousands separator
            if (amount.length() - lastCommaIndex - 1 <= 2)
                // The comma is the decimal separator
                amount = amount.replace(',', '.');
            else
                // The comma is not a decimal separator
                amount = amount.replace(",", "");
        } else if (lastDotIndex > amount.indexOf('.')) {
            // Several dots and no comma can only be thousands separators, as in "1.234.567"
            amount = amount.replace(".", "");
        }

        // remove all remaining commas
        amount = amount.replace(",", "");

        // Throws NumberFormatException when what remains isn't a plain decimal, for example input
        // of "n/a".
        return new BigDecimal(amount);
    }

    /**
     * Check if the estimated value from a notice falls within the min and max range.
     * A null bound places no limit on its side.
     * If both bounds are null, or the estimated value is null, it scores 0.
     *
     * @param valueFrom valueFrom opp attribute
     * @param valueTo valueTo opp attribute
     * @param estimatedValue the estimated value to be checked
     * @return 1 if the estimated value falls within the range, else 0
     */
    public static int scoreEstimatedValue(Integer valueFrom, Integer valueTo, BigDecimal estimatedValue) {
        if (estimatedValue == null || (valueFrom == null && valueTo == null)) {
            return 0;
        }
        // Bounds are inclusive. With valueFrom 100 and valueTo 500, an estimate of 500 scores 1;
        // with only valueTo 500 set, an estimate of 10 also scores 1.
        return ((valueFrom == null || estimatedValue.compareTo(BigDecimal.valueOf(valueFrom)) >= 0) &&
                (valueTo == null || estimatedValue.compareTo(BigDecimal.valueOf(valueTo)) <= 0)) ? 1 : 0;
    }

    /**
     * check if any of the values in the array is in the list, ignoring case
     * @param profileValues list of values from the profile
     * @param oppValues list of values from the opportunity
     * @return 1 if any of the values in the array is in the list, else 0
     */
    public static int scoreStringArray(List<String> profileValues, String[] oppValues) {
        if (profileValues == null || profileValues.isEmpty() || oppValues == null || oppValues.length == 0) {
            return 0;
        }

        // Any opportunity value equal, ignoring case, to any profile value scores 1. No trimming
        // is done here; trimming happens only in scoreCommaSeparated's split.
        return Arrays.stream(oppValues).anyMatch(v -> profileValues.stream().anyMatch(dbV -> dbV.equalsIgnoreCase(v)))
                ? 1 : 0;
    }

    /**
     * Check if any of the values in the comma-separated delimiter string is in the list
     * @param profileValues list of values from the profile
     * @param oppValuesDelimitedByComma comma separated list of values from the opportunity
     * @return 1 if any of the values in the comma-separated delimiter string is in the list, else 0
     */
    public static int scoreCommaSeparated(List<String> profileValues, String oppValuesDelimitedByComma) {
        if (oppValuesDelimitedByComma == null || oppValuesDelimitedByComma.isBlank()) {
            return 0;
        }

        // For example, "A, b ,,C" gives A, b and C, with empty pieces dropped. A null profile list
        // still yields 0 through scoreStringArray's checks.
        String[] oppValues = Arrays.stream(oppValuesDelimitedByComma.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
        return scoreStringArray(profileValues, oppValues);
    }

    /**
     * Format for stem, revision number and extension. It is also used with an empty stem to
     * measure the suffix alone.
     */
    private static final String REVISION_FORMAT = "%s (revision %d)%s";

    /**
     * Returns the name unchanged when no existing name matches it, ignoring case. Otherwise returns
     * "name (revision N).ext", with N one past the highest revision already taken, and the stem
     * shortened so the result fits {@link #MAX_NAME_LENGTH}.
     */
    public static String importName(String desired, Collection<String> taken) {
        // last dot, so dots inside the stem stay part of it
        int dot = desired.lastIndexOf('.');
        // dot > 0 keeps a name with only a leading dot, such as ".env", whole as its stem with no
        // extension.
        String stem = (dot > 0) ? desired.substring(0, dot) : desired;
        String ext = (dot > 0) ? desired.substring(dot) : "";

        // One pass decides both: whether the name is taken, and the highest revision on it. The
        // extension is quoted so characters in it aren't read as regex; the stem is compared
        // below, also as a shortened prefix for revisions cut to MAX_NAME_LENGTH.
        var revision = Pattern.compile("(.*) \\(revision (\\d{1,9})\\)" + Pattern.quote(ext),
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // For example, "Plan.docx" with "plan.docx" and "Plan (revision 2).docx" already taken
        // sets exact and latest to 2, giving "Plan (revision 3).docx". A taken revision alone,
        // without the bare name, still counts as a clash.
        boolean exact = false;
        int latest = 0;
        for (String file : taken) {
            if (file == null) continue;
            if (file.equalsIgnoreCase(desired)) {
                exact = true;
            } else {
                var match = revision.matcher(file);
                if (match.matches() && (match.group(1).equalsIgnoreCase(stem)
                        || (file.length() == MAX_NAME_LENGTH && match.group(1).length() < stem.length()
                        && stem.regionMatches(true, 0, match.group(1), 0, match.group(1).length())))) {
                    exact = true;
                    // The regex allows at most nine digits, so this parse always fits in an int.
                    latest = Math.max(latest, Integer.parseInt(match.group(2)));
                }
            }
        }
        if (!exact) return desired;

        int next = latest + 1;
        // The suffix alone, for example " (revision 3).docx" at 18 characters. When stem plus
        // suffix would exceed 255, the stem is cut to 237 characters.
        String tail = String.format(REVISION_FORMAT, "", next, ext);
        if (stem.length() + tail.length() > MAX_NAME_LENGTH)
            stem = stem.substring(0, Math.max(0, MAX_NAME_LENGTH - tail.length()));
        return String.format(REVISION_FORMAT, stem, next, ext);
    }
}
