/*
 * Settings of chunked file uploads (prefix file.upload): the directory where chunks are
 * assembled (default: an "uploads" folder in the temporary directory) and how long an upload may
 * take before its documents are failed (timeout-seconds, default 300).
 */
package com.calvitra.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "file.upload")
public class FileUploadProperties {

    private String directory = System.getProperty("java.io.tmpdir") + "/uploads";

    private long timeoutSeconds = 300;
}
