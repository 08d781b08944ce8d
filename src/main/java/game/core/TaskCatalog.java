package game.core;

public class TaskCatalog {
}
