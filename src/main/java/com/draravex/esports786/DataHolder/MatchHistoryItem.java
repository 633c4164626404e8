package com.draravex.esports786.DataHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Data model for a single match result in the user's match history.
 */
public class MatchHistoryItem {

    private String matchId;
    private int betAmount;
    private long winAmount;
    private String result;   // "win", "draw", anything else counts as a loss
    private long dateTime;

    /**
     * No setters exist, so outside reflection every field keeps its default: null strings and zero
     * amounts.
     */
    public MatchHistoryItem() {}

    // --- Getters ---

    public String getMatchId() { return matchId; }
    public int getBetAmount() { return betAmount; }
    public long getWinAmount() { return winAmount; }
    public String getResult() { return result; }
    public long getDateTime() { return dateTime; }

    // --- Helper Methods ---

    /**
     * Returns a formatted date string (e.g. "07 Apr, 03:30 PM")
     */
    public String getFormattedDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // dateTime is epoch milliseconds, shown in the device's default time zone and locale on a
        // 12-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());
        return sdf.format(new Date(dateTime));
    }

    /**
     * Returns the amount text shown for the result.
     */
    public String getWinAmountText() {
        // Matching is exact and case-sensitive, so "Win" or a null result falls through to the
        // loss branch.
        if ("win".equals(result)) {
            return "+₹" + winAmount;
        } else if ("draw".equals(result)) {
            // A draw shows winAmount as the refunded sum. A loss ignores winAmount and always
            // shows ₹0.
            return "₹" + winAmount + " (refund)";
        } else {
            return "₹0";
        }
    }

    /**
     * Returns the ARGB color value for the result badge.
     */
    public int getResultColor() {
        if ("win".equals(result)) {
            // The top byte 0xFF makes each colour fully opaque.
            return 0xFF00FF88;     // Green
        } else if ("draw".equals(result)) {
            return 0xFF4ECDC4;     // Teal
        } else {
            return 0xFFFF6B6B;     // Red
        }
    }
}
