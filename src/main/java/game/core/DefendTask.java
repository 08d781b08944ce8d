/*
 * An empty public class with no fields, constructors or methods.
 */
package game.core;

public class DefendTask {
}
