// Stand-in for ExcellentEconomy's API: currencies and deposits.
package su.nightexpress.excellenteconomy.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

public interface ExcellentEconomyAPI {
    /** Null when no currency has that id. */
    ExcellentCurrency getCurrency(String id);

    /** Completes with a result whose text holds SUCCESS when the deposit went through. */
    CompletableFuture<?> depositAsync(UUID playerId, ExcellentCurrency currency, double amount);
}
