/*
 * SKELETON
 */
package com.calvitra.nextgen.util;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class JsonbUtils {
}
