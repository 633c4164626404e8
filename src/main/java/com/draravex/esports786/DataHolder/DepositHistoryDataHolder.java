package com.draravex.esports786.DataHolder;

/**
 * One entry under Accounts/{mobile}/DepositHistory. Payment ID and top-up deposits store only the
 * coins and the date; add-money requests (AddMoneyFragment.AddMoneyModel) also store status and
 * utr under the same names, so the list can read both kinds.
 */
public class DepositHistoryDataHolder {
    /**
     * Coins are stored as text in both kinds of entry.
     */
    String depositCoins;
    String depositDate;
    String status;
    String utr;

    public DepositHistoryDataHolder() {
    }

    /**
     * Leaves status and utr null, as in entries that never stored them.
     */
    public DepositHistoryDataHolder(String depositCoins, String depositDate) {
        this.depositCoins = depositCoins;
        this.depositDate = depositDate;
    }

    public String getDepositCoins() {
        return depositCoins;
    }

    public String getDepositDate() {
        return depositDate;
    }

    public String getStatus() {
        return status;
    }

    public String getUtr() {
        return utr;
    }
}
