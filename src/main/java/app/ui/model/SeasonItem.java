package app.ui.model;

/**
 * A row of the season list: its number and how many episodes it has.
 */
public class SeasonItem {
    public int seasonNumber;
    public int count;

    public SeasonItem(int seasonNumber, int count) {
        this.seasonNumber = seasonNumber;
        this.count = count;
    }
}
