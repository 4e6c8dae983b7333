/*
 * Holds the parameters for saving one uploaded file chunk in a single object, built through a
 * Lombok builder, with Lombok supplying the accessors, equals, hashCode and toString.
 */
package com.calvitra.queue.domain;

import com.calvitra.documentstore.db.enums.DocumentEntityType;
import com.calvitra.nextgen.domain.enums.EntityTypeEnum;
import com.calvitra.queue.domain.enums.FileUploadProcessTypeEnum;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SaveChunkParameters {
  private Long fileUploadId;
  private FileDTO chunk;
  private String fileName;
  /**
   * Primitive int fields that the builder never sets stay 0, while boxed Integer fields stay null.
   */
  private int chunkIndex;
  private Integer folderId;
  private String username;
  private FileUploadProcessTypeEnum fileUploadProcessType;
  private Integer workspaceId;
  private Integer workspaceUserId;
  private String fileHash;
  /**
   * Lombok drops the is prefix for a boolean field, so the accessors are isNextgen() and
   * setNextgen().
   */
  private boolean isNextgen;
  private Integer entityId;
  private EntityTypeEnum entityType;
  private int ragDocumentId;
  private String collectionName;
  private int collectionId;
  private DocumentEntityType documentEntityType;
  private Integer documentEntityId;
  private String flowId;
}
