/*
 * Declares a class with no fields or methods.
 */
package game.core;

public class LootTask {
}
