package game.core;

public class ScriptTask {
}
