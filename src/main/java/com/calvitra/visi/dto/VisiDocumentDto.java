package com.calvitra.visi.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A record document Visi can search, with its RAG index status. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VisiDocumentDto {
    private Integer id;
    private String name;
    private String hash;
    private String fileType;
    private String indexStatus;
}
