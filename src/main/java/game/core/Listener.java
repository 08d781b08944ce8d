/*
 * Callback taking an integer action code and an optional data object.
 */
package game.core;

public interface Listener {
	void onAction(int action, Object data);
}
