/*
 * A Callback that adds no members of its own.
 */
package game.core;

public class EmptyMarker implements Callback {}
