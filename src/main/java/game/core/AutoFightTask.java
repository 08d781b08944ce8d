package game.core;

public class AutoFightTask {
}
