/*
 * An upload request: the files and where they go, either a legacy folder or a next-gen entity
 * (entity id and type).
 */
package com.calvitra.queue.domain;

import com.calvitra.nextgen.domain.enums.EntityTypeEnum;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentsDTO {
    private List<FileUploadDTO> files;
    private Integer folderId;
    private Integer entityId;
    private EntityTypeEnum entityType;
}
