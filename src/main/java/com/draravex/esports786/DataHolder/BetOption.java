package com.draravex.esports786.DataHolder;

/**
 * One stake choice read from a child of "bet_options". Firebase fills it through the empty
 * constructor and the setters.
 */
public class BetOption {

    private int amount;      // stake, passed to matchmaking as the "bet" extra
    private int pot;         // prize shown on the card
    private String label;
    private boolean enabled;
    private int order;       // display position, lowest first

    public BetOption() {}

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public int getPot() { return pot; }
    public void setPot(int pot) { this.pot = pot; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    /**
     * The stake must be covered by the given balance.
     */
    public boolean canPlay(int balance) {
        return balance >= amount;
    }
}
