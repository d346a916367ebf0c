// Stand-in server: an in-memory economy serving both the Vault and the ExcellentEconomy API.
package standin.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

final class MemoryEconomy implements Economy, ExcellentEconomyAPI {
    private static final ExcellentCurrency COINS = () -> "c";
    private final Map<UUID, Double> money = new HashMap<>();
    private final Map<UUID, Double> coins = new HashMap<>();

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        money.merge(player.getUniqueId(), amount, Double::sum);
        // The response here carries only a success flag, while Vault's EconomyResponse also
        // reports the amount, the new balance, a response type and an error message.
        return new EconomyResponse(true);
    }

    @Override
    public String format(double amount) { return String.format(Locale.ROOT, "$%.2f", amount); }

    @Override
    public ExcellentCurrency getCurrency(String id) { return "coins".equals(id) ? COINS : null; }

    @Override
    public CompletableFuture<?> depositAsync(UUID playerId, ExcellentCurrency currency, double amount) {
        if (currency != COINS) return CompletableFuture.completedFuture("UNKNOWN_CURRENCY");
        coins.merge(playerId, amount, Double::sum);
        return CompletableFuture.completedFuture("SUCCESS");
    }

    String balances(UUID playerId) {
        return "balance " + format(money.getOrDefault(playerId, 0.0)) + ", coins " + coins.getOrDefault(playerId, 0.0);
    }
}
