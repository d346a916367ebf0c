// Stand-in for ExcellentEconomy's API: a currency.
package su.nightexpress.excellenteconomy.api.currency;

public interface ExcellentCurrency {
    String getSymbol();
}
