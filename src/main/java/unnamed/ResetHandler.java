/*
 * Empty class that only declares itself an Event, with no fields or behaviour.
 */
package unnamed;

public class ResetHandler implements Event {
}
