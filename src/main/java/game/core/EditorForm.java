package game.core;

public class EditorForm {
}
