/*
 * Implements Listener without declaring any members of its own.
 */
package game3;

public class NullTask implements Listener {
}
