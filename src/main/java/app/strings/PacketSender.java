/*
 * Builds the client's outgoing messages and hands them to the shared ServerConnection. Each send
 * method creates a CommandData tagged with a one-byte command, writes its fields to getOutput() in
 * the exact order the server reads them, calls send, and closes the streams. Most send methods
 * catch and drop every exception, so a failed write or send gives the caller no signal.
 * createPacketA, createPacketB and createPacketC put a sub-command byte first under the outer
 * commands -29, -28 and -30, so many messages can share one outer command. The static strings are
 * filled once at class load through decodeString, and instances come from getInstance, whose
 * construction also captures the connection.
 */
package app.strings;

import java.io.IOException;

public final class PacketSender {
	/**
	 * Name of the system property read by sendEnterGame; the property's value is sent as the
	 * platform text.
	 */
	private static String platformPropertyKey;
	private static String packetATag;
	/**
	 * Dialog text shown by sendCommand14 when the player fails its permission check.
	 */
	private static String notAllowedMessage;
	private static String packetBTag;
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static PacketSender instance;

	/**
	 * Column last passed to sendMovement, stored just before that message is sent.
	 */
	private int sentX;
	/**
	 * Resolved once when the instance is constructed; every message of this instance goes through
	 * it.
	 */
	private ServerConnection connection = ServerConnection.getInstance();
	/**
	 * Row last passed to sendMovement, paired with sentX.
	 */
	private int sentY;

	/**
	 * Platform text sent by sendEnterGame when the system property is absent and getProperty
	 * returns null.
	 */
	private static String defaultPlatform;
	private static String packetCTag;
	/**
	 * Record name given to RMS.read in sendConnect; the stored value becomes one field of the
	 * login message.
	 */
	private static String recordKey;

	static {
		// Runs once when the class loads, so the decoded strings exist before getInstance or any
		// send method can run.
		initStrings();
	}

	/**
	 * Outer command -28, sub-command -112, and no further payload.
	 */
	public final void sendRequestMinus112() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -112);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -99 under -28, then first and second as length-prefixed UTF strings, in that
	 * order.
	 */
	public final void sendRequestMinus99(String first, String second) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -99);
			w.getOutput().writeUTF(first);
			w.getOutput().writeUTF(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -115 under -28, followed by value as a four-byte big-endian int.
	 */
	public final void sendRequestMinus115(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -115);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Bare command 57 with an empty payload; the command byte alone carries the meaning.
	 */
	public final void sendCommand57() {
		CommandData w = null;
		try {
			w = new CommandData((byte) 57);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Lazy creation: the first call constructs the instance, which fetches
	 * ServerConnection.getInstance for its connection field, and every later call returns that
	 * same object.
	 */
	public static PacketSender getInstance() {
		if (instance == null) {
			instance = new PacketSender();
		}
		return instance;
	}

	/**
	 * Command 17 carrying one byte; writeByte, as DataOutput defines it, keeps only the low eight
	 * bits, so 300 goes out as 44.
	 */
	public final void sendCommand17(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 17);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -102 under -28 with one int.
	 */
	public final void sendRequestMinus102(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -102);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 104 with one int.
	 */
	public final void sendCommand104(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 104);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 47 with first and second as one byte each.
	 */
	public final void sendCommand47(int first, int second, int third) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 47);
			w.getOutput().writeByte(first);
			w.getOutput().writeByte(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Outer command -30, sub-command -104, then one int.
	 */
	public final void sendServiceMinus104(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -104);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 93: text as UTF, then value as one byte.
	 */
	public final void sendCommand93(String text, int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 93);
			w.getOutput().writeUTF(text);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -125 under outer command -29, describing the client: flag, scale, sound on,
	 * screen width and height, input unlocked, pointer support, platform text, then the fixed
	 * fields byte 0, int 0, client version byte, int 0 and the string "0". The server reads by
	 * position, so the order and widths here must not change. Only IOException is caught, and the
	 * streams are closed only when every step succeeds.
	 */
	public final void sendEnterGame() {
		try {
			CommandData w;
			w = createPacketA((byte) -125);
			w.getOutput().writeByte(GameMidlet.flag);
			w.getOutput().writeByte(Game.scale);
			w.getOutput().writeBoolean(GameCanvas.soundEnabled);
			w.getOutput().writeInt(GameCanvas.screenWidth);
			w.getOutput().writeInt(GameCanvas.screenHeight);
			w.getOutput().writeBoolean(InputField.inputUnlocked);
			w.getOutput().writeBoolean(GameCanvas.hasPointerEvents);
			// A null result means the property is not set on this device.
			String platform = System.getProperty(platformPropertyKey);
			// Falls back to defaultPlatform so writeUTF always receives a string.
			w.getOutput().writeUTF(platform != null ? platform : defaultPlatform);
			// These fixed values keep the later fields at the byte offsets the server expects.
			w.getOutput().writeByte(0);
			w.getOutput().writeInt(0);
			w.getOutput().writeByte(Main.clientVersion);
			w.getOutput().writeInt(0);
			w.getOutput().writeUTF("0");
			this.connection.send(w);
			w.closeStreams();
		} catch (IOException e) {
		}
	}

	/**
	 * Command 99 with one int.
	 */
	public final void sendCommand99(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 99);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -63 under -30 with one int.
	 */
	public final void sendServiceMinus63(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -63);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 56 with no payload.
	 */
	public final void sendCommand56() {
		CommandData w = null;
		try {
			w = new CommandData((byte) 56);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -108 under -30: first as a two-byte short, then second as one byte.
	 */
	public final void sendServiceMinus108(int first, int second) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -108);
			w.getOutput().writeShort(first);
			w.getOutput().writeByte(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -12 with one byte.
	 */
	public final void sendCommandMinus12(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) -12);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -88 under -28 carrying three single bytes in argument order.
	 */
	public final void sendRequestMinus88(int first, int second, int third) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -88);
			w.getOutput().writeByte(first);
			w.getOutput().writeByte(second);
			w.getOutput().writeByte(third);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -79 under -28 with no payload.
	 */
	public final void sendRequestMinus79() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -79);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -84 under -30 with no payload.
	 */
	public final void sendServiceMinus84() {
		CommandData w = null;
		try {
			w = createPacketC((byte) -84);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -65 under -30 with one UTF string.
	 */
	public final void sendServiceMinus65(String text) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -65);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 113 with value as a short; only the low sixteen bits go out, so 70000 becomes 4464.
	 */
	public final void sendCommand113(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 113);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -113 under -28 with no payload.
	 */
	public final void sendRequestMinus113() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -113);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -20 with one UTF string.
	 */
	public final void sendCommandMinus20(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) -20);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 44 with one int.
	 */
	public final void sendCommand44(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 44);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -105 under -30 with one int.
	 */
	public final void sendServiceMinus105(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -105);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 124, whose layout depends on action; the alert screen is cleared before anything is
	 * written.
	 */
	public final void sendBuilding(byte action, Block first, Block second, Block[] buildings) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 124);
			// The action byte comes first so the server can tell which of the layouts below
			// follows.
			w.getOutput().writeByte(action);
			// Action 0 sends first, then second, then every non-null entry of buildings; null
			// entries are skipped, so an array of five with two nulls adds three positions.
			if (action == 0) {
				w.getOutput().writeByte(first.position);
				w.getOutput().writeByte(second.position);
				for (byte i = 0; i < buildings.length; i++) {
					if (buildings[i] != null) {
						w.getOutput().writeByte(buildings[i].position);
					}
				}
			} else if (action == 1) {
				// Action 1 sends second and then the non-null buildings, leaving first out.
				w.getOutput().writeByte(second.position);
				for (byte i = 0; i < buildings.length; i++) {
					if (buildings[i] != null) {
						w.getOutput().writeByte(buildings[i].position);
					}
				}
			} else if ((action == 2) || (action == 3)) {
				// Actions 2 and 3 send only second; any other action value sends the action byte
				// alone.
				w.getOutput().writeByte(second.position);
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -70 under -30 with one byte.
	 */
	public final void sendServiceMinus70(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -70);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 13 with the two option bytes; the alert screen is cleared first.
	 */
	public final void sendActivateSlot(int startOption, int endOption, int targetTower) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 13);
			w.getOutput().writeByte(startOption);
			w.getOutput().writeByte(endOption);
			// The tower goes out as a short only when it is greater than 1, so 0 and 1 send just
			// the two option bytes, while 2 adds two more bytes.
			if (targetTower > 1) {
				w.getOutput().writeShort(targetTower);
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 118 carrying three UTF strings: email, session, platform id. sendCommand118 uses the
	 * same command byte with a different layout.
	 */
	public final void sendRegistration(String email,
			String deviceSession,
			String platformId) {
		try {
			CommandData w;
			w = new CommandData((byte) 118);
			w.getOutput().writeUTF(email);
			w.getOutput().writeUTF(deviceSession);
			w.getOutput().writeUTF(platformId);
			// The streams are closed only after a successful send; on an exception the method
			// returns quietly.
			this.connection.send(w);
			w.closeStreams();
		} catch (Exception e) {
		}
	}

	/**
	 * Sub-command -60 under -28, carrying the world's currently selected id as one byte.
	 */
	public final void sendRequestMinus60() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -60);
			w.getOutput().writeByte(GameWorld.selectedId);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -119 under -28 with no payload.
	 */
	public final void sendRequestMinus119() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -119);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -111 under -28 with no payload.
	 */
	public final void sendRequestMinus111() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -111);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -17 with no payload; there is no try block here, so any exception from construction
	 * or send reaches the caller.
	 */
	public final void sendPing() {
		CommandData w = new CommandData((byte) -17);
		this.connection.send(w);
		w.closeStreams();
	}

	/**
	 * Command 15 with one byte.
	 */
	public final void sendCommand15(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 15);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 43 with one int.
	 */
	public final void sendCommand43(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 43);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 36 with no payload.
	 */
	public final void sendCommand36() {
		CommandData w = null;
		try {
			w = new CommandData((byte) 36);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -76 under -30 with one boolean, written as 1 for true and 0 for false.
	 */
	public final void sendServiceMinus76(boolean enabled) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -76);
			w.getOutput().writeBoolean(enabled);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Fills each static string through decodeString. Each array holds the encoded bytes followed
	 * by two checksum bytes; positions that are never assigned keep Java's default of zero and are
	 * still part of the input.
	 */
	private static void initStrings() {
		packetATag = decodeString(new byte[]{});
		packetBTag = decodeString(new byte[]{});
		packetCTag = decodeString(new byte[]{});
		platformPropertyKey = decodeString(new byte[]{});
		// Eight bytes in total: six encoded bytes and the two-byte checksum.
		byte[] platformBytes = new byte[8];
		platformBytes[0] = 58;
		platformBytes[1] = 49;
		platformBytes[2] = -113;
		platformBytes[3] = 7;
		platformBytes[4] = 5;
		platformBytes[6] = -110;
		platformBytes[7] = -106;
		defaultPlatform = decodeString(platformBytes);
		recordKey = decodeString(new byte[]{});
		// Fifty-three bytes in total: fifty-one encoded bytes and the trailing checksum pair.
		byte[] messageBytes = new byte[53];
		messageBytes[0] = -94;
		messageBytes[1] = -38;
		messageBytes[3] = -101;
		messageBytes[4] = -94;
		messageBytes[5] = 26;
		messageBytes[6] = -90;
		messageBytes[7] = 15;
		messageBytes[8] = 49;
		messageBytes[9] = -118;
		messageBytes[10] = 69;
		messageBytes[11] = 72;
		messageBytes[12] = -107;
		messageBytes[13] = 39;
		messageBytes[14] = -90;
		messageBytes[15] = 111;
		messageBytes[16] = -107;
		messageBytes[17] = 63;
		messageBytes[18] = -76;
		messageBytes[19] = -4;
		messageBytes[20] = 80;
		messageBytes[21] = -104;
		messageBytes[22] = -11;
		messageBytes[23] = -50;
		messageBytes[24] = 97;
		messageBytes[25] = -69;
		messageBytes[26] = 125;
		messageBytes[27] = 71;
		messageBytes[28] = -55;
		messageBytes[29] = -15;
		messageBytes[30] = -107;
		messageBytes[31] = 47;
		messageBytes[32] = 120;
		messageBytes[33] = -109;
		messageBytes[34] = 97;
		messageBytes[35] = 98;
		messageBytes[36] = -86;
		messageBytes[37] = 55;
		messageBytes[38] = -22;
		messageBytes[39] = 10;
		messageBytes[40] = 16;
		messageBytes[41] = -77;
		messageBytes[42] = 1;
		messageBytes[43] = 105;
		messageBytes[44] = 47;
		messageBytes[45] = 21;
		messageBytes[46] = 68;
		messageBytes[47] = -18;
		messageBytes[48] = 53;
		messageBytes[49] = -97;
		messageBytes[50] = -18;
		messageBytes[51] = -15;
		messageBytes[52] = 69;
		notAllowedMessage = decodeString(messageBytes);
	}

	/**
	 * Sub-command -60 under -30 with one int; the same sub-command under -28 is a different
	 * message.
	 */
	public final void sendServiceMinus60(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -60);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 74 carrying the player's current terrain as one byte.
	 */
	public final void sendRequestTerritoryDetails() {
		CommandData w = null;
		try {
			w = new CommandData((byte) 74);
			w.getOutput().writeByte(Player.getState().terrain);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -61 under -28: the selected id byte, then the code text as UTF.
	 */
	public final void sendBuildingCodeText(String code) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -61);
			w.getOutput().writeByte(GameWorld.selectedId);
			w.getOutput().writeUTF(code);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -85 under -30 with no payload.
	 */
	public final void sendServiceMinus85() {
		CommandData w = null;
		try {
			w = createPacketC((byte) -85);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -93 under -30 with one byte.
	 */
	public final void sendServiceMinus93(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -93);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -83 under -30 with one UTF string.
	 */
	public final void sendServiceMinus83(String text) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -83);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -108 under -28 with one short; the same sub-command under -30 carries a short
	 * and a byte.
	 */
	public final void sendRequestMinus108(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -108);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -86 under -30 with one byte.
	 */
	public final void sendServiceMinus86(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -86);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 117: a leading zero byte, then value as one byte.
	 */
	public final void sendCommand117(int value) {
		try {
			CommandData w;
			w = new CommandData((byte) 117);
			w.getOutput().writeByte(0);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		}
	}

	/**
	 * Sub-command -70 under -28 with one UTF string.
	 */
	public final void sendRequestMinus70(String text) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -70);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * The enter-game message goes out first, so the server receives the client description before
	 * this login message. Then comes sub-command -127 under -29 with topic, user id, session
	 * token, two empty strings, the stored record value and the trainer id byte.
	 */
	public final void sendConnect(String topic, String userId, String sessionToken) {
		getInstance().sendEnterGame();
		try {
			CommandData w;
			w = createPacketA((byte) -127);
			w.getOutput().writeUTF(topic);
			w.getOutput().writeUTF(userId);
			w.getOutput().writeUTF(sessionToken);
			w.getOutput().writeUTF("");
			w.getOutput().writeUTF("");
			// Field read back from the device record store under recordKey.
			w.getOutput().writeUTF(RMS.read(recordKey));
			w.getOutput().writeByte(GameMidlet.trainerId);
			this.connection.send(w);
			w.closeStreams();
		} catch (IOException e) {
		}
	}

	/**
	 * Command 12 with two bytes in argument order.
	 */
	public final void sendCommand12(int first, int second) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 12);
			w.getOutput().writeByte(first);
			w.getOutput().writeByte(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -62 under -28 with no payload.
	 */
	public final void sendRequestMinus62() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -62);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 126: positions of the non-null buildings with no count in front, so the list length
	 * is implied only by the message size. The alert screen is cleared first.
	 */
	public final void sendCommand126(Block[] buildings) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 126);
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null) {
					w.getOutput().writeByte(buildings[i].position);
				}
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 102: the block position byte, then value as an int.
	 */
	public final void sendCommand102(Block block, int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 102);
			w.getOutput().writeByte(block.position);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 22 with the block's position byte; the alert screen is cleared first.
	 */
	public final void sendCommand22(Block block) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 22);
			w.getOutput().writeByte(block.position);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -89 under -28 with one int.
	 */
	public final void sendRequestMinus89(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -89);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 125 with subtype byte 1 and then a short; sendCommand125TypeTwo uses subtype 2 with
	 * the same shape.
	 */
	public final void sendCommand125TypeOne(short value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 125);
			w.getOutput().writeByte(1);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -85 under -28: first as a byte, then second as an int, five bytes in all after
	 * the sub-command.
	 */
	public final void sendRequestMinus85(int first, int second) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -85);
			w.getOutput().writeByte(first);
			w.getOutput().writeInt(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Builds the same layout as createPacketB(-126) by hand: outer -28, then -126, then the text.
	 * The send sits after the try, so it runs even if a write failed.
	 */
	public final void sendRequestMinus126(String text) {
		CommandData w = new CommandData((byte) -28);
		try {
			w.getOutput().writeByte(-126);
			w.getOutput().writeUTF(text);
		} catch (Exception e) {
		}
		this.connection.send(w);
	}

	/**
	 * Sub-command -101 under -28 with no payload.
	 */
	public final void sendRequestMinus101() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -101);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -87 under -28 with one UTF string.
	 */
	public final void sendRequestMinus87(String text) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -87);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -77 under -30 with no payload.
	 */
	public final void sendServiceMinus77() {
		CommandData w = null;
		try {
			w = createPacketC((byte) -77);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 41 with one short.
	 */
	public final void sendCommand41(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 41);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -68 under -28 with no payload.
	 */
	public final void sendRequestMinus68() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -68);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 65 with one int.
	 */
	public final void sendCommand65(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 65);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 25: a count byte from data.size(), then each element's matchIndex as an int. Each
	 * element is cast to Player, so any other type throws ClassCastException, which the catch
	 * swallows. The count keeps only its low eight bits, so 256 elements write a count of 0
	 * followed by 256 ints.
	 */
	public final void sendList(ObjectList data) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 25);
			w.getOutput().writeByte(data.size());
			for (int i = 0; i < data.size(); i++) {
				Player player = (Player) data.elementAt(i);
				w.getOutput().writeInt(player.matchIndex);
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -103 under -28 with one int.
	 */
	public final void sendRequestMinus103(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -103);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 21: the flag first, then the block position, then the non-null building positions
	 * with no count. The alert screen is cleared first.
	 */
	public final void sendCommand21(Block block, Block[] buildings, boolean flag) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 21);
			w.getOutput().writeBoolean(flag);
			w.getOutput().writeByte(block.position);
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null) {
					w.getOutput().writeByte(buildings[i].position);
				}
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 80 with one int.
	 */
	public final void sendCommand80(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 80);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -21 with a and b joined by one space, so "ab" and "cd" become "ab cd", followed by
	 * the index byte; sendCommandMinus21 sends the same command with the text alone.
	 */
	public final void sendJoinText(String a, String b, byte index) {
		CommandData w = null;
		String full = a + " " + b;
		try {
			w = new CommandData((byte) -21);
			w.getOutput().writeUTF(full);
			w.getOutput().writeByte(index);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -122 under -29 with one UTF string; only IOException is caught.
	 */
	public final void sendAccountMinus122(String text) {
		try {
			CommandData w;
			w = createPacketA((byte) -122);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
			w.closeStreams();
		} catch (IOException e) {
		}
	}

	/**
	 * Sub-command -109 under -30: the action id byte, then offset as a short.
	 */
	public final void sendButtonAction(int actionId, int offset) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -109);
			w.getOutput().writeByte(actionId);
			w.getOutput().writeShort(offset);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -107 under -30 with no payload.
	 */
	public final void sendServiceMinus107() {
		CommandData w = null;
		try {
			w = createPacketC((byte) -107);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 29: player id, then x, y and z, each reduced to one byte.
	 */
	public final void sendCircle(byte playerId, int x, int y, int z) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 29);
			w.getOutput().writeByte(playerId);
			w.getOutput().writeByte(x);
			w.getOutput().writeByte(y);
			w.getOutput().writeByte(z);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -23 with one UTF string.
	 */
	public final void sendCommandMinus23(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) -23);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 105 with one int.
	 */
	public final void sendCommand105(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 105);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -120 under -28 with no payload.
	 */
	public final void sendRequestMinus120() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -120);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 79 with one UTF string.
	 */
	public final void sendCommand79(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 79);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 112: the block position, then positions of blocks whose type code is 454. The alert
	 * screen is cleared before counting starts.
	 */
	public final void sendCommand112(Block block, Block[] buildings) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 112);
			w.getOutput().writeByte(block.position);
			// Counts the positions actually written, so the threshold below checks what the
			// message holds.
			int count = 0;
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null && buildings[i].type.code == 454) {
					w.getOutput().writeByte(buildings[i].position);
					count++;
				}
			}
			// sent only with at least 20 matching blocks
			if (count >= 20) {
				this.connection.send(w);
			} else {
				// With 19 or fewer matches nothing is sent and the player sees
				// Main.tooFewItemsMessage instead; the partly written message is still closed in
				// finally.
				GameCanvas.showDialog(Main.tooFewItemsMessage);
			}
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 83 with no payload.
	 */
	public final void sendCommand83() {
		CommandData w = null;
		try {
			w = new CommandData((byte) 83);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -88 under -30 with no payload.
	 */
	public final void sendServiceMinus88() {
		CommandData w = null;
		try {
			w = createPacketC((byte) -88);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -104 under -28: two ints, eight bytes after the sub-command.
	 */
	public final void sendRequestMinus104(int first, int second) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -104);
			w.getOutput().writeInt(first);
			w.getOutput().writeInt(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -87 under -30 with one byte.
	 */
	public final void sendServiceMinus87(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -87);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -10 with no payload.
	 */
	public final void sendCommandMinus10() {
		CommandData w = null;
		try {
			w = new CommandData((byte) -10);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 106 with one int.
	 */
	public final void sendCommand106(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 106);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -14 with value as a short.
	 */
	public final void sendCommandMinus14(int value) {
		CommandData w = null;
		for (int i = 0; i < GameWorld.events.size(); i++) {
			GameWorld.events.elementAt(i);
		}
		try {
			w = new CommandData((byte) -14);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 46 with no payload.
	 */
	public final void sendCommand46() {
		CommandData w = null;
		try {
			w = new CommandData((byte) 46);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 1 with column and row as shorts; nothing is sent while Player.isLocked() is true.
	 */
	public final void sendMovement(int col, int row) {
		if (Player.isLocked()) {
			return;
		}
		try {
			CommandData w;
			w = new CommandData((byte) 1);
			w.getOutput().writeShort(col);
			w.getOutput().writeShort(row);
			// The position is recorded before send, so it is updated even if send then throws.
			this.sentX = col;
			this.sentY = row;
			this.connection.send(w);
			w.closeStreams();
		} catch (Exception e) {
		}
	}

	/**
	 * Picks the command from which lists are non-empty; mode 0 sends nothing at all.
	 */
	public final void sendSelection(ObjectList tiles, ObjectList players, int mode) {
		CommandData w = null;
		if (mode != 0) {
			try {
				// With both lists non-empty, mode 1 uses command 4 and mode 2 command 73; both
				// write the tile count byte, the tile numbers, then one int per player slot.
				if (tiles.size() > 0 && players.size() > 0) {
					if (mode == 1) {
						w = new CommandData((byte) 4);
					} else if (mode == 2) {
						w = new CommandData((byte) 73);
					}
					w.getOutput().writeByte(tiles.size());
					for (int i = 0; i < tiles.size(); i++) {
						Tile tile = (Tile) tiles.elementAt(i);
						w.getOutput().writeByte(tile.tileNumber);
					}
					for (int i = 0; i < players.size(); i++) {
						Player player;
						if ((player = (Player) players.elementAt(i)) != null) {
							w.getOutput().writeInt(player.matchIndex);
						} else {
							// A null player slot goes out as -1, so the player ints stay aligned
							// with their slots.
							w.getOutput().writeInt(-1);
						}
					}
				} else if (tiles.size() > 0) {
					// Tiles only: command 60 with the tile numbers and no count byte.
					w = new CommandData((byte) 60);
					for (int i = 0; i < tiles.size(); i++) {
						Tile tile = (Tile) tiles.elementAt(i);
						w.getOutput().writeByte(tile.tileNumber);
					}
				} else if (players.size() > 0) {
					// Players only: command 61 with the match indexes and no count byte.
					w = new CommandData((byte) 61);
					for (int i = 0; i < players.size(); i++) {
						Player player = (Player) players.elementAt(i);
						w.getOutput().writeInt(player.matchIndex);
					}
				}
				// With both lists empty w stays null, and nothing is sent.
				if (w != null) {
					this.connection.send(w);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Command 123 carrying seven UTF strings in argument order.
	 */
	public final void sendProfileData(String first, String second, String third, String fourth, String fifth, String sixth, String seventh) {
		try {
			CommandData w;
			w = new CommandData((byte) 123);
			w.getOutput().writeUTF(first);
			w.getOutput().writeUTF(second);
			w.getOutput().writeUTF(third);
			w.getOutput().writeUTF(fourth);
			w.getOutput().writeUTF(fifth);
			w.getOutput().writeUTF(sixth);
			w.getOutput().writeUTF(seventh);
			this.connection.send(w);
			w.closeStreams();
		} catch (Exception e) {
		}
	}

	/**
	 * Command 40 with one short.
	 */
	public final void sendCommand40(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 40);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -92 under -28 with no payload.
	 */
	public final void sendRequestMinus92() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -92);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 24 with one UTF string.
	 */
	public final void sendCommand24(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 24);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -61 under -30 with one int.
	 */
	public final void sendServiceMinus61(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -61);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 121: the type byte, then the text.
	 */
	public final void sendCommand121(byte type, String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 121);
			w.getOutput().writeByte(type);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 14. The message is refused with a dialog unless PlayerG2 reports commitA either as a
	 * state or as a flag; the alert screen is cleared only after that check passes.
	 */
	public final void sendCommand14(int itemId, int amount) {
		if (!PlayerG2.hasState(PlayerG2.commitA)
				&& !PlayerG2.hasFlag(PlayerG2.commitA)) {
			GameCanvas.showDialog(notAllowedMessage);
			return;
		}
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 14);
			w.getOutput().writeByte(itemId);
			// Amounts of 1 or less, including 0 and negatives, are sent as 1, while 5 is sent as
			// 5.
			if (amount > 1) {
				w.getOutput().writeInt(amount);
			} else {
				w.getOutput().writeInt(1);
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -67 under -30: the name as UTF, the byte count as an int, the raw bytes, then
	 * the trailer as one byte. The int length tells the receiver where the trailer sits; an empty
	 * array writes length 0 and the trailer follows the length directly.
	 */
	public final void sendBlob(String name, byte[] data, byte trailer) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -67);
			w.getOutput().writeUTF(name);
			w.getOutput().writeInt(data.length);
			w.getOutput().write(data);
			w.getOutput().write(trailer);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -19 with one UTF string.
	 */
	public final void sendCommandMinus19(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) -19);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -90 under -28 with one int.
	 */
	public final void sendRequestMinus90(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -90);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -109 under -28 with one byte; under -30 the same sub-command carries a byte and
	 * a short.
	 */
	public final void sendRequestMinus109(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -109);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -95 under -28 with one UTF string.
	 */
	public final void sendRequestMinus95(String text) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -95);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -105 under -28 with one int.
	 */
	public final void sendRequestMinus105(int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -105);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 92 laid out like sendCommand92, with one extra trailing flag byte.
	 */
	public final void sendCommand92WithFlag(short id, String text, byte flag) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 92);
			w.getOutput().writeShort(id);
			w.getOutput().writeUTF(text);
			w.getOutput().writeByte(flag);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 107 with one byte.
	 */
	public final void sendCommand107(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 107);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 45: value as an int, a count of non-null buildings, then their positions. Counting
	 * in a first pass lets the count precede the list, so three non-null entries out of five give
	 * count 3 and three position bytes.
	 */
	public final void sendCommand45(int value, Block[] buildings) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 45);
			w.getOutput().writeInt(value);
			int count = 0;
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null) {
					count++;
				}
			}
			w.getOutput().writeByte(count);
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null) {
					w.getOutput().writeByte(buildings[i].position);
				}
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 118 with the text first and then id as a short, the reverse of the parameter order;
	 * sendRegistration uses the same command byte with three strings.
	 */
	public final void sendCommand118(short id, String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 118);
			w.getOutput().writeUTF(text);
			w.getOutput().writeShort(id);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 59 with one UTF string.
	 */
	public final void sendCommand59(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 59);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -78 under -28 with one UTF string.
	 */
	public final void sendRequestMinus78(String text) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -78);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 108 with one byte.
	 */
	public final void sendCommand108(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 108);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 94: first as an int, then second as a byte.
	 */
	public final void sendCommand94(int first, int second) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 94);
			w.getOutput().writeInt(first);
			w.getOutput().writeByte(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 119 with flag written as one byte, so only its low eight bits go out.
	 */
	public final void sendMapFlag(short flag) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 119);
			w.getOutput().writeByte(flag);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 68 with one int.
	 */
	public final void sendCommand68(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 68);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 34 with one short.
	 */
	public final void sendCommand34(short value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 34);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 110 carrying, in order, the first block with code 10 or 11, then each block with
	 * code 455 or 456.
	 */
	public final void sendCommand110(Block[] buildings) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 110);
			// only the first block of code 10 or 11 is written
			for (int i = 0; i < buildings.length; i++) {
				if ((buildings[i] != null) && ((buildings[i].type.code == 10) || (buildings[i].type.code == 11))) {
					w.getOutput().writeByte(buildings[i].position);
					// break stops at the first match, so a second block of code 10 or 11 is not
					// written.
					break;
				}
			}
			// A second pass over the whole array, independent of where the first pass stopped.
			for (int i = 0; i < buildings.length; i++) {
				if ((buildings[i] != null) && ((buildings[i].type.code == 455) || (buildings[i].type.code == 456))) {
					w.getOutput().writeByte(buildings[i].position);
				}
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -9 with no payload.
	 */
	public final void sendCommandMinus9() {
		CommandData w = null;
		try {
			w = new CommandData((byte) -9);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Same layout as createPacketB(-125), built by hand: outer -28, then -125, the text, and the
	 * first and second bytes; the send runs even if a write failed.
	 */
	public final void sendRequestMinus125(String text, int first, int second) {
		CommandData w = new CommandData((byte) -28);
		try {
			w.getOutput().writeByte(-125);
			w.getOutput().writeUTF(text);
			w.getOutput().writeByte(first);
			w.getOutput().writeByte(second);
		} catch (Exception e) {
		}
		this.connection.send(w);
	}

	/**
	 * Command 16 with one byte.
	 */
	public final void sendCommand16(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 16);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -21 with the text only; sendJoinText adds an index byte to the same command.
	 */
	public final void sendCommandMinus21(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) -21);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Reverses the encoding used for the static strings. The last two input bytes are a checksum,
	 * so the text length is the array length minus two. The result is "" when the checksum does
	 * not match or the String constructor throws.
	 */
	private static String decodeString(byte[] encoded) {
		int length = encoded.length - 2;
		byte[] decoded = new byte[length];
		// Sixteen-entry key; every index below is masked with 0xf, so it stays inside the array.
		byte[] key = new byte[16];
		key[0] = 41;
		key[1] = 125;
		key[2] = -122;
		key[3] = 79;
		key[4] = -19;
		key[5] = -49;
		key[6] = 102;
		key[7] = -103;
		key[8] = -74;
		key[9] = -66;
		key[10] = -38;
		key[11] = -50;
		key[12] = 28;
		key[13] = 37;
		key[14] = 25;
		// Each byte is XORed with index times 13 and with key[(index*7+3) & 15], then key[index &
		// 15] is subtracted and the result masked to eight bits. For index 2 that means XOR with
		// 26 and key[1], then minus key[2].
		for (int index = 0; index < length; index++) {
			decoded[index] = (byte) ((encoded[index] & 0xff ^ index * 13 & 0xff ^ key[index * 7 + 3 & 0xf] & 0xff) - (key[index & 0xf] & 0xff)
					& 0xff);
		}
		// Running hash of the decoded bytes: multiply by 31, add the byte, keep sixteen bits. For
		// decoded bytes 1 and then 2 it goes 1, then 33.
		int checksum = 0;
		for (int index = 0; index < length; index++) {
			checksum = checksum * 31 + (decoded[index] & 0xff) & 0xffff;
		}
		// the last two bytes hold a checksum of the decoded text
		if (checksum != ((encoded[length] & 0xff) << 8 | encoded[length + 1] & 0xff)) {
			return "";
		}
		try {
			return new String(decoded, 0, length, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Command 81 with one int.
	 */
	public final void sendCommand81(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 81);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -94 under -28: the text, then value as one byte.
	 */
	public final void sendRequestMinus94(String text, int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -94);
			w.getOutput().writeUTF(text);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -72 under -28 with the selected id as one byte.
	 */
	public final void sendRequestMinus72() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -72);
			w.getOutput().writeByte(GameWorld.selectedId);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 42 with two bytes in argument order.
	 */
	public final void sendCommand42(int first, int second) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 42);
			w.getOutput().writeByte(first);
			w.getOutput().writeByte(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -106 under -30 with no payload.
	 */
	public final void sendServiceMinus106() {
		CommandData w = null;
		try {
			w = createPacketC((byte) -106);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 125 with subtype byte 2, then a short.
	 */
	public final void sendCommand125TypeTwo(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 125);
			w.getOutput().writeByte(2);
			w.getOutput().writeShort(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command 122 under -28: the type byte, then value cut to one byte, so 300 goes out as 44.
	 */
	public final void sendRequest122(byte type, short value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) 122);
			w.getOutput().writeByte(type);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -114 under -28 with no payload.
	 */
	public final void sendRequestMinus114() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -114);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 66 with one int.
	 */
	public final void sendCommand66(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 66);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -69 under -28 with no payload.
	 */
	public final void sendRequestMinus69() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -69);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -79 under -30 with one int.
	 */
	public final void sendServiceMinus79(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -79);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -97 under -28: value as an int before the text, the reverse of the parameter
	 * order.
	 */
	public final void sendRequestMinus97(String text, int value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -97);
			w.getOutput().writeInt(value);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -82 under -28 with no payload.
	 */
	public final void sendRequestMinus82() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -82);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Starts a message under outer command -28 whose first payload byte is header; callers write
	 * their own fields after it and then send. An IOException while writing the header is dropped,
	 * and the message is returned anyway.
	 */
	private static CommandData createPacketB(byte header) {
		CommandData w = new CommandData((byte) -28);
		packetBTag.concat(String.valueOf(header));
		try {
			w.getOutput().writeByte(header);
		} catch (IOException e) {
		}
		return w;
	}

	/**
	 * Command 20: the non-null building positions with no count; the alert screen is cleared
	 * first.
	 */
	public final void sendCommand20(Block[] buildings) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 20);
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null) {
					w.getOutput().writeByte(buildings[i].position);
				}
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 23 with one UTF string.
	 */
	public final void sendCommand23(String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 23);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 28 with two bytes; the streams are closed only on success.
	 */
	public final void sendCommand28(int first, int second) {
		CommandData w = new CommandData((byte) 28);
		try {
			w.getOutput().writeByte(first);
			w.getOutput().writeByte(second);
			this.connection.send(w);
			w.closeStreams();
		} catch (Exception e) {
		}
	}

	/**
	 * Sub-command -62 under -30 with one int.
	 */
	public final void sendServiceMinus62(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -62);
			w.getOutput().writeInt(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -91 under -28 with no payload.
	 */
	public final void sendRequestMinus91() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -91);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -121 under -28 with no payload.
	 */
	public final void sendRequestMinus121() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -121);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 111: the block position, then positions of blocks with type code 455, 456 or 457;
	 * the alert screen is cleared first.
	 */
	public final void sendCommand111(Block block, Block[] buildings) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 111);
			w.getOutput().writeByte(block.position);
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null && (buildings[i].type.code == 455 || buildings[i].type.code == 456 || buildings[i].type.code == 457)) {
					w.getOutput().writeByte(buildings[i].position);
				}
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command -22 with two UTF strings in argument order.
	 */
	public final void sendCommandMinus22(String first, String second) {
		CommandData w = null;
		try {
			w = new CommandData((byte) -22);
			w.getOutput().writeUTF(first);
			w.getOutput().writeUTF(second);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 19: the non-null building positions with no count; the alert screen is cleared
	 * first.
	 */
	public final void sendCommand19(Block[] buildings) {
		GameCanvas.alertScreen.clear();
		CommandData w = null;
		try {
			w = new CommandData((byte) 19);
			for (int i = 0; i < buildings.length; i++) {
				if (buildings[i] != null) {
					w.getOutput().writeByte(buildings[i].position);
				}
			}
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command 122 with the type fixed at 4, then value as one byte; the same shape as
	 * sendRequest122.
	 */
	public final void sendRequest122TypeFour(byte value) {
		CommandData w = null;
		try {
			w = createPacketB((byte) 122);
			w.getOutput().writeByte(4);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 100 with one byte.
	 */
	public final void sendCommand100(int value) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 100);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 92: id as a short, then the text.
	 */
	public final void sendCommand92(short id, String text) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 92);
			w.getOutput().writeShort(id);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Works like createPacketB but under outer command -29; sendEnterGame, sendConnect and
	 * sendAccountMinus122 use it.
	 */
	private static CommandData createPacketA(byte header) {
		CommandData w = new CommandData((byte) -29);
		packetATag.concat(String.valueOf(header));
		try {
			w.getOutput().writeByte(header);
		} catch (IOException e) {
		}
		return w;
	}

	/**
	 * Sub-command -93 under -28 with one UTF string.
	 */
	public final void sendRequestMinus93(String text) {
		CommandData w = null;
		try {
			w = createPacketB((byte) -93);
			w.getOutput().writeUTF(text);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Sub-command -122 under -28 with no payload; the same sub-command under -29 is
	 * sendAccountMinus122.
	 */
	public final void sendRequestMinus122() {
		CommandData w = null;
		try {
			w = createPacketB((byte) -122);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Works like createPacketB but under outer command -30; each sendService method, sendBlob and
	 * sendButtonAction start their messages here.
	 */
	private static CommandData createPacketC(byte header) {
		CommandData w = new CommandData((byte) -30);
		packetCTag.concat(String.valueOf(header));
		try {
			w.getOutput().writeByte(header);
		} catch (IOException e) {
		}
		return w;
	}

	/**
	 * Sub-command -103 under -30 with one byte.
	 */
	public final void sendServiceMinus103(int value) {
		CommandData w = null;
		try {
			w = createPacketC((byte) -103);
			w.getOutput().writeByte(value);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
	}

	/**
	 * Command 11 with the slot as one byte.
	 */
	public final void sendCommand11(int slot) {
		CommandData w = null;
		try {
			w = new CommandData((byte) 11);
			w.getOutput().writeByte(slot);
			this.connection.send(w);
		} catch (Exception e) {
		} finally {
			w.closeStreams();
		}
		// Checked after the send, whatever its outcome: if that slot holds an item whose type
		// group is 24, the world is refreshed and the HUD message is set to empty. A slot outside
		// the items array throws here, outside any catch.
		if (Player.getState().items[slot] != null && Player.getState().items[slot].type.group == 24) {
			GameWorld.getInstance().refresh();
			Hud.showMessage("");
		}
	}
}
