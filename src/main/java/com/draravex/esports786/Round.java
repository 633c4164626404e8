/*
 * Holds a round number and its multiplier; the no-argument constructor leaves both zero.
 */
package com.draravex.esports786;

class Round {
    long roundNumber;
    double multiplier;

    Round() {
    }

    Round(long roundNumber, double multiplier) {
        this.roundNumber = roundNumber;
        this.multiplier = multiplier;
    }
}
