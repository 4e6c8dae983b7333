/*
 * Which dictionary categories (term groups) a shred report's term counts are wanted for; an empty
 * or missing list means every category.
 */
package com.calvitra.nextgen.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Categories {
    private List<String> categories;
}
