/*
 * The CSRF token of the session and how to send it (header name, request parameter name).
 */
package com.calvitra.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CSRFInfo {

    private String header;

    private String value;

    private String parameter;
}
