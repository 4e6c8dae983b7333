package com.calvitra.watchwords.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Body of a watchword list create: name, description, categories of watchwords and types. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateWatchWordListRequest {

    @NotBlank
    private String name;
    private String description;
    private List<WatchWordListResponse.WatchWordCategory> categories;
    private List<WatchWordListResponse.WatchWordListType> types;
}
