/*
 * One received chunk (or whole file): the multipart part and what it says about itself, with the
 * hash the client gave.
 */
package com.calvitra.queue.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDTO {
    private String fileName;
    private String contentType;
    private long size;
    private MultipartFile multipartFile;
    private boolean empty;
    private String hash;
}
