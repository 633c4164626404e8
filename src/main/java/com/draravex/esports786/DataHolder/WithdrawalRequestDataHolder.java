/*
 * Holds one withdrawal request as eight text fields, set either all at once by the full
 * constructor or one at a time through the no-argument constructor and the setters. The class does
 * no parsing or checking, so amounts, dates and numbers are whatever strings the caller supplies,
 * and each getter returns its field as stored.
 */
package com.draravex.esports786.DataHolder;

public class WithdrawalRequestDataHolder {
    /**
     * Every field is a String and package-private, so code in this package can also read and write
     * them directly without going through the accessors.
     */
    String withdrawalCoins;
    String withdrawalDate;
    String accountNumber;
    String accountHolderName;
    String registeredNumber;
    String paymentRequestNumber;
    String paymentMethodName;
    String registeredAccountNumber;

    /**
     * Leaves every field null until a setter fills it; getters return null for anything not yet
     * set.
     */
    public WithdrawalRequestDataHolder() {
    }

    /**
     * Arguments are taken by position and all eight are Strings, so swapping two of them still
     * compiles; keep each call in this exact order.
     */
    public WithdrawalRequestDataHolder(String withdrawalCoins, String withdrawalDate, String accountNumber, String accountHolderName, String registeredNumber, String paymentRequestNumber, String paymentMethodName, String registeredAccountNumber) {
        this.withdrawalCoins = withdrawalCoins;
        this.withdrawalDate = withdrawalDate;
        this.accountNumber = accountNumber;
        this.accountHolderName = accountHolderName;
        this.registeredNumber = registeredNumber;
        this.paymentRequestNumber = paymentRequestNumber;
        this.paymentMethodName = paymentMethodName;
        this.registeredAccountNumber = registeredAccountNumber;
    }

    public String getWithdrawalCoins() {
        return withdrawalCoins;
    }

    public void setWithdrawalCoins(String withdrawalCoins) {
        this.withdrawalCoins = withdrawalCoins;
    }

    public String getWithdrawalDate() {
        return withdrawalDate;
    }

    public void setWithdrawalDate(String withdrawalDate) {
        this.withdrawalDate = withdrawalDate;
    }

    public String getAccountNumber() {

        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {

        this.accountNumber = accountNumber;
    }

    public String getAccountHolderName() {
        return accountHolderName;
    }

    public void setAccountHolderName(String accountHolderName) {
        this.accountHolderName = accountHolderName;
    }

    public String getRegisteredNumber() {
        return registeredNumber;
    }

    public void setRegisteredNumber(String registeredNumber) {
        this.registeredNumber = registeredNumber;
    }

    public String getPaymentRequestNumber() {
        return paymentRequestNumber;
    }

    public void setPaymentRequestNumber(String paymentRequestNumber) {
        this.paymentRequestNumber = paymentRequestNumber;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public void setPaymentMethodName(String paymentMethodName) {
        this.paymentMethodName = paymentMethodName;
    }

    public String getRegisteredAccountNumber() {
        return registeredAccountNumber;
    }

    public void setRegisteredAccountNumber(String registeredAccountNumber) {
        this.registeredAccountNumber = registeredAccountNumber;
    }
}
