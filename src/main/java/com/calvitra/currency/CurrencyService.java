/*
 * Converts amounts into a workspace's default currency. The workspace's currencies carry the
 * rate of one unit in the default currency; an amount without a currency, or in a currency the
 * workspace has no rate for, is taken as already being in the default currency. A workspace
 * without currencies works in US dollars.
 */
package com.calvitra.currency;

import com.calvitra.currency.dto.CurrencyDto;
import com.calvitra.currency.dto.MonetaryAmount;
import com.calvitra.currency.repository.WorkspaceCurrencyRepository;
import com.calvitra.documentstore.db.tables.records.WorkspaceCurrencyRecord;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CurrencyService {

    private final WorkspaceCurrencyRepository workspaceCurrencyRepository;

    public CurrencyDto getDefaultCurrency(int workspaceId) {
        String code = workspaceCurrencyRepository.findByWorkspace(workspaceId).stream()
                .filter(row -> Boolean.TRUE.equals(row.getIsDefault()))
                .map(WorkspaceCurrencyRecord::getCurrencyCode)
                .findFirst()
                .orElse(WorkspaceCurrencyRepository.DEFAULT_CURRENCY_CODE);
        return new CurrencyDto(code, symbolOf(code));
    }

    /** Rate of each of the workspace's currencies (by code) into its default currency. */
    public Map<String, BigDecimal> getRates(int workspaceId) {
        Map<String, BigDecimal> rates = new HashMap<>();
        for (WorkspaceCurrencyRecord row : workspaceCurrencyRepository.findByWorkspace(workspaceId)) {
            if (row.getCurrencyCode() != null && row.getRate() != null) {
                rates.put(row.getCurrencyCode().toUpperCase(Locale.ROOT), row.getRate());
            }
        }
        return rates;
    }

    /** The amount in the workspace's default currency, or null for no amount. */
    public MonetaryAmount toMonetaryAmount(BigDecimal amount, String currencyCode, int workspaceId) {
        if (amount == null) {
            return null;
        }
        List<WorkspaceCurrencyRecord> currencies = workspaceCurrencyRepository.findByWorkspace(workspaceId);
        String defaultCode = currencies.stream()
                .filter(row -> Boolean.TRUE.equals(row.getIsDefault()))
                .map(WorkspaceCurrencyRecord::getCurrencyCode)
                .findFirst()
                .orElse(WorkspaceCurrencyRepository.DEFAULT_CURRENCY_CODE);
        BigDecimal converted = amount;
        if (currencyCode != null && !currencyCode.equalsIgnoreCase(defaultCode)) {
            for (WorkspaceCurrencyRecord row : currencies) {
                if (currencyCode.equalsIgnoreCase(row.getCurrencyCode()) && row.getRate() != null) {
                    converted = amount.multiply(row.getRate());
                    break;
                }
            }
        }
        return new MonetaryAmount(converted, defaultCode);
    }

    private static String symbolOf(String code) {
        try {
            return Currency.getInstance(code.toUpperCase(Locale.ROOT)).getSymbol(Locale.US);
        } catch (IllegalArgumentException e) {
            return code;
        }
    }
}
