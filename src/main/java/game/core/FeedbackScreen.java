package game.core;

public class FeedbackScreen {
}
