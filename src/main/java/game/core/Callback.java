/*
 * Declares an empty interface with no methods.
 */
package game.core;

public interface Callback {
}
