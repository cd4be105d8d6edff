package app.ui.model;

/**
 * A VOD category of the player API.
 */
public class CategoryInfo {
    public String categoryId;
    public String name;
}
