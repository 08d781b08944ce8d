package game.core;

public class TargetList {
}
