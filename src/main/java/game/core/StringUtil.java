package game.core;

public class StringUtil {
}
