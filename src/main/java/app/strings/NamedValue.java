/*
 * Groups a name string with a value string and an integer order.
 */
package app.strings;

public final class NamedValue {
    public String name;
    public String value;
    public int order;
}
