package app.ui.model;

/**
 * A series category of the player API.
 */
public class ItemCategory {
    public String id;
    public String name;
}
