/*
 * Builds outgoing messages for the server connection and queues them. Public senders create a
 * PacketStream headed by a command byte, or by -28, -29 or -30 followed by a sub-command byte that
 * the matching createMessage helper usually writes. They then write their fields in a fixed order
 * through dataOut() and hand the stream to ServerConnection.enqueue. Most senders catch any
 * exception while writing and return without queuing. Several read live client state such as
 * Display2.selectedIndex, Player.current() or GameCanvas data at call time, and some first put the
 * menu screen into its waiting state.
 */
package app.game;

import java.io.IOException;

public final class PacketSender {

	/**
	 * System property key read by sendNeg29SubNeg125; when the lookup returns null,
	 * defaultPropertyValue is written in its place.
	 */
	private static String propertyName;
	private static String prefixNeg29;
	/**
	 * Warning text shown by sendCommand14 when Merchant.state allows neither trading nor exchange.
	 */
	private static String notAllowedMessage;
	private static String prefixNeg28;
	/**
	 * Lazily created single instance handed out by getInstance.
	 */
	private static PacketSender instance;
	/**
	 * X of the last move sent by sendCommand1; it is set only after both coordinates have been
	 * written to the stream.
	 */
	private int lastX;
	/**
	 * Queue that every message here goes to. It is taken from ServerConnection.getInstance() when
	 * the sender is constructed, so the connection singleton must be obtainable by then.
	 */
	private ServerConnection connection = ServerConnection.getInstance();
	/**
	 * Y counterpart of lastX, updated in the same step.
	 */
	private int lastY;
	/**
	 * Text written in place of the system property named by propertyName when that property is not
	 * set.
	 */
	private static String defaultPropertyValue;
	private static String prefixNeg30;
	/**
	 * Record-store key whose stored string is loaded and sent by sendNeg29SubNeg127.
	 */
	private static String rmsKey;

	static {
		// Runs once when the class loads, so every decoded text field is set before getInstance or
		// any sender can run.
		initStrings();
	}

	/**
	 * Sends -28 with sub-command -112 and nothing else. Like most senders, the stream is built
	 * inside try, queued only after every field is written, and closed in finally. An exception
	 * while building skips the enqueue, and the message is dropped without notice.
	 */
	public final void sendNeg28SubNeg112() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -112);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Sends -28/-99 with two UTF strings in argument order. The fields carry no tags, so their
	 * order here is the whole layout, and swapping the arguments changes what is sent.
	 */
	public final void sendNeg28SubNeg99(String first, String second) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -99);
			msg.dataOut().writeUTF(first);
			msg.dataOut().writeUTF(second);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-115 followed by value as a full int.
	 */
	public final void sendNeg28SubNeg115(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -115);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 57 with an empty payload; the command byte alone identifies the request.
	 */
	public final void sendCommand57() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 57);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Creates the sender on the first call and returns that same object on every later call.
	 */
	public static PacketSender getInstance() {
		if (instance == null) {
			instance = new PacketSender();
		}
		return instance;
	}

	/**
	 * Command 17 with value written as one byte.
	 */
	public final void sendCommand17(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 17);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-102 followed by value as an int.
	 */
	public final void sendNeg28SubNeg102(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -102);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 104 with value as an int.
	 */
	public final void sendCommand104(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 104);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendCommand47(int first, int second, int third) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 47);
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-104 with value as an int. createMessageNeg30 has already written the sub-command, so
	 * value lands right after it.
	 */
	public final void sendNeg30SubNeg104(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -104);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 93: the text first, then value as one byte.
	 */
	public final void sendCommand93(String text, int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 93);
			msg.dataOut().writeUTF(text);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Sends -29/-125 describing the client: platform, quality, touch support, screen width and
	 * height, Options.enabled, the large-screen flag, a system property or its fallback, then
	 * fixed values around Strings.language. Each value is read at the moment of the call. Only
	 * IOException is caught here.
	 */
	public final void sendNeg29SubNeg125() {
		try {
			PacketStream msg = createMessageNeg29((byte) -125);
			msg.dataOut().writeByte(GameMidlet.clientPlatform);
			msg.dataOut().writeByte(Settings.quality);
			msg.dataOut().writeBoolean(GameCanvas.isTouch);
			msg.dataOut().writeInt(GameCanvas.screenWidth);
			msg.dataOut().writeInt(GameCanvas.screenHeight);
			msg.dataOut().writeBoolean(Options.enabled);
			msg.dataOut().writeBoolean(GameCanvas.isLargeScreen);
			// A null result is replaced by defaultPropertyValue, so this slot always receives a
			// string.
			String property = System.getProperty(propertyName);
			msg.dataOut().writeUTF(property != null ? property : defaultPropertyValue);
			// Fixed values written around the language byte. Field order is the whole layout, so
			// inserting a field here shifts everything after it.
			msg.dataOut().writeByte(0);
			msg.dataOut().writeInt(0);
			msg.dataOut().writeByte(Strings.language);
			msg.dataOut().writeInt(0);
			msg.dataOut().writeUTF("0");
			connection.enqueue(msg);
			msg.close();
			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Command 99 with value as an int.
	 */
	public final void sendCommand99(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 99);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-63 with value as an int.
	 */
	public final void sendNeg30SubNeg63(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -63);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 56 with no payload.
	 */
	public final void sendCommand56() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 56);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-108: shortValue as a short, then byteValue as one byte. This is the opposite order from
	 * sendNeg30SubNeg109.
	 */
	public final void sendNeg30SubNeg108(int shortValue, int byteValue) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -108);
			msg.dataOut().writeShort(shortValue);
			msg.dataOut().writeByte(byteValue);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -12 with value as one byte.
	 */
	public final void sendCommandNeg12(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -12);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-88 with first, second and third as single bytes, in argument order.
	 */
	public final void sendNeg28SubNeg88(int first, int second, int third) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -88);
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
			msg.dataOut().writeByte(third);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-79 with no payload after the sub-command.
	 */
	public final void sendNeg28SubNeg79() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -79);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg30SubNeg84() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -84);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-65 with a single UTF string.
	 */
	public final void sendNeg30SubNeg65(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -65);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 113 with value as a short.
	 */
	public final void sendCommand113(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 113);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg113() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -113);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -20 carrying one UTF string.
	 */
	public final void sendCommandNeg20(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -20);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 44 with value as an int.
	 */
	public final void sendCommand44(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 44);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-105 with value as an int.
	 */
	public final void sendNeg30SubNeg105(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -105);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 124. What follows the code byte depends on code. Code 0: mission weight, potion
	 * weight, then the weights of itemList's non-null entries. Code 1: potion weight and those
	 * item weights. Code 2 or 3: potion weight only. Any other code: the code byte alone. mission
	 * is read only for code 0 and itemList only for codes 0 and 1, so unused arguments may be null
	 * for the other codes.
	 */
	public final void UpdateTabByte(byte code, Mission mission, Mission potion, Mission[] itemList) {
		// Enters the menu screen's waiting state before the message is built.
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 124);
			msg.dataOut().writeByte(code);
			if (code == 0) {
				msg.dataOut().writeByte(mission.weight);
				msg.dataOut().writeByte(potion.weight);
				// Null slots are skipped without a placeholder. For {a, null, b} only a's and b's
				// weights are written, and no count comes before them.
				for (byte i = 0; i < itemList.length; i++) {
					if (itemList[i] != null) {
						msg.dataOut().writeByte(itemList[i].weight);
					}
				}
			} else if (code == 1) {
				msg.dataOut().writeByte(potion.weight);
				for (byte i = 0; i < itemList.length; i++) {
					if (itemList[i] != null) {
						msg.dataOut().writeByte(itemList[i].weight);
					}
				}
			} else if (code == 2 || code == 3) {
				msg.dataOut().writeByte(potion.weight);
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-70 with value as one byte.
	 */
	public final void sendNeg30SubNeg70(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -70);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 13: first and second as single bytes, then amount as a short when it exceeds one.
	 * For amount 5 the short follows; for 1, 0 or a negative amount nothing follows, so only the
	 * payload length tells the two cases apart.
	 */
	public final void sendCommand13(int first, int second, int amount) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 13);
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
			// the amount is only sent when it is above one
			if (amount > 1) {
				msg.dataOut().writeShort(amount);
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 118 with three UTF strings in parameter order. Unlike the (short, String) overload,
	 * it has no id field.
	 */
	public final void sendCommand118(String first, String second, String third) {
		try {
			PacketStream msg = new PacketStream((byte) 118);
			msg.dataOut().writeUTF(first);
			msg.dataOut().writeUTF(second);
			msg.dataOut().writeUTF(third);
			connection.enqueue(msg);
			msg.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * -28/-60 carrying Display2.selectedIndex as it reads when the method runs, so the caller must
	 * set the selection first.
	 */
	public final void sendNeg28SubNeg60() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -60);
			msg.dataOut().writeByte(Display2.selectedIndex);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg119() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -119);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg111() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -111);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -17 with no payload. There is no try here, so any exception from creating or queuing
	 * the stream reaches the caller.
	 */
	public final void sendCommandNeg17() {
		PacketStream msg = new PacketStream((byte) -17);
		connection.enqueue(msg);
		msg.close();
	}

	/**
	 * Command 15 with value as one byte.
	 */
	public final void sendCommand15(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 15);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 43 with value as an int.
	 */
	public final void sendCommand43(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 43);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendCommand36() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 36);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-76 carrying flag as a boolean.
	 */
	public final void sendNeg30SubNeg76(boolean flag) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -76);
			msg.dataOut().writeBoolean(flag);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Fills the static text fields through decode. The static initializer is its only caller.
	 */
	private static void initStrings() {
		prefixNeg29 = decode(new byte[] {});
		prefixNeg28 = decode(new byte[] {});
		prefixNeg30 = decode(new byte[] {});
		propertyName = decode(new byte[] {});
		defaultPropertyValue = decode(new byte[] { 58, 49, -113, 7, 5, 0, -110, -106 });
		rmsKey = decode(new byte[] {});
		notAllowedMessage = decode(new byte[] { -94, -38, 0, -101, -94, 26, -90, 15, 49, -118, 69, 72,
				-107, 39, -90, 111, -107, 63, -76, -4, 80, -104, -11, -50, 97, -69, 125, 71, -55, -15,
				-107, 47, 120, -109, 97, 98, -86, 55, -22, 10, 16, -77, 1, 105, 47, 21, 68, -18, 53,
				-97, -18, -15, 69 });
	}

	/**
	 * -30/-60 with value as an int.
	 */
	public final void sendNeg30SubNeg60(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -60);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 74 sending Player.current().mode as one byte. Player.current() is evaluated inside
	 * try, so a failure there drops the message.
	 */
	public final void sendCommand74() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 74);
			msg.dataOut().writeByte(Player.current().mode);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-61: Display2.selectedIndex as one byte, then text. It shares this leading
	 * selected-index field with -60 and -72.
	 */
	public final void sendNeg28SubNeg61(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -61);
			msg.dataOut().writeByte(Display2.selectedIndex);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg30SubNeg85() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -85);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-93 with value as one byte.
	 */
	public final void sendNeg30SubNeg93(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -93);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-83 with a single UTF string.
	 */
	public final void sendNeg30SubNeg83(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -83);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-108 with value as a short.
	 */
	public final void sendNeg28SubNeg108(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -108);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-86 with value as one byte.
	 */
	public final void sendNeg30SubNeg86(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -86);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 117: a fixed zero byte, then value as one byte.
	 */
	public final void sendCommand117(int value) {
		try {
			PacketStream msg = new PacketStream((byte) 117);
			msg.dataOut().writeByte(0);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * -28/-70 with a single UTF string.
	 */
	public final void sendNeg28SubNeg70(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -70);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Sends two messages. It queues the -29/-125 client description first, then -29/-127 with the
	 * three strings, two empty strings, the string stored under rmsKey, and
	 * GameMidlet.clientProvider as one byte.
	 */
	public final void sendNeg29SubNeg127(String first, String second, String third) {
		// The description is enqueued before the -127 message is even built, so it goes out even
		// if building -127 fails.
		getInstance().sendNeg29SubNeg125();
		try {
			PacketStream msg = createMessageNeg29((byte) -127);
			msg.dataOut().writeUTF(first);
			msg.dataOut().writeUTF(second);
			msg.dataOut().writeUTF(third);
			msg.dataOut().writeUTF("");
			msg.dataOut().writeUTF("");
			// Only IOException is caught around this block, so any other exception raised while
			// loading the stored string reaches the caller.
			msg.dataOut().writeUTF(RMS.loadString(rmsKey));
			msg.dataOut().writeByte(GameMidlet.clientProvider);
			connection.enqueue(msg);
			msg.close();
			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * Command 12 with first and second as single bytes.
	 */
	public final void sendCommand12(int first, int second) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 12);
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg62() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -62);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 126: the weights of itemList's non-null entries, one byte each, with no count in
	 * front.
	 */
	public final void sendCommand126(Mission[] itemList) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 126);
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null) {
					msg.dataOut().writeByte(itemList[i].weight);
				}
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 102: item's weight as one byte, then value as an int.
	 */
	public final void sendCommand102(Mission item, int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 102);
			msg.dataOut().writeByte(item.weight);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 22 carrying the single item's weight.
	 */
	public final void UpdateTab(Mission item) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 22);
			msg.dataOut().writeByte(item.weight);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-89 with value as an int.
	 */
	public final void sendNeg28SubNeg89(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -89);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 125 with subtype byte 1 and value as a short. sendCommand125Type2 uses subtype 2
	 * with the same layout.
	 */
	public final void sendCommand125Type1(short value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 125);
			msg.dataOut().writeByte(1);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-85: byteValue as one byte, then intValue as an int.
	 */
	public final void sendNeg28SubNeg85(int byteValue, int intValue) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -85);
			msg.dataOut().writeByte(byteValue);
			msg.dataOut().writeInt(intValue);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Builds the -28 header by hand instead of through createMessageNeg28, writing the -126
	 * sub-command itself. enqueue sits outside the try, so it runs whether or not the writes
	 * succeed.
	 */
	public final void sendNeg28SubNeg126(String text) {
		PacketStream msg = new PacketStream((byte) -28);
		try {
			msg.dataOut().writeByte(-126);
			msg.dataOut().writeUTF(text);
		} catch (Exception ex) {
		}
		connection.enqueue(msg);
	}

	/**
	 * -28/-101 with no payload.
	 */
	public final void sendNeg28SubNeg101() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -101);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-87 with a single UTF string.
	 */
	public final void sendNeg28SubNeg87(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -87);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg30SubNeg77() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -77);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 41 with value as a short.
	 */
	public final void sendCommand41(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 41);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg68() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -68);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 65 with value as an int.
	 */
	public final void sendCommand65(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 65);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 25: the player count as one byte, then each player's uId as an int. Each element is
	 * cast to Player, so a non-Player element throws and nothing is queued. For example, three
	 * players give a count byte of 3 followed by three ints.
	 */
	public final void sendCommand25(SyncVector players) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 25);
			msg.dataOut().writeByte(players.size());
			for (int i = 0; i < players.size(); i++) {
				Player player = (Player) players.elementAt(i);
				msg.dataOut().writeInt(player.uId);
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-103 with value as an int.
	 */
	public final void sendNeg28SubNeg103(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -103);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 21: isBody as a boolean, the mission's weight, then the weights of the non-null
	 * itemList entries.
	 */
	public final void UpdateTab(Mission mission, Mission[] itemList, boolean isBody) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 21);
			msg.dataOut().writeBoolean(isBody);
			msg.dataOut().writeByte(mission.weight);
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null) {
					msg.dataOut().writeByte(itemList[i].weight);
				}
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 80 with value as an int.
	 */
	public final void sendCommand80(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 80);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -21, the same byte sendCommandNeg21 uses. Here the text is first and second joined
	 * by one space, and a type byte follows. For example, "a" and "b" are sent as "a b". The join
	 * happens before try, so a null argument becomes the text "null" through string concatenation.
	 */
	public final void UpdateMagic(String first, String second, byte type) {
		PacketStream msg = null;
		String text = first + " " + second;
		try {
			msg = new PacketStream((byte) -21);
			msg.dataOut().writeUTF(text);
			msg.dataOut().writeByte(type);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -29/-122 with one UTF string; only IOException is caught.
	 */
	public final void sendNeg29SubNeg122(String text) {
		try {
			PacketStream msg = createMessageNeg29((byte) -122);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
			msg.close();
			return;
		} catch (IOException ex) {
			return;
		}
	}

	/**
	 * -30/-109: byteValue as one byte, then shortValue as a short.
	 */
	public final void sendNeg30SubNeg109(int byteValue, int shortValue) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -109);
			msg.dataOut().writeByte(byteValue);
			msg.dataOut().writeShort(shortValue);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg30SubNeg107() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -107);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 29: type and the three values, one byte each, in parameter order.
	 */
	public final void sendCommand29(byte type, int first, int second, int third) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 29);
			msg.dataOut().writeByte(type);
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
			msg.dataOut().writeByte(third);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -23 with a single UTF string.
	 */
	public final void sendCommandNeg23(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -23);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 105 with value as an int.
	 */
	public final void sendCommand105(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 105);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg120() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -120);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 79 with a single UTF string.
	 */
	public final void sendCommand79(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 79);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 112: item's weight, then the weight of each non-null entry whose template id is 454.
	 * Entries with other ids are skipped, and coin counts the weights that were written.
	 */
	public final void sendCommand112(Mission item, Mission[] itemList) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 112);
			msg.dataOut().writeByte(item.weight);
			int coin = 0;
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null && itemList[i].template.id == 454) {
					msg.dataOut().writeByte(itemList[i].weight);
					coin++;
				}
			}
			// at least 20 matching items are needed before the request is sent
			if (coin >= 20) {
				connection.enqueue(msg);
			} else {
				// Below the threshold the stream is not queued and the warning is shown instead;
				// finally still closes it. For example, 19 matches show
				// Strings.notEnoughItemsMessage, while 20 matches send item's weight plus 20
				// bytes.
				GameCanvas.showWarningDialog(Strings.notEnoughItemsMessage);
			}
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 83 with no payload.
	 */
	public final void sendCommand83() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 83);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg30SubNeg88() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -88);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-104 with first and second as ints.
	 */
	public final void sendNeg28SubNeg104(int first, int second) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -104);
			msg.dataOut().writeInt(first);
			msg.dataOut().writeInt(second);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-87 with value as one byte.
	 */
	public final void sendNeg30SubNeg87(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -87);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -10 with no payload.
	 */
	public final void sendCommandNeg10() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -10);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 106 with value as an int.
	 */
	public final void sendCommand106(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 106);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -14 with value as a short.
	 */
	public final void sendCommandNeg14(int value) {
		PacketStream msg = null;
		for (int i = 0; i < Display2.list.size(); i++) {
			Display2.list.elementAt(i);
		}
		try {
			msg = new PacketStream((byte) -14);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 46 with no payload.
	 */
	public final void sendCommand46() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 46);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 1 with x and y as shorts. When Player.isMovementLocked() is true, the method returns
	 * at once: nothing is sent and lastX and lastY keep their old values.
	 */
	public final void sendCommand1(int x, int y) {
		if (Player.isMovementLocked()) {
			return;
		}
		try {
			PacketStream msg = new PacketStream((byte) 1);
			msg.dataOut().writeShort(x);
			msg.dataOut().writeShort(y);
			// The stored position changes only after both shorts are written, so a failed write
			// leaves the previous coordinates in place.
			this.lastX = x;
			this.lastY = y;
			connection.enqueue(msg);
			msg.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Sends two lists in one of several shapes chosen by which lists are non-empty; param 0 sends
	 * nothing. Both non-empty: command 4 for param 1 or 73 for param 2, a count byte for itemLhs,
	 * each ActiveEffect's actId as a byte, then each itemRhs uId as an int, or -1 for a null
	 * entry, with no count for itemRhs. Only itemLhs: command 60 with the actIds and no count.
	 * Only itemRhs: command 61 with the uIds.
	 */
	public final void SendItemLists(SyncVector itemLhs, SyncVector itemRhs, int param) {
		PacketStream msg = null;
		if (param != 0) {
			try {
				// For example, two effects and one player with param 1 give command 4, count 2,
				// two actId bytes and one uId int.
				if (itemLhs.size() > 0 && itemRhs.size() > 0) {
					if (param == 1) {
						msg = new PacketStream((byte) 4);
					} else if (param == 2) {
						msg = new PacketStream((byte) 73);
					}
					msg.dataOut().writeByte(itemLhs.size());
					for (int i = 0; i < itemLhs.size(); i++) {
						ActiveEffect item = (ActiveEffect) itemLhs.elementAt(i);
						msg.dataOut().writeByte(item.actId);
					}
					for (int i = 0; i < itemRhs.size(); i++) {
						Player item2;
						if ((item2 = (Player) itemRhs.elementAt(i)) != null) {
							msg.dataOut().writeInt(item2.uId);
						} else {
							msg.dataOut().writeInt(-1);
						}
					}
				} else if (itemLhs.size() > 0) {
					msg = new PacketStream((byte) 60);
					for (int i = 0; i < itemLhs.size(); i++) {
						ActiveEffect item = (ActiveEffect) itemLhs.elementAt(i);
						msg.dataOut().writeByte(item.actId);
					}
				} else if (itemRhs.size() > 0) {
					msg = new PacketStream((byte) 61);
					for (int i = 0; i < itemRhs.size(); i++) {
						Player item2 = (Player) itemRhs.elementAt(i);
						msg.dataOut().writeInt(item2.uId);
					}
				}
				// msg is still null when both lists are empty, so this check turns that case into
				// a quiet no-op.
				if (msg != null) {
					connection.enqueue(msg);
				}
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * Command 123 with seven UTF strings in parameter order.
	 */
	public final void sendCommand123(String first, String second, String third, String fourth, String fifth,
			String sixth, String seventh) {
		try {
			PacketStream msg = new PacketStream((byte) 123);
			msg.dataOut().writeUTF(first);
			msg.dataOut().writeUTF(second);
			msg.dataOut().writeUTF(third);
			msg.dataOut().writeUTF(fourth);
			msg.dataOut().writeUTF(fifth);
			msg.dataOut().writeUTF(sixth);
			msg.dataOut().writeUTF(seventh);
			connection.enqueue(msg);
			msg.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Command 40 with value as a short.
	 */
	public final void sendCommand40(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 40);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg92() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -92);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 24 with a single UTF string.
	 */
	public final void sendCommand24(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 24);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-61 with value as an int.
	 */
	public final void sendNeg30SubNeg61(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -61);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 121: the type byte, then text.
	 */
	public final void sendCommand121(byte type, String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 121);
			msg.dataOut().writeByte(type);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 14: index as one byte, then amount as an int. It is sent only when Merchant.state
	 * allows trading or exchange.
	 */
	public final void sendCommand14(int index, int amount) {
		// When both checks fail, the warning is shown and the method returns before the waiting
		// state is entered, so nothing is queued.
		if (!Merchant.canTrade(Merchant.state) && !Merchant.canExchange(Merchant.state)) {
			GameCanvas.showWarningDialog(notAllowedMessage);
			return;
		}
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 14);
			msg.dataOut().writeByte(index);
			// An amount of one or less is sent as 1: for example, 0 or -3 becomes 1 and 7 stays 7.
			// Unlike sendCommand13, this amount field is always present.
			if (amount > 1) {
				msg.dataOut().writeInt(amount);
			} else {
				msg.dataOut().writeInt(1);
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-67: text, the length of data as an int, the raw bytes of data, then type as one byte
	 * through write. The length prefix marks where the raw bytes end and the type byte begins.
	 * data.length is read inside try, so a null array drops the message.
	 */
	public final void sendNeg30SubNeg67(String text, byte[] data, byte type) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -67);
			msg.dataOut().writeUTF(text);
			msg.dataOut().writeInt(data.length);
			msg.dataOut().write(data);
			msg.dataOut().write(type);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -19 with a single UTF string.
	 */
	public final void sendCommandNeg19(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -19);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-90 with value as an int.
	 */
	public final void sendNeg28SubNeg90(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -90);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-109 with value as one byte.
	 */
	public final void sendNeg28SubNeg109(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -109);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-95 with a single UTF string.
	 */
	public final void sendNeg28SubNeg95(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -95);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-105 with value as an int.
	 */
	public final void sendNeg28SubNeg105(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -105);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 92: id as a short, then text, then type. The two-argument overload sends the same
	 * fields without the type byte.
	 */
	public final void sendCommand92(short id, String text, byte type) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 92);
			msg.dataOut().writeShort(id);
			msg.dataOut().writeUTF(text);
			msg.dataOut().writeByte(type);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 107 with value as one byte.
	 */
	public final void sendCommand107(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 107);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 45: value as an int, the number of non-null itemList entries as one byte, then their
	 * weights. The first pass only counts, so the count byte can come before the weights. Both
	 * passes must skip exactly the same entries, or the count will not match what follows.
	 */
	public final void sendCommand45(int value, Mission[] itemList) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 45);
			msg.dataOut().writeInt(value);
			int count = 0;
			// For example, {a, null, b} gives a count of 2, then a's and b's weights.
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null) {
					count++;
				}
			}
			msg.dataOut().writeByte(count);
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null) {
					msg.dataOut().writeByte(itemList[i].weight);
				}
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 118 again, here with text first and id as a short after it, the reverse of the
	 * parameter list.
	 */
	public final void sendCommand118(short id, String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 118);
			msg.dataOut().writeUTF(text);
			msg.dataOut().writeShort(id);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 59 with a single UTF string.
	 */
	public final void sendCommand59(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 59);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-78 with a single UTF string.
	 */
	public final void sendNeg28SubNeg78(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -78);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 108 with value as one byte.
	 */
	public final void sendCommand108(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 108);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 94: intValue as an int, then byteValue as one byte.
	 */
	public final void sendCommand94(int intValue, int byteValue) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 94);
			msg.dataOut().writeInt(intValue);
			msg.dataOut().writeByte(byteValue);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendCommand119(short value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 119);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 68 with value as an int.
	 */
	public final void sendCommand68(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 68);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 34 with value as a short.
	 */
	public final void sendCommand34(short value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 34);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 110: the weight of at most one entry with template id 10 or 11, then the weight of
	 * each entry with id 455 or 456.
	 */
	public final void sendCommand110(Mission[] itemList) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 110);
			// only the first item with id 10 or 11 is sent
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null && (itemList[i].template.id == 10 || itemList[i].template.id == 11)) {
					msg.dataOut().writeByte(itemList[i].weight);
					break;
				}
			}
			// This pass has no break, so every matching 455 or 456 entry is written. For example,
			// ids {11, 455, 10, 456} send the weights for 11, 455 and 456, and the later 10 is
			// ignored.
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null && (itemList[i].template.id == 455 || itemList[i].template.id == 456)) {
					msg.dataOut().writeByte(itemList[i].weight);
				}
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -9 with no payload.
	 */
	public final void sendCommandNeg9() {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -9);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Like sendNeg28SubNeg126, this writes the -125 sub-command itself, then text and two single
	 * bytes. It also calls enqueue outside the try.
	 */
	public final void sendNeg28SubNeg125(String text, int first, int second) {
		PacketStream msg = new PacketStream((byte) -28);
		try {
			msg.dataOut().writeByte(-125);
			msg.dataOut().writeUTF(text);
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
		} catch (Exception ex) {
		}
		connection.enqueue(msg);
	}

	/**
	 * Command 16 with value as one byte.
	 */
	public final void sendCommand16(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 16);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -21 with text only; UpdateMagic uses the same command with an extra type byte.
	 */
	public final void sendCommandNeg21(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -21);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	// Decodes an obfuscated string; the last two bytes hold a checksum of the result
	private static String decode(byte[] bytes_1) {
		// The final two input bytes are the checksum, so length is the payload size, and the
		// result has that many bytes.
		int length = bytes_1.length - 2;
		byte[] bytes_2 = new byte[length];
		// A 16-entry key. Each index into it is masked with 15, so it stays in bounds for any
		// input length.
		byte[] bytes_3 = new byte[] { (byte) 41, (byte) 125, (byte) -122,
				(byte) 79, (byte) -19, (byte) -49, (byte) 102, (byte) -103,
				(byte) -74, (byte) -66, (byte) -38, (byte) -50, (byte) 28,
				(byte) 37, (byte) 25, (byte) 0 };

		// Each output byte is the input byte XORed with the low 8 bits of i*13 and with
		// key[(i*7+3)&15], minus key[i&15], kept to 8 bits. For i = 2, the XOR uses key index 1
		// (17 & 15) and the subtraction uses index 2.
		for (int i = 0; i < length; ++i) {
			bytes_2[i] = (byte) (((bytes_1[i] & 255)
					^ ((i * 13) & 255)
					^ (bytes_3[(i * 7 + 3) & 15] & 255))
					- (bytes_3[i & 15] & 255) & 255);
		}

		// A rolling checksum over the decoded bytes: multiply by 31, add the unsigned byte, and
		// keep the low 16 bits, since & binds after +. For example, decoded bytes 1 and 2 give 1,
		// then 31 + 2 = 33.
		int crc = 0;
		for (int i = 0; i < length; ++i) {
			crc = crc * 31 + (bytes_2[i] & 255) & '\uffff';
		}

		// Compares against the last two input bytes read as a big-endian 16-bit number, so 33
		// would need 0 then 33. A mismatch returns an empty string instead of throwing.
		if (crc != ((bytes_1[length] & 255) << 8 | (bytes_1[length + 1] & 255))) {
			return "";
		}
		try {
			// The decoded bytes are read as UTF-8; a failure here also yields an empty string.
			return new String(bytes_2, 0, length, "UTF-8");
		} catch (Exception localException) {
			return "";
		}
	}

	/**
	 * Command 81 with value as an int.
	 */
	public final void sendCommand81(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 81);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-94: text, then value as one byte.
	 */
	public final void sendNeg28SubNeg94(String text, int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -94);
			msg.dataOut().writeUTF(text);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-72 carrying the current Display2.selectedIndex as one byte.
	 */
	public final void sendNeg28SubNeg72() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -72);
			msg.dataOut().writeByte(Display2.selectedIndex);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 42 with first and second as single bytes.
	 */
	public final void sendCommand42(int first, int second) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 42);
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg30SubNeg106() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -106);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 125 with subtype 2 and value as a short, the same layout as sendCommand125Type1.
	 */
	public final void sendCommand125Type2(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 125);
			msg.dataOut().writeByte(2);
			msg.dataOut().writeShort(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28 with sub-command 122, a positive value unlike the other -28 sub-commands, then type and
	 * value as single bytes. sendNeg28Sub122Type4 fixes the type at 4.
	 */
	public final void sendNeg28Sub122(byte type, short value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) 122);
			msg.dataOut().writeByte(type);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg114() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -114);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 66 with value as an int.
	 */
	public final void sendCommand66(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 66);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg69() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -69);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -30/-79 with value as an int.
	 */
	public final void sendNeg30SubNeg79(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -79);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-97: value as an int first, then text, the reverse of the parameter order.
	 */
	public final void sendNeg28SubNeg97(String text, int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -97);
			msg.dataOut().writeInt(value);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg82() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -82);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	// Creates a -28 message carrying the given sub-command
	private static PacketStream createMessageNeg28(byte msgId) {
		// -28 senders built through this helper rely on it to place the sub-command byte right
		// after the -28 command, before any field of their own.
		PacketStream msg = new PacketStream((byte) -28);
		prefixNeg28.concat(String.valueOf(msgId));
		try {
			// An IOException here is swallowed, and the stream is returned either way.
			msg.dataOut().writeByte(msgId);
		} catch (IOException e) {
		}
		return msg;
	}

	/**
	 * Command 20: the weights of the non-null itemList entries, one byte each, with no count.
	 */
	public final void sendCommand20(Mission[] itemList) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 20);
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null) {
					msg.dataOut().writeByte(itemList[i].weight);
				}
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 23 with a single UTF string.
	 */
	public final void sendCommand23(String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 23);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 28 with first and second as single bytes. The stream is created before try, so a
	 * failure in that step reaches the caller.
	 */
	public final void sendCommand28(int first, int second) {
		PacketStream msg = new PacketStream((byte) 28);
		try {
			msg.dataOut().writeByte(first);
			msg.dataOut().writeByte(second);
			connection.enqueue(msg);
			msg.close();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * -30/-62 with value as an int.
	 */
	public final void sendNeg30SubNeg62(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -62);
			msg.dataOut().writeInt(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-91 with no payload.
	 */
	public final void sendNeg28SubNeg91() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -91);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	public final void sendNeg28SubNeg121() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -121);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 111: item's weight, then the weight of each entry whose template id is 455, 456 or
	 * 457; other entries are skipped. For example, ids {455, 9, 457} send two weights after
	 * item's.
	 */
	public final void UpdateTab(Mission item, Mission[] itemList) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 111);
			msg.dataOut().writeByte(item.weight);
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null && (itemList[i].template.id == 455 || itemList[i].template.id == 456
						|| itemList[i].template.id == 457)) {
					msg.dataOut().writeByte(itemList[i].weight);
				}
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command -22 with two UTF strings in parameter order.
	 */
	public final void sendCommandNeg22(String str, String str_1) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) -22);
			msg.dataOut().writeUTF(str);
			msg.dataOut().writeUTF(str_1);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 19 with the non-null itemList weights, the same layout as sendCommand20 and
	 * sendCommand126 under a different command byte.
	 */
	public final void UpdateTab3(Mission[] itemList) {
		GameCanvas.menuScreen.startWaiting();
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 19);
			for (int i = 0; i < itemList.length; i++) {
				if (itemList[i] != null) {
					msg.dataOut().writeByte(itemList[i].weight);
				}
			}
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/122 with the type byte fixed at 4, followed by value as one byte.
	 */
	public final void sendNeg28Sub122Type4(byte value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) 122);
			msg.dataOut().writeByte(4);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 100 with value as one byte.
	 */
	public final void sendCommand100(int value) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 100);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 92 without the trailing type byte that the three-argument overload adds.
	 */
	public final void sendCommand92(short id, String text) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 92);
			msg.dataOut().writeShort(id);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	// Creates a -29 message carrying the given sub-command
	private static PacketStream createMessageNeg29(byte msgId) {
		// Same job as createMessageNeg28 for the -29 command: it writes the sub-command before the
		// caller's fields and swallows an IOException.
		PacketStream msg = new PacketStream((byte) -29);
		prefixNeg29.concat(String.valueOf(msgId));
		try {
			msg.dataOut().writeByte(msgId);
		} catch (IOException e) {
		}
		return msg;
	}

	public final void sendNeg28SubNeg93(String text) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -93);
			msg.dataOut().writeUTF(text);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * -28/-122 with no payload.
	 */
	public final void sendNeg28SubNeg122() {
		PacketStream msg = null;
		try {
			msg = createMessageNeg28((byte) -122);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	// Creates a -30 message carrying the given sub-command
	private static PacketStream createMessageNeg30(byte msgId) {
		// The -30 counterpart: the sub-command byte is written first, so callers append their
		// fields after it.
		PacketStream msg = new PacketStream((byte) -30);
		prefixNeg30.concat(String.valueOf(msgId));
		try {
			msg.dataOut().writeByte(msgId);
		} catch (IOException e) {
		}
		return msg;
	}

	/**
	 * -30/-103 with value as one byte.
	 */
	public final void sendNeg30SubNeg103(int value) {
		PacketStream msg = null;
		try {
			msg = createMessageNeg30((byte) -103);
			msg.dataOut().writeByte(value);
			connection.enqueue(msg);
		} catch (Exception ex) {
			return;
		} finally {
			msg.close();
		}
	}

	/**
	 * Command 11 with index as one byte, followed by a local step: if the current player's item at
	 * index has template type 24, Display2 is reset and InfoBar is cleared.
	 */
	public final void sendCommand11(int index) {
		PacketStream msg = null;
		try {
			msg = new PacketStream((byte) 11);
			msg.dataOut().writeByte(index);
			connection.enqueue(msg);
		} catch (Exception ex) {
		} finally {
			msg.close();
		}
		// This check runs after the send attempt because the empty catch does not return, so the
		// local reset happens even when queuing failed.
		if (Player.current().items[index] != null && Player.current().items[index].template.type == 24) {
			Display2.getInstance().reset();
			InfoBar.setText("");
		}
	}
}
