package com.calvitra.docrepostarter.responses;

import lombok.Getter;

/** The current content hash of a SharePoint file and the tokens in force after reading it. */
@Getter
public class HashResponse extends AccessTokenResponse {

    private final String hash;

    public HashResponse(String hash, AccessTokenResponse tokens) {
        super(tokens.getAccessToken(), tokens.getRefreshToken(), tokens.getExpiresIn());
        this.hash = hash;
    }
}
