/*
 * Holds one withdrawal record as seven strings. Firebase needs the empty constructor to create the
 * object when reading the history. The seven-argument constructor fills every field at once when a
 * record is built for writing. The getters expose the fields under the names the database keys
 * use.
 */
package com.draravex.esports786.DataHolder;

/**
 * One entry under Accounts/{mobile}/WithdrawalHistory, written by WithdrawCoinsFragment next to
 * the matching WithdrawalRequests entry. All values are text.
 */
public class WithdrawalHistoryDataHolder {
    String withdrawalCoins;
    String withdrawalDate;
    String accountNumber;
    String accountHolderName;
    String registeredNumber;
    String paymentStatus;
    String paymentMethodName;

    /**
     * Every field stays null until Firebase fills it, so a missing key reads back as null.
     */
    public WithdrawalHistoryDataHolder() {
    }

    /**
     * All seven arguments are strings, so swapping two still compiles but stores each value under
     * the wrong key.
     */
    public WithdrawalHistoryDataHolder(String withdrawalCoins, String withdrawalDate, String accountNumber, String accountHolderName, String registeredNumber, String paymentStatus, String paymentMethodName) {
        this.withdrawalCoins = withdrawalCoins;
        this.withdrawalDate = withdrawalDate;
        this.accountNumber = accountNumber;
        this.accountHolderName = accountHolderName;
        this.registeredNumber = registeredNumber;
        this.paymentStatus = paymentStatus;
        this.paymentMethodName = paymentMethodName;
    }

    public String getWithdrawalCoins() {
        return withdrawalCoins;
    }

    public String getWithdrawalDate() {
        return withdrawalDate;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountHolderName() {
        return accountHolderName;
    }

    public String getRegisteredNumber() {
        return registeredNumber;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }
}
