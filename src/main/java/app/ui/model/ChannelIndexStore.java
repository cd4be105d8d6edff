package app.ui.model;

/**
 * Element of a ChannelStore list (nothing fills it yet).
 */
public class ChannelIndexStore {
}
