/*
 * Builds and queues outgoing client messages. Public methods create a PacketStream from a byte,
 * called the command below, write their arguments in a fixed order, pass the stream to the shared
 * ConnectionManager's enqueue and usually close it afterwards. Many commands are a single byte
 * given to the constructor. Others go through createPacketA, createPacketB or createPacketC, which
 * open a stream with a shared header byte and then write a second byte that picks the message. A
 * static initializer fills the string fields through decodeString before getInstance can hand out
 * the single lazily created sender. Most methods catch their own exceptions, so the caller gets no
 * signal when a message is dropped.
 */
package app.strings2;

import java.io.IOException;

/**
 * Final singleton. Its only per-call state is the last position sent, so every other method builds
 * its packet from its arguments and a few static game values read at call time.
 */
public final class PacketSender {
    /**
     * Set by getInstance on the first call and reused afterwards; nothing in this class resets it.
     */
    private static PacketSender instance;
    /**
     * Fetched once when the sender is constructed; every send method enqueues on this same
     * connection.
     */
    private ConnectionManager connection = ConnectionManager.getInstance();
    /**
     * lastX and lastY are set only by sendPosition, after both coordinates have been written and
     * before the packet is enqueued.
     */
    private int lastX;
    private int lastY;
    /**
     * packetTagA, packetTagB and packetTagC are filled by initStrings and read only inside the
     * matching createPacket helper.
     */
    private static String packetTagA;
    private static String packetTagB;
    private static String packetTagC;
    /**
     * Name passed to System.getProperty in sendLoginInfo; when that property is absent,
     * propertyFallback is written in its place.
     */
    private static String systemPropertyKey;
    private static String propertyFallback;
    /**
     * Key that sendLoginCredentials uses to read a stored value from RMS.
     */
    private static String rmsKey;
    /**
     * Warning text that sendByteCount shows when the slot check refuses the send.
     */
    private static String notAllowedMessage;

    static {
        // Runs once when the class loads, so the string fields are ready before getInstance or any
        // send method can read them.
        initStrings();
    }

    /**
     * Creates the sender on the first call and returns that same object afterwards. The local copy
     * means the field is read once for the null check and the result is returned from the local.
     */
    public static PacketSender getInstance() {
        PacketSender packetSender2;
        packetSender2 = instance;
        if (packetSender2 == null) {
            instance = packetSender2 = new PacketSender();
        }
        return packetSender2;
    }

    /**
     * Command 111: the given item's healthLimit, then the healthLimit of each non-null array entry
     * whose type id is 455, 456 or 457, in array order. Nulls and other types are skipped without
     * leaving a gap, so [455, null, 10, 457] adds two bytes after the first. A null item2 throws
     * inside the try, so nothing is enqueued.
     */
    public final void sendItemArrayB(Item2 item2, Item2[] item2s) {
        // The reset comes before the packet is built, so it takes effect even when building or
        // sending fails afterwards.
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)111);
            packetStream.getOutput().writeByte(item2.healthLimit);
            for (int i = 0; i < item2s.length; ++i) {
                if (item2s[i] == null || !(item2s[i].type.typeId == 455 || item2s[i].type.typeId == 456 || item2s[i].type.typeId == 457)) continue;
                packetStream.getOutput().writeByte(item2s[i].healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            // The finally also runs when the catch returns, so the stream is closed whether or not
            // it was enqueued.
            packetStream.close();
        }
    }

    /**
     * Command 112: the given item's healthLimit, then each non-null entry of type 454. The packet
     * is queued only when at least 20 such entries were written. Below that, a warning is shown
     * and the filled stream is only closed.
     */
    public final void sendItemPair(Item2 item2, Item2[] item2s) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)112);
            packetStream.getOutput().writeByte(item2.healthLimit);
            // Counts only entries that were actually written, so nulls and other types never count
            // toward the threshold.
            int n = 0;
            for (int i = 0; i < item2s.length; ++i) {
                if (item2s[i] == null || item2s[i].type.typeId != 454) continue;
                packetStream.getOutput().writeByte(item2s[i].healthLimit);
                ++n;
            }
            // The check uses >=, so exactly 20 matching items are enough. With 19 the warning path
            // is taken.
            if (n >= 20) {
                this.connection.enqueue(packetStream);
            } else {
                Actions.showWarning(StringTable.insufficientItems);
            }
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 110 with no count byte: at most one item of type 10 or 11, then every item of type
     * 455 or 456. For [type 11, type 455, type 10, type 456] it writes entries 0, 1 and 3, and
     * entry 2 is skipped because the first loop already stopped. Unlike its neighbours it leaves
     * the dialog screen alone.
     */
    public final void sendItemListB(Item2[] item2s) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)110);
            // only the first item of type 10 or 11 is sent
            for (int i = 0; i < item2s.length; ++i) {
                if (item2s[i] == null || item2s[i].type.typeId != 10 && item2s[i].type.typeId != 11) continue;
                packetStream.getOutput().writeByte(item2s[i].healthLimit);
                break;
            }
            // The second pass starts again at index 0, so a 455 or 456 item placed before the
            // 10/11 item is still written, just after it in the packet.
            for (int i = 0; i < item2s.length; ++i) {
                if (item2s[i] == null || item2s[i].type.typeId != 455 && item2s[i].type.typeId != 456) continue;
                packetStream.getOutput().writeByte(item2s[i].healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 25: a count byte, then one int id per list element. Each element is cast to Player.
     * Any other object type throws ClassCastException, which is caught, so nothing is queued.
     */
    public final void sendItemSlots(ItemList itemList) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)25);
            // The count is taken from size() and the loop then writes exactly that many ids, so
            // count and id list agree as long as the list does not change in between.
            packetStream.getOutput().writeByte(itemList.size());
            for (int i = 0; i < itemList.size(); ++i) {
                Player player = (Player)itemList.elementAt(i);
                packetStream.getOutput().writeInt(player.id);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 126: the healthLimit of every non-null entry with no count, after resetting the
     * dialog screen. An empty or all-null array still sends the command with no payload.
     */
    public final void sendItemList(Item2[] item2s) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)126);
            for (int i = 0; i < item2s.length; ++i) {
                if (item2s[i] == null) continue;
                packetStream.getOutput().writeByte(item2s[i].healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Same layout as sendItemList but under command 20; only the command byte distinguishes the
     * two.
     */
    public final void sendItemListC(Item2[] item2s) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)20);
            for (int i = 0; i < item2s.length; ++i) {
                if (item2s[i] == null) continue;
                packetStream.getOutput().writeByte(item2s[i].healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -94: the string, then n as a byte. sendStringByte writes the same
     * two fields under command 93.
     */
    public final void sendStringByteB(String string, int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-94);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 36 with no payload; the command byte alone carries the request.
     */
    public final void sendEmptyI() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)36);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 24 carrying one string and nothing else.
     */
    public final void sendStringK(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)24);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -97 with the int written before the string, the reverse of the
     * parameter order.
     */
    public final void sendStringIntA(String string, int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-97);
            packetStream.getOutput().writeInt(n);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -20 with one string. This negative command is passed straight to the PacketStream
     * constructor, not through a createPacket helper.
     */
    public final void sendStringB(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-20);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -82 with no payload, so the stream holds only what createPacketB
     * put there.
     */
    public final void sendEmptyZ() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-82);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -69 with no payload.
     */
    public final void sendEmptyY() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-69);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -78 followed by one string.
     */
    public final void sendStringO(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-78);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Sends the client's display and input settings under createPacketA sub-command -125, in a
     * fixed order that the receiver must read by position: file version, scale, two flags, screen
     * width and height, two more flags, a system property, then fixed values around the platform
     * id. Only IOException is caught, so a runtime exception reaches the caller and nothing is
     * queued.
     */
    public final void sendLoginInfo() {
        try {
            PacketStream packetStream = PacketSender.createPacketA((byte)-125);
            packetStream.getOutput().writeByte(GameMidlet.fileVersion);
            packetStream.getOutput().writeByte(ScaledGraphics.scale);
            packetStream.getOutput().writeBoolean(Actions.useAltStats);
            packetStream.getOutput().writeInt(Actions.screenWidth);
            packetStream.getOutput().writeInt(Actions.screenHeight);
            packetStream.getOutput().writeBoolean(TextInputField.letterEntered);
            packetStream.getOutput().writeBoolean(Actions.touchSupported);
            // When System.getProperty returns null, the fallback string is written instead, so
            // this field is always present and the fields after it keep their positions.
            String string = System.getProperty(systemPropertyKey);
            packetStream.getOutput().writeUTF(string != null ? string : propertyFallback);
            // The remaining fields are byte 0, int 0, the platformId byte, int 0 and the string
            // "0"; only platformId varies.
            packetStream.getOutput().writeByte(0);
            packetStream.getOutput().writeInt(0);
            packetStream.getOutput().writeByte(StringTable.platformId);
            packetStream.getOutput().writeInt(0);
            packetStream.getOutput().writeUTF("0");
            this.connection.enqueue(packetStream);
            // close is reached only when every write and the enqueue succeeded.
            packetStream.close();
        }
        catch (IOException iOException) {
            return;
        }
    }

    /**
     * createPacketC sub-command -67: a string, the array length as an int, the raw bytes, then one
     * trailing byte. The length prefix marks where the trailing byte begins. An empty array gives
     * length 0 with the trailing byte directly after it.
     */
    public final void sendBytes(String string, byte[] byArray, byte by) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-67);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeInt(byArray.length);
            packetStream.getOutput().write(byArray);
            packetStream.getOutput().write(by);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Queues the settings packet from sendLoginInfo first. It then sends createPacketA sub-command
     * -127 with the three given strings, two constant strings, the value read from RMS under
     * rmsKey, and the load mode byte. sendLoginInfo swallows its own IOException, so a failure
     * there does not stop the credentials packet.
     */
    public final void sendLoginCredentials(String string, String string2, String string3) {
        // Goes through getInstance rather than this. Once the singleton exists both are the same
        // object, so the settings packet is enqueued on the same connection ahead of the
        // credentials.
        PacketSender.getInstance().sendLoginInfo();
        try {
            PacketStream packetStream = PacketSender.createPacketA((byte)-127);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeUTF(string2);
            packetStream.getOutput().writeUTF(string3);
            packetStream.getOutput().writeUTF("");
            packetStream.getOutput().writeUTF("");
            // Read at send time, so whatever is stored under rmsKey when this runs is what gets
            // sent.
            packetStream.getOutput().writeUTF(RMS.load(rmsKey));
            packetStream.getOutput().writeByte(GameMidlet.loadMode);
            this.connection.enqueue(packetStream);
            packetStream.close();
        }
        catch (IOException iOException) {
            return;
        }
    }

    /**
     * createPacketB sub-command -79 with no payload. sendIntW also uses -79 but under
     * createPacketC, and only the header byte tells them apart.
     */
    public final void sendEmptyC() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-79);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -88 with no payload. sendThreeBytes uses -88 under createPacketB.
     */
    public final void sendEmptyR() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-88);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 12 with two bytes in argument order.
     */
    public final void sendTwoBytesB(int n, int n2) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)12);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -84 with no payload.
     */
    public final void sendEmptyD() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-84);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 121: the byte first, then the string.
     */
    public final void sendByteString(byte by, String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)121);
            packetStream.getOutput().writeByte(by);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -107 with no payload.
     */
    public final void sendEmptyO() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-107);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -60 carrying the static EffectTypes.effectType as a byte. The
     * value is read at call time, so it must be set before this is called.
     */
    public final void sendFameItem() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-60);
            packetStream.getOutput().writeByte(EffectTypes.effectType);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 107 with one byte.
     */
    public final void sendByteI(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)107);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -85 with no payload. sendByteInt uses -85 under createPacketB.
     */
    public final void sendEmptyJ() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-85);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -21 with one string. sendJoinedStrings shares command -21 but appends a byte after
     * its string.
     */
    public final void sendStringP(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-21);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 93: string then byte.
     */
    public final void sendStringByte(String string, int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)93);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 29 with four byte fields. The first argument is already a byte; the other three are
     * ints passed to writeByte.
     */
    public final void sendFourBytes(byte by, int n, int n2, int n3) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)29);
            packetStream.getOutput().writeByte(by);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
            packetStream.getOutput().writeByte(n3);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -68 with no payload.
     */
    public final void sendEmptyN() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-68);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -9 with no payload.
     */
    public final void sendEmptyV() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-9);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 41 with n as a short. sendShortF uses the neighbouring command 40 with the same
     * layout.
     */
    public final void sendShortD(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)41);
            packetStream.getOutput().writeShort(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -23 with one string.
     */
    public final void sendStringI(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-23);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -112 with no payload.
     */
    public final void sendPing() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-112);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -115 with one int.
     */
    public final void sendIntA(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-115);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -102 with one int.
     */
    public final void sendIntB(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-102);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 83 with no payload.
     */
    public final void sendEmptyQ() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)83);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 14: n as a byte, then an int that is at least 1. The send is refused with a warning
     * unless GameState reports the slot key as unlocked or available. When it is refused, the
     * dialog screen is not reset either.
     */
    public final void sendByteCount(int n, int n2) {
        // Both checks must fail to block the send; either one being true lets it through.
        if (!GameState.isUnlocked(GameState.slotKey) && !GameState.isAvailable(GameState.slotKey)) {
            Actions.showWarning(notAllowedMessage);
            return;
        }
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)14);
            packetStream.getOutput().writeByte(n);
            // Values of 1 or less become 1, so n2 = 0 or -3 sends 1 and n2 = 5 sends 5. The int
            // field is always present, unlike in sendTwoBytesCount where the count is optional.
            if (n2 > 1) {
                packetStream.getOutput().writeInt(n2);
            } else {
                packetStream.getOutput().writeInt(1);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 40 with one short.
     */
    public final void sendShortF(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)40);
            packetStream.getOutput().writeShort(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 15 with one byte. Commands 15, 16 and 17 (sendByteD, sendByteK, sendByteA) share
     * this one-byte layout.
     */
    public final void sendByteD(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)15);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -101 with no payload.
     */
    public final void sendEmptyL() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-101);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 16 with one byte.
     */
    public final void sendByteK(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)16);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 118 with three strings in parameter order. sendStringShort also uses command 118,
     * but with a string and a short, so the command alone does not fix the layout.
     */
    public final void sendThreeStrings(String string, String string2, String string3) {
        try {
            PacketStream packetStream = new PacketStream((byte)118);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeUTF(string2);
            packetStream.getOutput().writeUTF(string3);
            this.connection.enqueue(packetStream);
            packetStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * createPacketB sub-command -113 with no payload.
     */
    public final void sendEmptyE() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-113);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -61: the current EffectTypes.effectType byte, then the string.
     * sendFameItem (-60) and sendByteFame (-72) start with the same field.
     */
    public final void sendStringC(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-61);
            packetStream.getOutput().writeByte(EffectTypes.effectType);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -108: short then byte. sendByteShort (-109) writes the same two
     * widths in the opposite order.
     */
    public final void sendShortByte(int n, int n2) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-108);
            packetStream.getOutput().writeShort(n);
            packetStream.getOutput().writeByte(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 123 with seven strings in parameter order. A failure in any one write drops the
     * whole packet.
     */
    public final void sendSevenStrings(String string, String string2, String string3, String string4, String string5, String string6, String string7) {
        try {
            PacketStream packetStream = new PacketStream((byte)123);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeUTF(string2);
            packetStream.getOutput().writeUTF(string3);
            packetStream.getOutput().writeUTF(string4);
            packetStream.getOutput().writeUTF(string5);
            packetStream.getOutput().writeUTF(string6);
            packetStream.getOutput().writeUTF(string7);
            this.connection.enqueue(packetStream);
            packetStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Command 104 with one int.
     */
    public final void sendIntC(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)104);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -70 with one byte. sendStringE uses -70 under createPacketB.
     */
    public final void sendByteC(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-70);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 74 with the game's goldAmount passed to writeByte, taken from Player.getGame() at
     * call time.
     */
    public final void sendGoldInfo() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)74);
            packetStream.getOutput().writeByte(Player.getGame().goldAmount);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -104 with one int. sendTwoInts uses -104 under createPacketB.
     */
    public final void sendIntD(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-104);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 79 with one string.
     */
    public final void sendStringJ(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)79);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -77 with no payload.
     */
    public final void sendEmptyM() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-77);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -88 with three bytes in argument order.
     */
    public final void sendThreeBytes(int n, int n2, int n3) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-88);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
            packetStream.getOutput().writeByte(n3);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -63 with one int.
     */
    public final void sendIntF(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-63);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 46 with no payload.
     */
    public final void sendEmptyT() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)46);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -83 with one string.
     */
    public final void sendStringD(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-83);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -109: byte then short. sendByteH uses -109 under createPacketB.
     */
    public final void sendByteShort(int n, int n2) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-109);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeShort(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -120 with no payload.
     */
    public final void sendEmptyP() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-120);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -72 with the current EffectTypes.effectType byte as its only
     * field.
     */
    public final void sendByteFame() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-72);
            packetStream.getOutput().writeByte(EffectTypes.effectType);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -121 with no payload.
     */
    public final void sendEmptyAB() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-121);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 28 with two bytes. The stream is created before the try, so a constructor failure
     * reaches the caller, while failures in writing or queueing are swallowed.
     */
    public final void sendTwoBytesC(int n, int n2) {
        PacketStream packetStream = new PacketStream((byte)28);
        try {
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
            this.connection.enqueue(packetStream);
            packetStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Command 44 with one int. Command 43 (sendIntI) has the same layout.
     */
    public final void sendIntG(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)44);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -62 with no payload. sendIntX uses -62 under createPacketC.
     */
    public final void sendEmptyK() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-62);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -93 with one byte. sendStringR uses -93 under createPacketB.
     */
    public final void sendByteE(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-93);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -86 with one byte.
     */
    public final void sendByteG(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-86);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -87 with one byte. sendStringG uses -87 under createPacketB.
     */
    public final void sendByteF(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-87);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -105 with one int. sendIntS uses -105 under createPacketB.
     */
    public final void sendIntH(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-105);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 43 with one int.
     */
    public final void sendIntI(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)43);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketA sub-command -122 with one string. Only IOException is caught, so other
     * exceptions reach the caller. sendEmptyAC sends -122 under createPacketB with no payload.
     */
    public final void sendStringH(String string) {
        PacketStream packetStream;
        try {
            packetStream = PacketSender.createPacketA((byte)-122);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
            packetStream.close();
        }
        catch (IOException iOException) {
            return;
        }
    }

    /**
     * createPacketB sub-command -70 with one string.
     */
    public final void sendStringE(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-70);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -93 with one string.
     */
    public final void sendStringR(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-93);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 1 with x and y as shorts, skipped entirely while Player.isBusy() is true. The
     * coordinates are stored only after both writes succeed, so a failed write leaves the previous
     * values in place.
     */
    public final void sendPosition(int x, int y) {
        if (Player.isBusy()) {
            return;
        }
        try {
            PacketStream packetStream = new PacketStream((byte)1);
            packetStream.getOutput().writeShort(x);
            packetStream.getOutput().writeShort(y);
            // Stored before enqueue, so if enqueue throws, the fields already hold the new
            // position even though no packet was queued.
            this.lastX = x;
            this.lastY = y;
            this.connection.enqueue(packetStream);
            packetStream.close();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * createPacketC sub-command -60 with one int. sendFameItem uses -60 under createPacketB.
     */
    public final void sendIntJ(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-60);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 94: int then byte.
     */
    public final void sendIntByte(int n, int n2) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)94);
            packetStream.getOutput().writeInt(n);
            packetStream.getOutput().writeByte(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 42 with two bytes in argument order.
     */
    public final void sendByteTwo(int n, int n2) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)42);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 65 with one int.
     */
    public final void sendIntL(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)65);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Picks the command from which lists are non-empty. With both non-empty, mode 1 selects
     * command 4 and mode 2 selects 73. That packet holds a count byte for the first list, one byte
     * id per Unit, then one int per entry of the second list, with -1 written for a null entry.
     * With only the first list, command 60 carries the unit ids without a count. With only the
     * second, command 61 carries the player ids without a null check. Mode affects only the
     * combined case.
     */
    public final void sendSlots(ItemList itemList, ItemList itemList2, int mode) {
        PacketStream packetStream = null;
        // Mode 0 returns before either list is touched.
        if (mode == 0) {
            return;
        }
        try {
            // Example: two units and three players with mode 2 give command 73, byte 2, two unit
            // id bytes, then three ints. The second list gets no count of its own.
            if (itemList.size() > 0 && itemList2.size() > 0) {
                if (mode == 1) {
                    packetStream = new PacketStream((byte)4);
                } else if (mode == 2) {
                    packetStream = new PacketStream((byte)73);
                }
                packetStream.getOutput().writeByte(itemList.size());
                for (int i = 0; i < itemList.size(); ++i) {
                    Unit unit = (Unit)itemList.elementAt(i);
                    packetStream.getOutput().writeByte(unit.id);
                }
                for (int i = 0; i < itemList2.size(); ++i) {
                    Player player = (Player)itemList2.elementAt(i);
                    if (player != null) {
                        packetStream.getOutput().writeInt(player.id);
                        continue;
                    }
                    packetStream.getOutput().writeInt(-1);
                }
            } else if (itemList.size() > 0) {
                packetStream = new PacketStream((byte)60);
                for (int i = 0; i < itemList.size(); ++i) {
                    Unit unit = (Unit)itemList.elementAt(i);
                    packetStream.getOutput().writeByte(unit.id);
                }
            } else if (itemList2.size() > 0) {
                packetStream = new PacketStream((byte)61);
                for (int i = 0; i < itemList2.size(); ++i) {
                    Player player = (Player)itemList2.elementAt(i);
                    packetStream.getOutput().writeInt(player.id);
                }
            }
            // Stays null when both lists are empty, and then nothing is queued.
            if (packetStream != null) {
                this.connection.enqueue(packetStream);
            }
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Command 47 with n and n2 as bytes, in that order.
     */
    public final void sendTwoBytesA(int n, int n2, int n3) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)47);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -99 with two strings in argument order.
     */
    public final void sendTwoStrings(String string, String string2) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-99);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeUTF(string2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -22 with two strings in argument order.
     */
    public final void sendTwoStringsB(String string, String string2) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-22);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeUTF(string2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -17 with no payload and no try block, so any exception from creating, queueing or
     * closing goes to the caller, unlike the other no-payload senders.
     */
    public final void sendEmptyH() {
        PacketStream packetStream = new PacketStream((byte)-17);
        this.connection.enqueue(packetStream);
        packetStream.close();
    }

    /**
     * Command 57 with no payload. Command 56 is sent by sendEmptyB.
     */
    public final void sendEmptyA() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)57);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -92 with no payload.
     */
    public final void sendEmptyU() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-92);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -10 with no payload.
     */
    public final void sendEmptyS() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-10);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -89 with one int.
     */
    public final void sendIntK(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-89);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -111 with no payload.
     */
    public final void sendEmptyG() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-111);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -91 with no payload.
     */
    public final void sendEmptyAA() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-91);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 22 with the item's healthLimit as a byte, after resetting the dialog screen. A null
     * item drops the packet through the caught exception.
     */
    public final void sendItem(Item2 item2) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)22);
            packetStream.getOutput().writeByte(item2.healthLimit);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 21: the flag first, then the main item's healthLimit, then the healthLimit of each
     * non-null array entry, with no count. sendItem sends the main item alone under the
     * neighbouring command 22.
     */
    public final void sendItemArray(Item2 item2, Item2[] item2Array, boolean bl) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)21);
            packetStream.getOutput().writeBoolean(bl);
            packetStream.getOutput().writeByte(item2.healthLimit);
            for (int i = 0; i < item2Array.length; ++i) {
                if (item2Array[i] == null) continue;
                packetStream.getOutput().writeByte(item2Array[i].healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 92: short, string, byte. sendShortString uses the same command and the same first
     * two fields but leaves out the final byte.
     */
    public final void sendShortStringByte(short s, String string, byte by) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)92);
            packetStream.getOutput().writeShort(s);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeByte(by);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -14 with n as a short.
     */
    public final void sendShortE(int n) {
        PacketStream packetStream = null;
        for (int i = 0; i < EffectTypes.effects.size(); ++i) {
            EffectTypes.effects.elementAt(i);
        }
        try {
            packetStream = new PacketStream((byte)-14);
            packetStream.getOutput().writeShort(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -106 with no payload.
     */
    public final void sendEmptyW() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-106);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -87 with one string.
     */
    public final void sendStringG(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-87);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 100 with one byte.
     */
    public final void sendByteM(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)100);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 125 with selector byte 1, then the short. sendShortH shares command 125 with
     * selector 2, so the first payload byte tells the two apart.
     */
    public final void sendShortC(short s) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)125);
            packetStream.getOutput().writeByte(1);
            packetStream.getOutput().writeShort(s);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -95 with one string.
     */
    public final void sendStringM(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-95);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Builds the -28 header by hand and writes -126 as the next byte, the same shape createPacketB
     * gives for sub-command -126, then the string. enqueue sits after the empty catch, so it runs
     * whether or not the writes succeeded.
     */
    public final void sendStringF(String string) {
        PacketStream packetStream = new PacketStream((byte)-28);
        try {
            packetStream.getOutput().writeByte(-126);
            packetStream.getOutput().writeUTF(string);
        }
        catch (Exception exception) {
        }
        this.connection.enqueue(packetStream);
    }

    /**
     * Command 113 with one short.
     */
    public final void sendShortA(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)113);
            packetStream.getOutput().writeShort(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 108 with one byte.
     */
    public final void sendByteJ(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)108);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -114 with no payload.
     */
    public final void sendEmptyX() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-114);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -61 with one int. sendStringC uses -61 under createPacketB.
     */
    public final void sendIntQ(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-61);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 81 with one int. Command 80 (sendIntN) has the same layout.
     */
    public final void sendIntU(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)81);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 59 with one string.
     */
    public final void sendStringN(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)59);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -76 with one boolean.
     */
    public final void sendBool(boolean bl) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-76);
            packetStream.getOutput().writeBoolean(bl);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -109 with one byte.
     */
    public final void sendByteH(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-109);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -103 with one int. sendByteL uses -103 under createPacketC.
     */
    public final void sendIntM(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-103);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -105 with one int.
     */
    public final void sendIntS(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-105);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 80 with one int.
     */
    public final void sendIntN(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)80);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 45: the int, a count byte of non-null entries, then each such entry's healthLimit.
     * The array is scanned twice so that the count can come before the list, so [a, null, b] gives
     * count 2 followed by a's and b's values. An empty array sends the int and a count of 0.
     */
    public final void sendIntItems(int n, Item2[] item2Array) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)45);
            packetStream.getOutput().writeInt(n);
            int n2 = 0;
            for (int i = 0; i < item2Array.length; ++i) {
                if (item2Array[i] == null) continue;
                ++n2;
            }
            packetStream.getOutput().writeByte(n2);
            for (int i = 0; i < item2Array.length; ++i) {
                if (item2Array[i] == null) continue;
                packetStream.getOutput().writeByte(item2Array[i].healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 105 with one int. Commands 104 and 106 (sendIntC, sendIntP) share this layout.
     */
    public final void sendIntO(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)105);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -90 with one int.
     */
    public final void sendIntR(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-90);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -62 with one int.
     */
    public final void sendIntX(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-62);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 68 with one int.
     */
    public final void sendIntT(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)68);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -79 with one int.
     */
    public final void sendIntW(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-79);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 106 with one int.
     */
    public final void sendIntP(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)106);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 66 with one int.
     */
    public final void sendIntV(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)66);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 124, whose first byte selects the layout. Selector 0 adds item2, item22 and every
     * non-null array entry; 1 adds item22 and the array entries; 2 or 3 add only item22; any other
     * value sends the selector alone. Arguments a case does not read may be null, such as item2
     * and item2Array for selector 2.
     */
    public final void sendItemTargets(byte by, Item2 item2, Item2 item22, Item2[] item2Array) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)124);
            packetStream.getOutput().writeByte(by);
            if (by == 0) {
                packetStream.getOutput().writeByte(item2.healthLimit);
                packetStream.getOutput().writeByte(item22.healthLimit);
                // The array entries carry no count, so with selector 0 everything after the first
                // two item bytes belongs to the list.
                for (byte by2 = 0; by2 < item2Array.length; by2 = (byte)(by2 + 1)) {
                    if (item2Array[by2] == null) continue;
                    packetStream.getOutput().writeByte(item2Array[by2].healthLimit);
                }
            } else if (by == 1) {
                packetStream.getOutput().writeByte(item22.healthLimit);
                for (byte by3 = 0; by3 < item2Array.length; by3 = (byte)(by3 + 1)) {
                    if (item2Array[by3] == null) continue;
                    packetStream.getOutput().writeByte(item2Array[by3].healthLimit);
                }
            } else if (by == 2 || by == 3) {
                packetStream.getOutput().writeByte(item22.healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -104 with two ints in argument order.
     */
    public final void sendTwoInts(int n, int n2) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-104);
            packetStream.getOutput().writeInt(n);
            packetStream.getOutput().writeInt(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 34 with one short.
     */
    public final void sendShortG(short s) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)34);
            packetStream.getOutput().writeShort(s);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 125 with selector byte 2, then n as a short.
     */
    public final void sendShortH(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)125);
            packetStream.getOutput().writeByte(2);
            packetStream.getOutput().writeShort(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 56 with no payload.
     */
    public final void sendEmptyB() {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)56);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -65 with one string.
     */
    public final void sendString(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-65);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Built by hand like sendStringF: the -28 header with -125 as the next byte, matching
     * createPacketB(-125), then the string and two bytes. enqueue runs after the empty catch, so
     * it happens even when a write failed.
     */
    public final void sendStringTwoBytes(String string, int n, int n2) {
        PacketStream packetStream = new PacketStream((byte)-28);
        try {
            packetStream.getOutput().writeByte(-125);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
        }
        catch (Exception exception) {
        }
        this.connection.enqueue(packetStream);
    }

    /**
     * Command -19 with one string.
     */
    public final void sendStringL(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-19);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 23 with one string. Command 24 (sendStringK) shares this layout.
     */
    public final void sendStringQ(String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)23);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 17 with one byte.
     */
    public final void sendByteA(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)17);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 99 with one int.
     */
    public final void sendIntE(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)99);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -12 with one byte.
     */
    public final void sendByteB(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)-12);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 13: two bytes, then n3 as a short only when n3 is above 1. The packet therefore
     * varies in length: n3 of 1 or 0 sends just the two bytes, while n3 = 3 appends the short.
     */
    public final void sendTwoBytesCount(int n, int n2, int n3) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)13);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeByte(n2);
            if (n3 > 1) {
                packetStream.getOutput().writeShort(n3);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -119 with no payload.
     */
    public final void sendEmptyF() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-119);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -108 with one short. sendShortByte uses -108 under createPacketC.
     */
    public final void sendShortB(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-108);
            packetStream.getOutput().writeShort(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 117 with a fixed 0 byte written before n.
     */
    public final void sendPrefixedByte(int n) {
        try {
            PacketStream packetStream = new PacketStream((byte)117);
            packetStream.getOutput().writeByte(0);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Command 102: the item's healthLimit byte, then the int.
     */
    public final void sendItemInt(Item2 item2, int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)102);
            packetStream.getOutput().writeByte(item2.healthLimit);
            packetStream.getOutput().writeInt(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -85: byte then int.
     */
    public final void sendByteInt(int n, int n2) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-85);
            packetStream.getOutput().writeByte(n);
            packetStream.getOutput().writeInt(n2);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command -21 with the two strings joined by one space, then the byte, so "ab" and "cd" travel
     * as "ab cd". The join happens before the try, and Java string concatenation turns a null
     * argument into the text "null" instead of throwing.
     */
    public final void sendJoinedStrings(String string, String string2, byte by) {
        PacketStream packetStream = null;
        String joined = string + " " + string2;
        try {
            packetStream = new PacketStream((byte)-21);
            packetStream.getOutput().writeUTF(joined);
            packetStream.getOutput().writeByte(by);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 118: the string first, then the short, the reverse of the parameter order.
     */
    public final void sendStringShort(short s, String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)118);
            packetStream.getOutput().writeUTF(string);
            packetStream.getOutput().writeShort(s);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 119, with the short passed to writeByte rather than writeShort.
     */
    public final void sendShortAsByte(short s) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)119);
            packetStream.getOutput().writeByte(s);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command 122: by, then s passed to writeByte. sendByteN uses the same
     * sub-command with its first byte fixed at 4, so calling this with by = 4 gives the same
     * layout.
     */
    public final void sendTwoBytesD(byte by, short s) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)122);
            packetStream.getOutput().writeByte(by);
            packetStream.getOutput().writeByte(s);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 19 with the healthLimit of each non-null entry and no count. Command 20
     * (sendItemListC) has the same layout.
     */
    public final void sendItemListD(Item2[] item2s) {
        Actions.dialogScreen.reset();
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)19);
            for (int i = 0; i < item2s.length; ++i) {
                if (item2s[i] == null) continue;
                packetStream.getOutput().writeByte(item2s[i].healthLimit);
            }
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command 122 with a fixed first byte of 4, then by.
     */
    public final void sendByteN(byte by) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)122);
            packetStream.getOutput().writeByte(4);
            packetStream.getOutput().writeByte(by);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 92: short then string, with no trailing byte.
     */
    public final void sendShortString(short s, String string) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)92);
            packetStream.getOutput().writeShort(s);
            packetStream.getOutput().writeUTF(string);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketB sub-command -122 with no payload.
     */
    public final void sendEmptyAC() {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketB((byte)-122);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * createPacketC sub-command -103 with one byte.
     */
    public final void sendByteL(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = PacketSender.createPacketC((byte)-103);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
            return;
        }
        finally {
            packetStream.close();
        }
    }

    /**
     * Command 11 with slot n as a byte, followed by a local step: when the equipped item in that
     * slot has category 24, effects are refreshed and a notice is shown. The catch does not
     * return, so this step runs whether or not the send succeeded.
     */
    public final void sendByteSlot(int n) {
        PacketStream packetStream = null;
        try {
            packetStream = new PacketStream((byte)11);
            packetStream.getOutput().writeByte(n);
            this.connection.enqueue(packetStream);
        }
        catch (Exception exception) {
        }
        finally {
            packetStream.close();
        }
        // This check sits outside the try, so an n outside the equipment array throws to the
        // caller after the packet step has already run. A null slot stops the check before
        // category is read.
        if (Player.getGame().equipment[n] != null && Player.getGame().equipment[n].type.category == 24) {
            EffectTypes.getInstance().refresh();
            Notice.show("");
        }
    }

    /**
     * Assigns each string field in turn from its encoded byte array through decodeString. Only the
     * static initializer calls it.
     */
    private static void initStrings() {
        byte[] byArray = new byte[] {};
        packetTagA = PacketSender.decodeString(byArray);
        byArray = new byte[] {};
        packetTagB = PacketSender.decodeString(byArray);
        byArray = new byte[] {};
        packetTagC = PacketSender.decodeString(byArray);
        byArray = new byte[] {};
        systemPropertyKey = PacketSender.decodeString(byArray);
        byArray = new byte[] {58, 49, -113, 7, 5, 0, -110, -106};
        propertyFallback = PacketSender.decodeString(byArray);
        byArray = new byte[] {};
        rmsKey = PacketSender.decodeString(byArray);
        byArray = new byte[] {-94, -38, 0, -101, -94, 26, -90, 15, 49, -118, 69, 72, -107, 39, -90, 111, -107, 63, -76, -4, 80, -104, -11, -50, 97, -69, 125, 71, -55, -15, -107, 47, 120, -109, 97, 98, -86, 55, -22, 10, 16, -77, 1, 105, 47, 21, 68, -18, 53, -97, -18, -15, 69};
        notAllowedMessage = PacketSender.decodeString(byArray);
    }

    // Packet with header -29 followed by a sub-opcode byte
    private static PacketStream createPacketA(byte by) {
        // The returned stream already holds the sub-command, so callers write only their payload.
        // In this class this header carries sub-commands -125, -127 and -122.
        PacketStream packetStream = new PacketStream((byte)-29);
        packetTagA.concat(String.valueOf(by));
        try {
            // An IOException here is ignored, so the caller always gets a stream back.
            packetStream.getOutput().writeByte(by);
        }
        catch (IOException iOException) {
        }
        return packetStream;
    }

    // Packet with header -28 followed by a sub-opcode byte
    private static PacketStream createPacketB(byte by) {
        // Most sub-command senders use this header. A value can mean something else under
        // createPacketC; for example, -79 here is sendEmptyC, while under createPacketC it is
        // sendIntW.
        PacketStream packetStream = new PacketStream((byte)-28);
        packetTagB.concat(String.valueOf(by));
        try {
            packetStream.getOutput().writeByte(by);
        }
        catch (IOException iOException) {
        }
        return packetStream;
    }

    // Packet with header -30 followed by a sub-opcode byte
    private static PacketStream createPacketC(byte by) {
        // Same shape as the other two helpers, with a different header. Sub-command values repeat
        // across helpers, so header and sub-command together identify a message.
        PacketStream packetStream = new PacketStream((byte)-30);
        packetTagC.concat(String.valueOf(by));
        try {
            packetStream.getOutput().writeByte(by);
        }
        catch (IOException iOException) {
        }
        return packetStream;
    }

    // Decodes an obfuscated string; the last two bytes hold a checksum, "" is returned on mismatch
    private static String decodeString(byte[] byArray) {
        // The last two bytes are left out of decoding, so n is the number of text bytes.
        int n = byArray.length - 2;
        byte[] byArray2 = new byte[n];
        byte[] byArray3 = new byte[]{41, 125, -122, 79, -19, -49, 102, -103, -74, -66, -38, -50, 28, 37, 25, 0};
        // Each position i goes through three reversible steps: XOR with (i * 13) & 255, XOR with
        // the key byte at (i * 7 + 3) & 15, then subtract the key byte at i & 15 modulo 256. For i
        // = 5 that means XOR with 65, XOR with key entry 6, then subtract key entry 5.
        for (int i = 0; i < n; ++i) {
            int n2 = byArray[i] & 255;
            n2 ^= i * 13 & 255;
            n2 ^= byArray3[i * 7 + 3 & 15] & 255;
            // Subtraction binds tighter than &, so the difference is masked to 0..255 before the
            // cast, which wraps negative results.
            n2 = n2 - (byArray3[i & 15] & 255) & 255;
            byArray2[i] = (byte)n2;
        }
        int n3 = 0;
        // Rolling hash over the decoded bytes, kept to 16 bits. For decoded bytes 1 and 2 it goes
        // 0, then 1, then 1 * 31 + 2 = 33.
        for (int i = 0; i < n; ++i) {
            n3 = n3 * 31 + (byArray2[i] & 255) & 65535;
        }
        // Compares against the last two input bytes read high byte first, so the 33 above needs
        // trailing bytes 0 and 33.
        if (n3 != ((byArray[n] & 255) << 8 | byArray[n + 1] & 255)) {
            return "";
        }
        try {
            // Any exception from the conversion returns the same result as a checksum mismatch.
            return new String(byArray2, 0, n, "UTF-8");
        }
        catch (Exception exception) {
            return "";
        }
    }
}
