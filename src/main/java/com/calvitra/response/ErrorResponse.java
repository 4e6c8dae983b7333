/*
 * Body of an error answer: the field the error is about (null when it concerns the whole request) and the message.
 */
package com.calvitra.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorResponse {

    private String field;

    private String error;
}
