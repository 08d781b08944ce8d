/*
 * An empty public class: it has no fields, no methods and does nothing.
 */
package game.core;

public class HealTask {
}
