/*
 * Copies a multipart upload's original name, content type, size, emptiness flag and the file
 * itself into a FileDTO, along with a hash the caller supplies.
 */
package com.calvitra.queue.domain.mapping;

import com.calvitra.queue.domain.FileDTO;

import lombok.NoArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

@NoArgsConstructor(access = lombok.AccessLevel.PRIVATE)
public class FileDTOMapper {
    public static FileDTO toFileDTO(MultipartFile file, String hash) {
        return FileDTO.builder()
                .fileName(file.getOriginalFilename())
                .contentType(file.getContentType())
                .size(file.getSize())
                .multipartFile(file)
                .empty(file.isEmpty())
                .hash(hash)
                .build();
    }

    /**
     * Passes an empty string for the hash, not null, when the caller has none.
     */
    public static FileDTO toFileDTO(MultipartFile file) {
        return toFileDTO(file, "");
    }
}
