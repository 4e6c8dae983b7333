/*
 * Version and build number of the running product, read from the build-info.properties that the
 * build writes (META-INF/build-info.properties); "unknown" when the file is absent (a run from
 * an IDE). The version is stored with each analysis.
 */
package com.calvitra.common;

import java.io.InputStream;
import java.util.Properties;

public final class ProductInfo {

    private static final String UNKNOWN = "unknown";

    public static final String productVersion;
    public static final String buildNumber;

    static {
        Properties buildInfo = new Properties();
        try (InputStream in = ProductInfo.class.getResourceAsStream("/META-INF/build-info.properties")) {
            if (in != null) {
                buildInfo.load(in);
            }
        } catch (Exception e) {
            // No build information: the values stay unknown.
        }
        productVersion = buildInfo.getProperty("build.version", UNKNOWN);
        buildNumber = buildInfo.getProperty("build.time", UNKNOWN);
    }

    private ProductInfo() {
    }
}
