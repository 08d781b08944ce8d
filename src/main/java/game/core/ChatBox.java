/*
 * Gives the confirm dialogs two actions: selecting or creating the private chat tab for a player
 * name, and sending an answer code together with that name to the server.
 */
package game.core;

/**
 * The answers of the two server confirm dialogs (GameScreen 8881 and 8883).
 */
public class ChatBox {
    /** Opens the private chat with the player: its chat tab is selected, and made first when missing. */
    public static void openWith(String name) {
        Menu chats = Menu.getInstance();
        MenuItem tab = chats.findItem(name);
        // addItem runs only when findItem finds no tab of that name, so repeated calls reuse one
        // tab.
        if (tab == null) {
            tab = chats.addItem(name);
        }
        chats.selectItem(tab);
    }

    /** Sends the accepted answer code for the named player to the server. */
    public static void sendTo(String name, short value) {
        ServerPacketSender.getInstance().sendShortStringB(value, name);
    }
}
