package com.calvitra.mcp.service;

import com.nimbusds.jose.jwk.JWKSet;

/** Source of the keys the MCP authorization server signs its tokens with. */
public interface SigningService {

    /** The current signing keys, private parts included, for the JWK source. */
    JWKSet currentJwkSet();
}
