/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package game.core;

public class Handler {
}
