package game.core;

public class LoginScreen {
}
