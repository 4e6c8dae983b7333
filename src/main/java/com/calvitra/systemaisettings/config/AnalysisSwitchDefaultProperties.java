/*
 * Binds the vt.llm settings that decide whether each analysis feature starts switched on, and maps
 * a feature to its setting; both settings start enabled unless configured otherwise.
 */
package com.calvitra.systemaisettings.config;

import com.calvitra.llmconfig.model.LlmFeature;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "vt.llm")
public class AnalysisSwitchDefaultProperties {

    private SwitchDefault technicalAlignment = new SwitchDefault();

    private SwitchDefault proposalOutline = new SwitchDefault();

    public boolean isDefaultEnabled(LlmFeature feature) {
        return switch (feature) {
            case TECHNICAL_ALIGNMENT -> technicalAlignment.isDefaultEnabled();
            case PROPOSAL_OUTLINE -> proposalOutline.isDefaultEnabled();
            // Non-analysis features have no default here, so asking for one throws instead of
            // returning a value; the exhaustive switch also stops a new enum constant from
            // compiling until it is handled.
            case VISI_CHAT, VISI_EVERYWHERE, IMAGE_GENERATION ->
                    throw new IllegalArgumentException(feature.getPublicName() + " is not an analysis feature");
        };
    }

    @Data
    public static class SwitchDefault {

        private boolean defaultEnabled = true;
    }
}
