package game.core;

public class SettingsForm6 {
}
