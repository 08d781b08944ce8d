/*
 * An event type with no members of its own, usable wherever a GameEvent is expected.
 */
package app.strings2;

public class ActivityHook implements GameEvent {}
