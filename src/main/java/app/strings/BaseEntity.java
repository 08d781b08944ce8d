/*
 * Empty base class; its only content is the declaration that it implements Listener.
 */
package app.strings;

public class BaseEntity implements Listener {}
