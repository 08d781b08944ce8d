package game.core;

public class SignatureVerifier {
}
