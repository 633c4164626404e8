/*
 * Pairs a long round number with a double multiplier in public fields that callers read and write
 * directly.
 */
package com.draravex.esports786.DataHolder;

public class Round {
    public long roundNumber;
    public double multiplier;

    public Round(){}

    public Round(long roundNumber, double multiplier) {
        this.roundNumber = roundNumber;
        this.multiplier = multiplier;
    }
}
