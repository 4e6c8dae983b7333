/*
 * A currency of a workspace: its ISO 4217 code and the symbol shown next to amounts.
 */
package com.calvitra.currency.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CurrencyDto {

    private String code;
    private String symbol;
}
