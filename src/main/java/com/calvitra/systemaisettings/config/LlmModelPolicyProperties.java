/*
 * Binds the vt.llm.models-without-temperature list of model names; it starts as an empty list, so
 * without configuration it has no entries instead of being null.
 */
package com.calvitra.systemaisettings.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "vt.llm")
@Data
public class LlmModelPolicyProperties {

    private List<String> modelsWithoutTemperature = new ArrayList<>();
}
