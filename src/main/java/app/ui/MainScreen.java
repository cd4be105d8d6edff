package app.ui;

/**
 * Element of the main-screen lists of AppState and ChannelStore (nothing fills them).
 */
public class MainScreen {
}
