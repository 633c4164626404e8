package com.draravex.esports786.Fragments;

/**
 * Lists the upcoming squad matches stored under "UpComingMatches_COD/SquadMatches", or a not-found
 * layout when that node is absent: SoloUpcomingFragment_Cod's list on the squad node.
 */
public class SquadUpcomingFragment_Cod extends SoloUpcomingFragment_Cod {

    public SquadUpcomingFragment_Cod() {
        // Only the child node changes; the game node and adapter stay COD's.
        matchesNode = "SquadMatches";
    }
}
