/*
 * Maps each ISO currency to one locale that uses it, so prices can be formatted as that currency's
 * own locale would show them. A static initializer builds the map once from every available
 * locale, and both lookups go from a currency code to that map.
 */
package com.solneria;

import java.util.Comparator;
import java.util.Currency;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

class Utils {
    public static SortedMap<Currency, Locale> currencyLocaleMap;

    static {
        // Keys are ordered by currency code, so two Currency objects with the same code count as
        // one key.
        currencyLocaleMap = new TreeMap<Currency, Locale>(new Comparator<Currency>() {
            public int compare(Currency c1, Currency c2) {
                return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
            }
        });
        // Locales whose currency lookup throws or returns null are skipped by the empty catch;
        // when several locales share a currency, the last one in iteration order wins.
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                Currency currency = Currency.getInstance(locale);
                currencyLocaleMap.put(currency, locale);
            } catch (Exception exc) {
            }
        }
    }

    public static String getCurrencySymbol(String currencyCode)
    {
        Currency currency = Currency.getInstance(currencyCode);
        Locale locale = currencyLocaleMap.get(currency);
        // Falls back to the symbol for the default locale when no locale is mapped to the
        // currency.
        return locale == null ? currency.getSymbol() : currency.getSymbol(locale);
    }

    public static Locale localeFromCurrencyCode(String currencyCode)
    {
        Currency currency = Currency.getInstance(currencyCode);
        Locale locale = currencyLocaleMap.get(currency);
        // Returns null when no available locale uses this currency.
        return locale;
    }
}
