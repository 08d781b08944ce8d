package game.core;

public class LoginFlow {
}
