package com.calvitra.visi.graphics.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** What the describing model sends back. Unknown fields are ignored. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record IllustrationDescription(String title, String description, String style, String aspect) {
}
