/*
 * Keeps a shared array of named entries, which stays empty until something assigns it.
 */
package game.core;

/**
 * The task types the chat console selects by number; each entry carries the name it logs.
 */
public class TaskCatalog {
    public static TaskCatalog[] entries = new TaskCatalog[0];

    public String name;
}
