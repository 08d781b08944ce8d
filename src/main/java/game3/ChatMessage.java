/*
 * Plain holder for one chat line: type, sender and text.
 */
package game3;

public final class ChatMessage {
	public int type;
	public String sender;
	public String text;
}
