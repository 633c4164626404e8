/*
 * Holds one coin-sharing history record as three String fields for account, amount and date, so
 * the amount and date stay as text and nothing here parses or formats them.
 */
package com.draravex.esports786.DataHolder;

public class CoinSharingHistoryDataHolder {
    String accountNumber;
    String sharingAmount;
    String sharingDate;

    /**
     * Stores the arguments in the order account, amount, date; all three are String, so a swapped
     * pair still compiles and puts values in the wrong fields.
     */
    public CoinSharingHistoryDataHolder(String accountNumber, String sharingAmount, String sharingDate) {
        this.accountNumber = accountNumber;
        this.sharingAmount = sharingAmount;
        this.sharingDate = sharingDate;
    }

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public CoinSharingHistoryDataHolder() {
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getSharingAmount() {
        return sharingAmount;
    }

    public void setSharingAmount(String sharingAmount) {
        this.sharingAmount = sharingAmount;
    }

    public String getSharingDate() {
        return sharingDate;
    }

    public void setSharingDate(String sharingDate) {
        this.sharingDate = sharingDate;
    }
}
