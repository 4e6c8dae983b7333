/*
 * Binds the VisiChat defaults under vt.llm.visi-chat.default, with null-tolerant accessors that
 * treat an unset boolean flag as true.
 */
package com.calvitra.systemaisettings.config;

import java.util.Objects;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "vt.llm.visi-chat.default")
@Data
public class VisiChatDefaultProperties {

    private String framework;

    private String endpoint;

    private String model;

    private String apiKey;

    private Boolean streaming = true;

    private Rag rag = new Rag();

    /**
     * Null counts as enabled, so only an explicit false turns streaming off.
     */
    public boolean isStreamingEnabled() {
        return !Boolean.FALSE.equals(streaming);
    }

    @Data
    public static class Rag {

        private String endpoint;

        private Integer snippetCount;

        private Boolean sharingEnabled;

        /**
         * A null sharingEnabled yields true, matching the streaming rule.
         */
        public boolean sharingEnabledOrDefault() {
            return Objects.requireNonNullElse(sharingEnabled, true);
        }
    }
}
