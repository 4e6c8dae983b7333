package com.calvitra.watchwords.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A language a watchword can be limited to: display name and stored code. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LanguageResponse {

    private String name;
    private String code;
}
