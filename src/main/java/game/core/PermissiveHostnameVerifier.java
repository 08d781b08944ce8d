package game.core;

public class PermissiveHostnameVerifier {
}
