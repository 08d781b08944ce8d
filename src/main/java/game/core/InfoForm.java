package game.core;

public class InfoForm {
}
