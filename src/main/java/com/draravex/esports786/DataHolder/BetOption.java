package com.draravex.esports786.DataHolder;

/**
 * One stake choice read from a child of "bet_options". Firebase fills it through the empty
 * constructor and the fields behind the getters.
 */
public class BetOption {

    private int amount;      // stake, passed to matchmaking as the "bet" extra
    private int pot;         // prize shown on the card
    private String label;
    private boolean enabled;
    private int order;       // display position, lowest first

    public BetOption() {}

    public int getAmount() { return amount; }
    public int getPot() { return pot; }
    public String getLabel() { return label; }
    public boolean isEnabled() { return enabled; }
    public int getOrder() { return order; }

    /**
     * The stake must be covered by the given balance.
     */
    public boolean canPlay(int balance) {
        // Equal is enough: a balance of 50 covers a stake of 50, but 49 does not. enabled is not
        // checked here.
        return balance >= amount;
    }
}
