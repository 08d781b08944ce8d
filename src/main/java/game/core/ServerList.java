package game.core;

public class ServerList {
}
