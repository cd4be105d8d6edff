package app.ui.model;

/**
 * Element of a ChannelStore list, known by its name.
 */
public class ChannelCategory {
    public String name;
}
