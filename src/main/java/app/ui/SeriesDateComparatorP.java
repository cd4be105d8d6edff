package app.ui;

/**
 * The same order as SeriesDateComparatorM (newest first), under the name the category change uses.
 */
public class SeriesDateComparatorP extends SeriesDateComparatorM {

    public SeriesDateComparatorP(Object owner) {
        super(owner);
    }
}
