/*
 * Holds one referral record as three String fields for number, reward and date; the reward and the
 * date stay text, so nothing here parses or formats them.
 */
package com.draravex.esports786.DataHolder;

public class ReferListDataHolder {
    String referralNumber;
    String referralReward;
    String referralDate;

    /**
     * Assigned in the order number, reward, date; all three are String, so a swap compiles
     * unnoticed.
     */
    public ReferListDataHolder(String referralNumber, String referralReward, String referralDate) {
        this.referralNumber = referralNumber;
        this.referralReward = referralReward;
        this.referralDate = referralDate;
    }

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public ReferListDataHolder() {
    }

    public String getReferralNumber() {
        return referralNumber;
    }

    public void setReferralNumber(String referralNumber) {
        this.referralNumber = referralNumber;
    }

    public String getReferralReward() {
        return referralReward;
    }

    public void setReferralReward(String referralReward) {
        this.referralReward = referralReward;
    }

    public String getReferralDate() {
        return referralDate;
    }

    public void setReferralDate(String referralDate) {
        this.referralDate = referralDate;
    }
}
