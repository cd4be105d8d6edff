/*
 * Declares an empty interface that only tags implementing types.
 */
package app.ui;

public interface Marker {
}
