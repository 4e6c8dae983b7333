/*
 * SKELETON
 */
package com.calvitra.nextgen.service.documenteditor;

import java.util.List;

import java.util.List;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocxImageImportHandler {
    private List<String> skippedImageNames;
}
