package com.calvitra.visi.dto;

import com.calvitra.visi.exception.VisiChatErrorCode;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of a Visi chat error event or error response: a stable code and a message for the user. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VisiChatErrorPayload {
    private String errorCode;
    private String userMessage;

    public static VisiChatErrorPayload from(VisiChatErrorCode code) {
        return new VisiChatErrorPayload(code.getCode(), code.getUserMessage());
    }
}
