/*
 * Bundles one user's registration record as four String fields and five int balances and counters.
 * Each field has a getter and setter, and the only constructor needs all nine values, so there is
 * no way to build a partly filled record.
 */
package com.draravex.esports786.DataHolder;

public class RegisterDB {
    /**
     * Several fields share one declaration; all are package-private, so classes in this package
     * can read and write them directly without the accessors.
     */
    String userName, password, phoneNumber,referralNumber;
    /**
     * The balances and counters are int, so they top out at 2147483647, and adding past that wraps
     * to a negative value instead of failing.
     */
    int accountBalance,winningBalance,totalKills,totalWonCoins,totalMatchesPlayed;

    /**
     * Parameters run userName, password, phoneNumber, referralNumber, then accountBalance,
     * winningBalance, totalKills, totalWonCoins, totalMatchesPlayed; within the four Strings and
     * within the five ints the compiler cannot tell a swap, so a misordered call stores values in
     * the wrong fields.
     */
    public RegisterDB(String userName, String password, String phoneNumber, String referralNumber, int accountBalance, int winningBalance,int totalKills,int totalWonCoins,int totalMatchesPlayed) {
        this.userName = userName;
        this.password = password;
        this.phoneNumber = phoneNumber;
        this.referralNumber = referralNumber;
        this.accountBalance = accountBalance;
        this.winningBalance = winningBalance;
        this.totalKills = totalKills;
        this.totalWonCoins = totalWonCoins;
        this.totalMatchesPlayed = totalMatchesPlayed;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getReferralNumber() {
        return referralNumber;
    }

    public void setReferralNumber(String referralNumber) {
        this.referralNumber = referralNumber;
    }

    public int getAccountBalance() {
        return accountBalance;
    }

    /**
     * Stores any int as given, negatives included; nothing in the class keeps a balance at zero or
     * above.
     */
    public void setAccountBalance(int accountBalance) {
        this.accountBalance = accountBalance;
    }

    public int getWinningBalance() {
        return winningBalance;
    }

    public void setWinningBalance(int winningBalance) {
        this.winningBalance = winningBalance;
    }

    public int getTotalKills() {
        return totalKills;
    }

    public void setTotalKills(int totalKills) {
        this.totalKills = totalKills;
    }

    public int getTotalWonCoins() {
        return totalWonCoins;
    }

    public void setTotalWonCoins(int totalWonCoins) {
        this.totalWonCoins = totalWonCoins;
    }

    public int getTotalMatchesPlayed() {
        return totalMatchesPlayed;
    }

    public void setTotalMatchesPlayed(int totalMatchesPlayed) {
        this.totalMatchesPlayed = totalMatchesPlayed;
    }
}
