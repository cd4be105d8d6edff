package app.ui;

/**
 * A portal series: a VOD item whose episodes are listed in series.
 */
public class Movie2 extends Movie {
}
