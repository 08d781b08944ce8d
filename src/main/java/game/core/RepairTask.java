/*
 * Declares an empty class with no fields, constructors or methods.
 */
package game.core;

public class RepairTask {
}
