/*
 * Serializes client actions into numbered packets and hands each to the shared SocketLink queue,
 * through one lazily created PacketSender. Most methods follow the same steps: create a Packet for
 * an opcode, write a fixed sequence of bytes, shorts, ints, booleans or UTF strings, enqueue it,
 * then close it. Many actions are not top-level opcodes. They go inside one of three container
 * opcodes (-28, -29, -30) whose first payload byte is a sub-command, built by the buildPacket
 * helpers. The text used for login fields and popups is produced once, at class load, by
 * decodeText. A few senders also read or change UI and game state (waiting dialog, popups, view
 * refresh) around the send.
 */
package game3;

import java.io.IOException;

public final class PacketSender {
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static PacketSender instance;
	/**
	 * Captured once, when the single instance is constructed, and used by every send method as the
	 * outgoing queue.
	 */
	private SocketLink sender = SocketLink.getInstance();
	
	/**
	 * Lazily creates the instance on first use and returns that same instance afterwards.
	 */
	public static PacketSender getInstance() {
		if (instance == null) {
			instance = new PacketSender();
		}
		return instance;
	}
	
	/**
	 * Set once by initStrings and used only as the receiver of the concat call in the matching
	 * builder (A in buildPacketB, B in buildPacket, C in buildPacketC).
	 */
	private static String sendPrefixA;
	private static String sendPrefixB;
	private static String sendPrefixC;
	/**
	 * Property name queried in sendLoginInfo; when System.getProperty returns null,
	 * defaultPropertyValue is written in its place.
	 */
	private static String systemPropertyKey;
	private static String defaultPropertyValue;
	/**
	 * Record-store key passed to RMS.readString in sendLoginRequest.
	 */
	private static String rmsStoreKey;
	/**
	 * Popup text shown by sendIntPairD when the action gate fails.
	 */
	private static String unsupportedActionMessage;
	
	static {
		// Runs at class load, so every string field is assigned before any send method can read
		// it.
		initStrings();
	}
	
	/**
	 * Fills each static string field from its byte array through decodeText. Fields whose decoded
	 * checksum does not match end up as empty strings, not null.
	 */
	private static void initStrings() {
		sendPrefixA = decodeText(new byte[] {});
		sendPrefixB = decodeText(new byte[] {});
		sendPrefixC = decodeText(new byte[] {});
		systemPropertyKey = decodeText(new byte[] {});
		defaultPropertyValue = decodeText(new byte[] { 58, 49, -113, 7, 5, 0, -110, -106 });
		rmsStoreKey = decodeText(new byte[] {});
		unsupportedActionMessage = decodeText(new byte[] { -94, -38, 0, -101, -94, 26, -90, 15, 49, -118, 69, 72, -107, 39, -90, 111, -107, 63, -76, -4, 80, -104, -11, -50, 97, -69, 125, 71, -55, -15, -107, 47, 120, -109, 97, 98, -86, 55, -22, 10, 16, -77, 1, 105, 47, 21, 68, -18, 53, -97, -18, -15, 69 });
	}
	
	// Wraps a sub-command byte in a -28 container packet; the concat result is discarded.
	private static Packet buildPacket(byte type) {
		// Container layout: opcode -28, then the sub-command byte, then whatever the caller
		// writes. Sub-command values repeat across containers, for example -104 here in
		// sendIntPairC and under -30 in sendIntValueD, so the container opcode is part of the
		// message identity.
		Packet packet = new Packet((byte) -28);
		sendPrefixB.concat(String.valueOf(type));
		try {
			// The sub-command must be the first payload byte because callers append their fields
			// after it. An IOException here is swallowed and the packet is returned anyway.
			packet.getOutput().writeByte(type);
		} catch (IOException e) {}
		return packet;
	}

	// Wraps a sub-command byte in a -29 container packet; the concat result is discarded.
	private static Packet buildPacketB(byte type) {
		// Same layout under opcode -29; in this file it is used only by the login-related senders
		// sendLoginInfo, sendLoginRequest and sendStringValueF.
		Packet packet2 = new Packet((byte) -29);
		sendPrefixA.concat(String.valueOf(type));
		try {
			packet2.getOutput().writeByte(type);
		} catch (IOException e) {}
		return packet2;
	}

	// Wraps a sub-command byte in a -30 container packet; the concat result is discarded.
	private static Packet buildPacketC(byte type) {
		// Same layout under opcode -30.
		Packet packet3 = new Packet((byte) -30);
		sendPrefixC.concat(String.valueOf(type));
		try {
			packet3.getOutput().writeByte(type);
		} catch (IOException e) {}
		return packet3;
	}
	
	/**
	 * Hold the last pair handed to sendShortPair. They are updated only after both shorts are
	 * written, so a write failure leaves the previous values in place.
	 */
	private int lastX;
	private int lastY;
	
	public final void sendShortPair(int x, int y) {
		// Nothing is built or recorded while the player reports busy.
		if (Player.isBusy()) return;
		try {
			// Opcode 1 carries x then y as two 16-bit values. In this method close runs only on
			// the success path, since there is no finally block.
			Packet packet = new Packet((byte) 1);
			packet.getOutput().writeShort(x);
			packet.getOutput().writeShort(y);
			lastX = x;
			lastY = y;
			sender.enqueue(packet);
			packet.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends opcode 14 with a byte and an int count, but only when the action flag is unlocked or
	 * accessible. Otherwise it shows unsupportedActionMessage and returns before the waiting
	 * dialog appears.
	 */
	public final void sendIntPairD(int a, int b) {
		if (!GameConstants.isUnlocked(GameConstants.ACTION_FLAG) && !GameConstants.hasAccess(GameConstants.ACTION_FLAG)) {
			MainCanvas.showPopup(unsupportedActionMessage);
			return;
		}
		// The waiting dialog is shown before the packet is built, so it appears even if writing
		// later fails.
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 14);
			packet.getOutput().writeByte(a);
			// Forces the count to at least 1: b = 5 writes 5, while b = 1, 0 or -3 all write 1.
			if (b > 1) {
				packet.getOutput().writeInt(b);
			} else {
				packet.getOutput().writeInt(1);
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 16 with one byte. Like most senders here, it closes the packet in finally, so close
	 * runs after enqueue whether or not an exception was swallowed.
	 */
	public final void sendByteValueK(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 16);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 47; the payload is the two bytes a and b.
	 */
	public final void sendThreeBytes(int a, int b, int c) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 47);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 29 with four single bytes in parameter order; int arguments are passed to writeByte
	 * as they are.
	 */
	public final void sendFourBytes(byte a, int b, int c, int d) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 29);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			packet.getOutput().writeByte(c);
			packet.getOutput().writeByte(d);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 102: the card's cost field as a byte, followed by the amount as an int.
	 */
	public final void sendItemIntPair(Card card, int amount) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 102);
			packet.getOutput().writeByte(card.cost);
			packet.getOutput().writeInt(amount);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -70 inside the -30 container, with one byte. The same sub value under -28 is
	 * used by sendStringValueD with a string payload.
	 */
	public final void sendByteValueC(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -70);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 65 followed by one int; sendIntValueN, sendIntValueC, sendIntValueG, sendIntValueI
	 * and the other plain-int senders below differ only in opcode.
	 */
	public final void sendIntValueL(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 65);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueN(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 80);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 125 with a leading mode byte of 1, then the short. sendShortValueG uses the same
	 * opcode with mode 2.
	 */
	public final void sendShortItem(short i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 125);
			packet.getOutput().writeByte((byte) 1);
			packet.getOutput().writeShort(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendByteValue(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 17);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 113 followed by one 16-bit value taken from the int argument.
	 */
	public final void sendShortValue(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 113);
			packet.getOutput().writeShort(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValue(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 99);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 93: the string first, then the byte.
	 */
	public final void sendStringValue(String s, int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 93);
			packet.getOutput().writeUTF(s);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendByteValueB(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) -12);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 117 always starts with a zero byte before the caller's byte. This method closes the
	 * packet only when no exception occurs.
	 */
	public final void sendZeroAndByte(int i) {
		try {
			Packet packet;
			(packet = new Packet((byte) 117)).getOutput().writeByte(0);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Sub-command -88 in the -28 container with three bytes. The same sub value under -30 is the
	 * empty sendEmptyAction18.
	 */
	public final void sendThreeBytesB(int a, int b, int c) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -88);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			packet.getOutput().writeByte(c);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 118 writes the string before the short, the reverse of the parameter order.
	 * sendThreeStrings reuses opcode 118 with three strings.
	 */
	public final void sendShortAndString(short s, String str) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 118);
			packet.getOutput().writeUTF(str);
			packet.getOutput().writeShort(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 12 with two bytes a then b.
	 */
	public final void sendTwoBytes(int a, int b) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 12);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -108 under -30: a short followed by a byte. sendShortValueB uses -108 under -28
	 * with a short only.
	 */
	public final void sendShortAndByte(int a, int b) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -108);
			packet.getOutput().writeShort(a);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -94 under -28: the string, then one byte.
	 */
	public final void sendStringAndByte(String str, int b) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -94);
			packet.getOutput().writeUTF(str);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 45 prefixes the entries with a count, so the array is scanned twice. The first pass
	 * counts non-null cards, and the second writes their cost bytes in array order.
	 */
	public final void sendIntAndItems(int n, Card[] cards) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 45);
			packet.getOutput().writeInt(n);
			int count = 0;
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != null) {
					count++;
				}
			}
			// The count is narrowed to a byte, so 200 non-null cards would be written as -56.
			packet.getOutput().writeByte((byte) count);
			for (int j = 0; j < cards.length; j++) {
				if (cards[j] != null) {
					packet.getOutput().writeByte(cards[j].cost);
				}
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 28 with two bytes. The packet is created outside the try and closed only on success.
	 */
	public final void sendIntPairE(int a, int b) {
		Packet packet = new Packet((byte) 28);
		try {
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
			packet.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Sub-command -85 under -28: a byte, then an int.
	 */
	public final void sendIntPairB(int a, int b) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -85);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeInt(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -104 under -28 with two ints a then b.
	 */
	public final void sendIntPairC(int a, int b) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -104);
			packet.getOutput().writeInt(a);
			packet.getOutput().writeInt(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 42 with two bytes a then b.
	 */
	public final void sendIntByteActionB(int a, int b) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 42);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 92: the short comes before the string. sendShortStringByte uses the same opcode and
	 * adds a trailing byte.
	 */
	public final void sendShortAndStringB(short s, String str) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 92);
			packet.getOutput().writeShort(s);
			packet.getOutput().writeUTF(str);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 111: the main card's cost, then the cost of each listed card whose cardId is 455, 456
	 * or 457. No count precedes the entries, so the number of trailing bytes is the only length
	 * information. Entries that are null or have any other id are left out.
	 */
	public final void sendItemWithList(Card card, Card[] items) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 111);
			packet.getOutput().writeByte(card.cost);
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (items[i].def.cardId == 455 || items[i].def.cardId == 456 || items[i].def.cardId == 457) {
						packet.getOutput().writeByte(items[i].cost);
					}
				}
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -102 under -28 with one int.
	 */
	public final void sendIntValueB(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -102);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueC(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 104);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -104 under -30 with one int. This is a different message from sendIntPairC,
	 * which uses -104 under -28.
	 */
	public final void sendIntValueD(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -104);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -63 under -30 with one int.
	 */
	public final void sendIntValueF(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -63);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueG(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 44);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -105 under -30 with one int. sendIntValueS uses -105 under -28.
	 */
	public final void sendIntValueH(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -105);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueI(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 43);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -60 under -30 with one int. sendFaceAction uses -60 under -28 with a byte.
	 */
	public final void sendIntValueJ(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -60);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -89 under -28 with one int.
	 */
	public final void sendIntValueK(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -89);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -103 under -28 with one int. sendByteValueM uses -103 under -30 with a byte.
	 */
	public final void sendIntValueM(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -103);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueO(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 105);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueP(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 106);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -61 under -30 with one int. sendStringByteAction uses -61 under -28.
	 */
	public final void sendIntValueQ(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -61);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -90 under -28 with one int.
	 */
	public final void sendIntValueR(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -90);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueS(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -105);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueT(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 68);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueU(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 81);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendIntValueV(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 66);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -79 under -30 with one int. sendEmptyAction3 uses -79 under -28 with no payload.
	 */
	public final void sendIntValueW(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -79);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -62 under -30 with one int.
	 */
	public final void sendIntValueX(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -62);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 124, whose layout depends on the mode byte b. Mode 0 writes the source cost, the
	 * target cost, then the non-null item costs. Mode 1 writes the target cost and the item costs.
	 * Modes 2 and 3 write only the target cost. Any other mode sends just the mode byte.
	 */
	public final void sendItemMove(byte b, Card source, Card target, Card[] items) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 124);
			packet.getOutput().writeByte(b);
			if (b == 0) {
				packet.getOutput().writeByte(source.cost);
				packet.getOutput().writeByte(target.cost);
				// The byte loop counter is enough for arrays of up to 127 entries.
				for (byte i = 0; i < items.length; i++) {
					if (items[i] != null) {
						packet.getOutput().writeByte(items[i].cost);
					}
				}
			} else if (b == 1) {
				packet.getOutput().writeByte(target.cost);
				for (byte j = 0; j < items.length; j++) {
					if (items[j] != null) {
						packet.getOutput().writeByte(items[j].cost);
					}
				}
			} else if (b == 2 || b == 3) {
				packet.getOutput().writeByte(target.cost);
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 119; the short argument is passed to writeByte as a single byte field.
	 */
	public final void sendByteShort(short s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 119);
			packet.getOutput().writeByte(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 94: an int, then a byte.
	 */
	public final void sendIntBytePair(int a, int b) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 94);
			packet.getOutput().writeInt(a);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -76 under -30 carrying one boolean.
	 */
	public final void sendBooleanValue(boolean value) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -76);
			packet.getOutput().writeBoolean(value);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -93 under -30 with one byte. sendStringValueP uses -93 under -28 with a string.
	 */
	public final void sendByteValueE(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -93);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -86 under -30 with one byte.
	 */
	public final void sendByteValueF(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -86);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -87 under -30 with one byte. sendStringValueE uses -87 under -28.
	 */
	public final void sendByteValueG(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -87);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -109 under -28 with one byte. sendByteShortPair uses -109 under -30.
	 */
	public final void sendByteValueH(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -109);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendByteValueI(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 107);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendByteValueL(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 100);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	public final void sendByteValueM(int i) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -103);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Opcode 11 with a slot index. After the send, it inspects the current player's item at that
	 * same index.
	 */
	public final void sendByteValueN(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 11);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
		// Runs after the packet is queued and closed. If the slot holds an item of typeId 24, the
		// view is refreshed and an empty-text info popup is shown. An index outside the items
		// array throws here, outside any catch.
		if (Player.current().items[i] != null) {
			if (Player.current().items[i].def.typeId == 24) {
				GameState.getCurrent().refreshView();
				InfoPopup.show("");
			}
		}
	}
	
	/**
	 * Sub-command -60 under -28, carrying the current GameState.stateCode as its only byte.
	 */
	public final void sendFaceAction() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -60);
			packet.getOutput().writeByte(GameState.stateCode);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command -72 under -28, also carrying GameState.stateCode.
	 */
	public final void sendFaceActionB() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -72);
			packet.getOutput().writeByte(GameState.stateCode);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	
	/**
	 * Sub-command 122 under -28: a fixed 4 followed by a. sendByteAndShort shares sub 122 and
	 * writes its own first byte in place of the 4.
	 */
	public final void sendByteAndFour(byte a) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) 122);
			packet.getOutput().writeByte((byte) 4);
			packet.getOutput().writeByte(a);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sends only the -28 container and the sub-command -112, with no further payload.
	 */
	public final void sendCancelAction() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -112);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}
	/**
	 * The sendEmptyAction methods send an opcode, or a container with its sub-command, and nothing
	 * else; they differ only in those values.
	 */
	public final void sendEmptyAction1() {
		Packet packet = null;
		try {
			packet = new Packet((byte) 57);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction2() {
		Packet packet = null;
		try {
			packet = new Packet((byte) 56);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction3() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -79);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction4() {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -84);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction5() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -113);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction6() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -119);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction7() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -111);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode -17 with no payload. There is no try block here, so an exception from construction or
	 * enqueue reaches the caller.
	 */
	public final void sendEmptyAction8() {
		Packet packet = null;
		packet = new Packet((byte) -17);
		sender.enqueue(packet);
		packet.close();
	}

	public final void sendEmptyAction9() {
		Packet packet = null;
		try {
			packet = new Packet((byte) 36);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction10() {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -85);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction11() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -62);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction12() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -101);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction13() {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -77);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction14() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -68);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction15() {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -107);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction16() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -120);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction17() {
		Packet packet = null;
		try {
			packet = new Packet((byte) 83);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction18() {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -88);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction19() {
		Packet packet = null;
		try {
			packet = new Packet((byte) -10);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction20() {
		Packet packet = null;
		try {
			packet = new Packet((byte) 46);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction21() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -92);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction22() {
		Packet packet = null;
		try {
			packet = new Packet((byte) -9);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction23() {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -106);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction24() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -114);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction25() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -69);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction26() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -82);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction27() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -91);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction28() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -121);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendEmptyAction29() {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -122);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -125 under -29. It carries the client's environment in a fixed order: save
	 * version, graphics scale, sound flag, screen width and height as ints, text-entry flag,
	 * resume flag, a property string, then zeros, the string-table mode and a literal "0". The
	 * receiver depends on this field order, so reordering any write changes the message.
	 */
	public final void sendLoginInfo() {
		try {
			Packet packet;
			(packet = buildPacketB((byte) -125)).getOutput().writeByte(GameMidlet.saveVersion);
			packet.getOutput().writeByte(ScaledGraphics.scale);
			packet.getOutput().writeBoolean(MainCanvas.soundEnabled);
			packet.getOutput().writeInt(MainCanvas.screenWidth);
			packet.getOutput().writeInt(MainCanvas.screenHeight);
			packet.getOutput().writeBoolean(TextEntry.alphaEnabled);
			packet.getOutput().writeBoolean(MainCanvas.resumed);
			String s;
			// Falls back to defaultPropertyValue when the property is absent, so a string field is
			// written in both cases.
			if ((s = System.getProperty(systemPropertyKey)) != null) {
				packet.getOutput().writeUTF(s);
			} else {
				packet.getOutput().writeUTF(defaultPropertyValue);
			}
			packet.getOutput().writeByte(0);
			packet.getOutput().writeInt(0);
			packet.getOutput().writeByte(StringTable.mode);
			packet.getOutput().writeInt(0);
			packet.getOutput().writeUTF("0");
			sender.enqueue(packet);
			packet.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Queues the -125 info packet first, through getInstance, so it always precedes this -127
	 * request in the queue.
	 */
	public final void sendLoginRequest(String name, String token, String s) {
		getInstance().sendLoginInfo();
		try {
			Packet packet;
			(packet = buildPacketB((byte) -127)).getOutput().writeUTF(name);
			packet.getOutput().writeUTF(token);
			packet.getOutput().writeUTF(s);
			packet.getOutput().writeUTF("");
			packet.getOutput().writeUTF("");
			packet.getOutput().writeUTF(RMS.readString(rmsStoreKey));
			packet.getOutput().writeByte(GameMidlet.state);
			sender.enqueue(packet);
			packet.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Sub-command -122 under -29 with one string. sendEmptyAction29 uses -122 under -28 with no
	 * payload.
	 */
	public final void sendStringValueF(String str) {
		try {
			Packet packet;
			(packet = buildPacketB((byte) -122)).getOutput().writeUTF(str);
			sender.enqueue(packet);
			packet.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Opcode -20 with one UTF string; the other single-string senders below differ only in opcode
	 * or container.
	 */
	public final void sendStringValueA(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) -20);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -65 under -30 with one string.
	 */
	public final void sendStringValueB(String s) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -65);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -83 under -30 with one string.
	 */
	public final void sendStringValueC(String s) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -83);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -70 under -28 with one string.
	 */
	public final void sendStringValueD(String s) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -70);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendStringValueE(String s) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -87);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode -23 with one string.
	 */
	public final void sendStringValueG(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) -23);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendStringValueH(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 79);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendStringValueI(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 24);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendStringValueJ(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) -19);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -95 under -28 with one string.
	 */
	public final void sendStringValueK(String s) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -95);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendStringValueL(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 59);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -78 under -28 with one string.
	 */
	public final void sendStringValueM(String s) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -78);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode -21 with one string. sendPairWithByte reuses -21 and adds a byte after the string.
	 */
	public final void sendStringValueN(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) -21);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendStringValueO(String s) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 23);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendStringValueP(String s) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -93);
			packet.getOutput().writeUTF(s);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -99 under -28 with two strings, a then b.
	 */
	public final void sendStringPair(String a, String b) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -99);
			packet.getOutput().writeUTF(a);
			packet.getOutput().writeUTF(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode -22 with two strings, a then b.
	 */
	public final void sendStringPairB(String a, String b) {
		Packet packet = null;
		try {
			packet = new Packet((byte) -22);
			packet.getOutput().writeUTF(a);
			packet.getOutput().writeUTF(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -115 under -28 with one int.
	 */
	public final void sendIntValueY(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -115);
			packet.getOutput().writeInt(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendByteValueA(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 15);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendByteValueD(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 108);
			packet.getOutput().writeByte(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	// The count is only written when it is greater than one.
	public final void sendBytePairAndCount(int a, int b, int count) {
		// The waiting dialog is shown before the packet is built. With count 3 the payload is a, b
		// and the short 3; with count 1 or less it is only a and b.
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 13);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			if (count > 1) {
				packet.getOutput().writeShort(count);
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 25: a byte holding the number of players, then each player's int id in vector order.
	 * The byte count narrows above 127 players, while every id is still written.
	 */
	public final void sendPlayerIds(SyncVector players) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 25);
			packet.getOutput().writeByte(players.size());
			for (int i = 0; i < players.size(); i++) {
				Player player = (Player) players.elementAt(i);
				packet.getOutput().writeInt(player.id);
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 21: the flag, the main card's cost, then the cost of each non-null listed card, with
	 * no count.
	 */
	public final void sendItemWithFlag(Card card, Card[] items, boolean flag) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 21);
			packet.getOutput().writeBoolean(flag);
			packet.getOutput().writeByte(card.cost);
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					packet.getOutput().writeByte(items[i].cost);
				}
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 92 like sendShortAndStringB, with an extra trailing byte after the string.
	 */
	public final void sendShortStringByte(short s, String str, byte b) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 92);
			packet.getOutput().writeShort(s);
			packet.getOutput().writeUTF(str);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -108 under -28 with one short.
	 */
	public final void sendShortValueB(int i) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -108);
			packet.getOutput().writeShort(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendShortValueC(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 41);
			packet.getOutput().writeShort(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode -14 with one short. The loop before it only reads each GameState.queue element and
	 * stores nothing.
	 */
	public final void sendShortValueD(int i) {
		Packet packet = null;
		for (int j = 0; j < GameState.queue.size(); j++) {
			GameState.queue.elementAt(j);
		}
		try {
			packet = new Packet((byte) -14);
			packet.getOutput().writeShort(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendShortValueE(int i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 40);
			packet.getOutput().writeShort(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 34 with one short.
	 */
	public final void sendShortValueF(short i) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 34);
			packet.getOutput().writeShort(i);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 125 with mode byte 2 before the short, the counterpart of sendShortItem's mode 1.
	 */
	public final void sendShortValueG(int a) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 125);
			packet.getOutput().writeByte((byte) 2);
			packet.getOutput().writeShort(a);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 121: a byte, then a string.
	 */
	public final void sendByteAndString(byte a, String str) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 121);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeUTF(str);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Joins the two strings with a single space: "ab" and "cd" become "ab cd". The joined string
	 * is written under opcode -21, followed by byte c.
	 */
	public final void sendPairWithByte(String a, String b, byte c) {
		Packet packet = null;
		String s = a + " " + b;
		try {
			packet = new Packet((byte) -21);
			packet.getOutput().writeUTF(s);
			packet.getOutput().writeByte(c);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -97 under -28. The int is written before the string, the reverse of the
	 * parameter order.
	 */
	public final void sendStringAndInt(String str, int a) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -97);
			packet.getOutput().writeInt(a);
			packet.getOutput().writeUTF(str);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 123 with seven UTF strings in parameter order, closed only on success.
	 */
	public final void sendSevenStrings(String a, String b, String c, String d, String e, String f, String g) {
		try {
			Packet packet;
			(packet = new Packet((byte) 123)).getOutput().writeUTF(a);
			packet.getOutput().writeUTF(b);
			packet.getOutput().writeUTF(c);
			packet.getOutput().writeUTF(d);
			packet.getOutput().writeUTF(e);
			packet.getOutput().writeUTF(f);
			packet.getOutput().writeUTF(g);
			sender.enqueue(packet);
			packet.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the -28 container by hand with sub-command -126, the same layout buildPacket
	 * produces, followed by the string. The packet is enqueued even if a write fails partway.
	 */
	public final void sendSpecialString(String str) {
		Packet packet = new Packet((byte) -28);
		try {
			packet.getOutput().writeByte(-126);
			packet.getOutput().writeUTF(str);
		} catch (Exception e) {
		}
		sender.enqueue(packet);
	}

	/**
	 * Hand-built -28 container with sub-command -125: the string, then bytes a and b.
	 */
	public final void sendStringAndBytes(String str, int a, int b) {
		Packet packet = new Packet((byte) -28);
		try {
			packet.getOutput().writeByte(-125);
			packet.getOutput().writeUTF(str);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
		} catch (Exception e) {
		}
		sender.enqueue(packet);
	}

	/**
	 * Opcode 118 with three strings, sharing the opcode of sendShortAndString.
	 */
	public final void sendThreeStrings(String a, String b, String c) {
		try {
			Packet packet;
			(packet = new Packet((byte) 118)).getOutput().writeUTF(a);
			packet.getOutput().writeUTF(b);
			packet.getOutput().writeUTF(c);
			sender.enqueue(packet);
			packet.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sub-command -61 under -28: the current stateCode byte, then the name string.
	 */
	public final void sendStringByteAction(String name) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) -61);
			packet.getOutput().writeByte(GameState.stateCode);
			packet.getOutput().writeUTF(name);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command -67 under -30. It writes the string, the array length as an int, the raw bytes,
	 * then b as a single byte. For a 3-byte array the length field is 3, followed by exactly 3
	 * bytes.
	 */
	public final void sendBytesPayload(String str, byte[] bytes, byte b) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -67);
			packet.getOutput().writeUTF(str);
			packet.getOutput().writeInt(bytes.length);
			packet.getOutput().write(bytes);
			packet.getOutput().write(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 74 carrying the current player's slot as a byte.
	 */
	public final void sendExpAction() {
		Packet packet = null;
		try {
			packet = new Packet((byte) 74);
			packet.getOutput().writeByte(Player.current().slot);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 22 with the card's cost as its only byte, after showing the waiting dialog.
	 */
	public final void sendItemByte(Card card) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 22);
			packet.getOutput().writeByte(card.cost);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 112: the main card's cost, then the cost of every listed card whose cardId is 454.
	 * Those matches are counted as they are written.
	 */
	public final void sendItemAndList(Card card, Card[] items) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 112);
			packet.getOutput().writeByte(card.cost);
			int count = 0;
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					if (items[i].def.cardId == 454) {
						packet.getOutput().writeByte(items[i].cost);
						count++;
					}
				}
			}
			// Sends only when at least 20 matching cards were written. With 19 matches the popup
			// is shown, nothing is queued, and the finally block still closes the packet.
			if (count >= 20) {
				sender.enqueue(packet);
			} else {
				String message = StringTable.minItemsMessage;
				MainCanvas.showPopup(message);
			}
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 126: the cost of each non-null card in array order, with no count.
	 */
	public final void sendItemList(Card[] cards) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 126);
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != null) {
					packet.getOutput().writeByte(cards[i].cost);
				}
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 110 in two passes. The first writes only the first card whose id is 10 or 11 and
	 * stops there. The second writes every card whose id is 455 or 456. For ids [11, 455, 10, 456]
	 * the bytes are the costs of the id 11, id 455 and id 456 cards.
	 */
	public final void sendItemListB(Card[] cards) {
		Packet packet = null;
		try {
			packet = new Packet((byte) 110);
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != null) {
					if (cards[i].def.cardId == 10 || cards[i].def.cardId == 11) {
						packet.getOutput().writeByte(cards[i].cost);
						break;
					}
				}
			}
			for (int k = 0; k < cards.length; k++) {
				if (cards[k] != null) {
					if (cards[k].def.cardId == 455 || cards[k].def.cardId == 456) {
						packet.getOutput().writeByte(cards[k].cost);
					}
				}
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Opcode 20: the cost of each non-null card in order. sendItemListD has the same body under
	 * opcode 19.
	 */
	public final void sendItemListC(Card[] cards) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 20);
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != null) {
					packet.getOutput().writeByte(cards[i].cost);
				}
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	public final void sendItemListD(Card[] cards) {
		MainCanvas.dialogScreen.showWaiting();
		Packet packet = null;
		try {
			packet = new Packet((byte) 19);
			for (int i = 0; i < cards.length; i++) {
				if (cards[i] != null) {
					packet.getOutput().writeByte(cards[i].cost);
				}
			}
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Chooses the opcode from which lists are non-empty. Type 0 sends nothing. With both lists
	 * filled, type 1 uses opcode 4 and type 2 uses opcode 73. With only slots, opcode 60 is used;
	 * with only targets, opcode 61. With both empty, nothing is sent.
	 */
	public final void sendItemSelection(SyncVector slots, SyncVector targets, int type) {
		Packet packet = null;
		if (type != 0) {
			try {
				// For any type other than 1 or 2 with both lists non-empty, packet stays null, the
				// getOutput call throws, and the catch absorbs it, so nothing is queued.
				if (slots.size() > 0 && targets.size() > 0) {
					if (type == 1) {
						packet = new Packet((byte) 4);
					} else if (type == 2) {
						packet = new Packet((byte) 73);
					}
					// Only the slot list is given a count; the target ids follow the slot indices
					// without a count of their own.
					packet.getOutput().writeByte(slots.size());
					for (int i = 0; i < slots.size(); i++) {
						Building building = (Building) slots.elementAt(i);
						packet.getOutput().writeByte(building.index);
					}
					for (int j = 0; j < targets.size(); j++) {
						Player player = (Player) targets.elementAt(j);
						if (player != null) {
							packet.getOutput().writeInt(player.id);
						} else {
							// A null target keeps its position as the id -1.
							packet.getOutput().writeInt(-1);
						}
					}
				} else if (slots.size() > 0) {
					packet = new Packet((byte) 60);
					for (int k = 0; k < slots.size(); k++) {
						Building building2 = (Building) slots.elementAt(k);
						packet.getOutput().writeByte(building2.index);
					}
				} else if (targets.size() > 0) {
					packet = new Packet((byte) 61);
					for (int l = 0; l < targets.size(); l++) {
						Player player2 = (Player) targets.elementAt(l);
						packet.getOutput().writeInt(player2.id);
					}
				}
				if (packet != null) {
					sender.enqueue(packet);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sub-command -109 under -30: a byte, then a short.
	 */
	public final void sendByteShortPair(int a, int b) {
		Packet packet = null;
		try {
			packet = buildPacketC((byte) -109);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeShort(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	/**
	 * Sub-command 122 under -28 with a and then b, each passed to writeByte.
	 */
	public final void sendByteAndShort(byte a, short b) {
		Packet packet = null;
		try {
			packet = buildPacket((byte) 122);
			packet.getOutput().writeByte(a);
			packet.getOutput().writeByte(b);
			sender.enqueue(packet);
		} catch (Exception e) {
		} finally {
			packet.close();
		}
	}

	// Decodes an obfuscated string; the last two bytes hold a checksum, a mismatch yields "".
	private static String decodeText(byte[] data) {
		// The last two bytes of data are the expected checksum, and everything before them is
		// encoded text.
		int length = data.length - 2;
		byte[] output = new byte[length];
		byte[] key = new byte[] { 41, 125, -122, 79, -19, -49, 102, -103, -74, -66, -38, -50, 28, 37, 25, 0 };
		for (int i = 0; i < length; i++) {
			// For position i, the encoded byte is XORed with the low 8 bits of i*13 and with
			// key[(i*7+3) & 15]. Then key[i & 15] is subtracted and the result kept to 8 bits. At
			// i = 1, for example, the XOR uses key index 10 and the subtraction uses key index 1.
			output[i] = (byte) ((data[i] & 0xFF ^ (i * 13) & 0xFF ^ key[(i * 7 + 3) & 0xF] & 0xFF) - (key[i & 0xF] & 0xFF) & 0xFF);
		}
		int checksum = 0;
		for (int j = 0; j < length; j++) {
			// A 16-bit rolling hash that multiplies by 31 and adds each decoded byte. For decoded
			// bytes 1 and 2 it gives 1*31 + 2 = 33.
			checksum = checksum * 31 + (output[j] & 0xFF) & 0xFFFF;
		}
		// The stored checksum is big-endian: the first trailing byte is the high byte. Any
		// mismatch returns "", not partially decoded text.
		if (checksum != ((data[length] & 0xFF) << 8 | data[length + 1] & 0xFF)) {
			return "";
		}
		try {
			// The decoded bytes are read as UTF-8; an encoding failure also yields "".
			return new String(output, 0, length, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}
