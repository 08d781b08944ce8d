/*
 * Declares an empty public class with no fields or methods.
 */
package game.core;

public class ShopTask {
}
