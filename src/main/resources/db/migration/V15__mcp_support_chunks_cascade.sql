-- The received-chunk rows of an MCP upload token go with the token: the upload deletes its token
-- once every chunk has arrived, and the clean-up deletes expired ones.
ALTER TABLE "mcp_support_upload_chunk" DROP CONSTRAINT "mcp_support_upload_chunk_token_id_fkey";
ALTER TABLE "mcp_support_upload_chunk" ADD CONSTRAINT "mcp_support_upload_chunk_token_id_fkey"
    FOREIGN KEY ("token_id") REFERENCES "mcp_support_token" ("token_id") ON DELETE CASCADE;
