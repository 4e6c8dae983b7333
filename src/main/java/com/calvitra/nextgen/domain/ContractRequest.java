/*
 * Body of a contract create or update; each contract type extends it with its own fields.
 */
package com.calvitra.nextgen.domain;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ContractRequest {
    private Integer id;
}
