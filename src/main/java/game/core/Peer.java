package game.core;

public class Peer {
}
