/*
 * One document of the in-app editor as the client sees it: ids, title, the HTML content of the
 * version and its status and source, who created and last updated it and when, lock state (by the
 * application lock and by other editors present), conversion to the editor, word count when scored,
 * size, the analysis flow id after a save and, inside an outline, its order.
 */
package com.calvitra.nextgen.dto;

import com.calvitra.documentstore.db.enums.DocumentEditorStatusType;
import com.calvitra.nextgen.domain.enums.DocumentEditorSourceEnum;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentEditor {
    private Integer id;
    private Integer versionId;
    private String title;
    private String content;
    private DocumentEditorStatusType status;
    private DocumentEditorSourceEnum source;
    private OffsetDateTime createdAt;
    private String createdBy;
    private OffsetDateTime lastUpdatedAt;
    private String lastUpdatedBy;
    private boolean isLockedByAnotherUser;
    private boolean isLockedByAppUser;
    private String isLockedBy;
    private String convertedBy;
    private OffsetDateTime convertedAt;
    private List<ActiveEditor> activeEditors;
    private boolean stateDetermined;
    private boolean hasScoringData;
    private Long fileSizeInBytes;
    private Integer wordCount;
    private String flowId;
    private Integer outlineOrderIndex;
}
