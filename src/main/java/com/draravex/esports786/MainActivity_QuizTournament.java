package com.draravex.esports786;

/**
 * Opened by HomeActivity.gotoTriviaTournament, gotoBrainTeaserTournament and
 * gotoDuoMatchTournament, so no single card title applies; see PlainTournamentActivity.
 */
public class MainActivity_QuizTournament extends PlainTournamentActivity {

    public MainActivity_QuizTournament() {
        // With a null key the title is always "Quiz", whichever card opened the screen.
        super(null, "Quiz");
    }
}
