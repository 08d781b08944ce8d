package game.core;

public class BattleController {
}
