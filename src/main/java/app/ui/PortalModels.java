package app.ui;

/**
 * Small row models of the portal screens and of the category lists.
 */
public class PortalModels {

    /** A live, VOD or series category in the sort list; held while it is being moved. */
    public static class CategoryItem {
        public String name;
        public boolean held;

        public CategoryItem(String name, boolean held) {
            this.name = name;
            this.held = held;
        }
    }

    /** A row of the aspect-ratio chooser. */
    public static class AspectRatio {
        public int mode;
        public int selectedPosition;
    }

    /** An episode of a portal series season. */
    public static class Episode2 {
        public String id;
        public String name;
        public String label;

        public String getEpisodeId() {
            return id;
        }
    }

    /** A playable file of a portal series episode. */
    public static class SeriesFolder {
        public String type;
        public String id;
        public String url;
    }
}
