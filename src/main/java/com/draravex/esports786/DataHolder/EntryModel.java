/*
 * Immutable pair of int values, entry and winning, set once in the constructor and read through
 * getters, with no setters.
 */
package com.draravex.esports786.DataHolder;

public class EntryModel {
    private int entry;
    private int winning;


    public EntryModel(int entry, int winning) {
        this.entry = entry;
        this.winning = winning;
    }

    public int getEntry() { return entry; }
    public int getWinning() { return winning; }
}
