/*
 * Declares an empty Ludo tournament class with no fields or methods.
 */
package com.draravex.esports786;

public class MainActivity_LudoTournament {
}
