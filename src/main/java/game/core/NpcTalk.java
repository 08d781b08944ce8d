package game.core;

public class NpcTalk {
}
