package com.calvitra.docrepostarter.responses;

import lombok.Getter;

/** The content of a SharePoint file and the tokens in force after reading it. */
@Getter
public class DocumentResponse extends AccessTokenResponse {

    private final byte[] documentBytes;

    public DocumentResponse(byte[] documentBytes, AccessTokenResponse tokens) {
        super(tokens.getAccessToken(), tokens.getRefreshToken(), tokens.getExpiresIn());
        this.documentBytes = documentBytes;
    }
}
