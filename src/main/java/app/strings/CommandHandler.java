/*
 * Dispatches a server update packet on its first byte: 0 rebuilds a player's five building slots,
 * 1 sets or clears the actor shown above a player, and 2 creates or refreshes a timed effect in
 * GameWorld.effects. Cases 0 and 1 resolve the target by id, using the local player when the id
 * matches it and otherwise searching GameWorld, and stop silently if no player is found. Every
 * field comes from packet.getInput() in a fixed order, so reads must match the order in which the
 * sender wrote them. Any exception ends handling quietly, keeping whatever was already applied.
 */
package app.strings;

public final class CommandHandler {

    public final void handleUpdate(DataPacket packet) {
        DataPacket data;
        Player player;
        int bIdx;
        short error;

        try {
            switch (packet.getInput().readByte()) {
            case 0:
                data = packet;
                try {
                    // The player id comes first; the local player is checked before the world
                    // lookup so its own object is updated when the id matches.
                    int puId = data.getInput().readInt();
                    if (Player.getLocalPlayer().id == puId) {
                        player = Player.getLocalPlayer();
                    } else {
                        player = GameWorld.findPlayerById(puId);
                    }

                    if (player == null) {
                        return;
                    }

                    // The slot array is replaced before any slot is read, so a slot whose type
                    // short is negative stays null and a building the player had there before is
                    // dropped.
                    player.buildings = new Building[5];
                    for (bIdx = 0; bIdx < player.buildings.length; bIdx++) {
                        // A negative type short marks an empty slot, and no further fields are
                        // read for it, so the next short read belongs to the next slot.
                        if ((error = data.getInput().readShort()) < 0) {
                            continue;
                        }

                        player.buildings[bIdx] = new Building();
                        // costA records the slot index, and state is fixed at 51 for every
                        // building built from this packet.
                        player.buildings[bIdx].costA = bIdx;
                        player.buildings[bIdx].state = 51;
                        player.buildings[bIdx].type = BuildingRegistry.getType(error);
                        player.buildings[bIdx].tier = data.getInput().readByte();
                        player.buildings[bIdx].endTime = data.getInput().readLong();
                        player.buildings[bIdx].costC = data.getInput().readByte();
                        // The level count is a signed byte; a raw value of 128 or more reads as
                        // negative and the loop then adds no levels.
                        byte c = (byte) data.getInput().readByte();

                        player.buildings[bIdx].levels = new SyncVector();
                        for (int i = 0; i < c; i++) {
                            // Each level is an unsigned byte followed by an int, read in that
                            // order.
                            Level2 l = new Level2(data.getInput().readUnsignedByte(), data.getInput().readInt());
                            player.buildings[bIdx].levels.addElement(l);
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            case 1:
                data = packet;
                try {
                    int k = data.getInput().readInt();
                    if (Player.getLocalPlayer().id == k) {
                        player = Player.getLocalPlayer();
                    } else {
                        player = GameWorld.findPlayerById(k);
                    }
                    if (player == null) {
                        return;
                    }

                    // mT is the actor type, and bIdx is reused here to hold a flag byte; any
                    // nonzero value turns on the second-to-last constructor argument.
                    short mT = data.getInput().readShort();
                    bIdx = data.getInput().readByte();

                    // A zero or negative type removes the player's actor.
                    if (mT <= 0) {
                        player.actor = null;
                        return;
                    }

                    // The actor is placed at the player's x and 40 units above its y, both
                    // truncated to short.
                    short cx = (short) player.posX;
                    short cy = (short) (player.posY - 40);

                    player.actor = new app.strings.Actor2((short) -1, false, false, false, false, false, mT, 1, 0, 0, 0, cx, cy, (byte) 4, (byte) 0, (bIdx != 0), false);
                    // The phase is set after construction, so every actor from this packet starts
                    // in phase 5.
                    player.actor.phase = 5;
                    return;
                } catch (Exception e) {
                    return;
                }
            case 2:
                try {
                    // Fields arrive as id short, name UTF, duration int in seconds, category short
                    // and action byte; a negative duration drops the update only after all fields
                    // are read.
                    short dp = packet.getInput().readShort();
                    String name = packet.getInput().readUTF();
                    int dur = packet.getInput().readInt();
                    short cat = packet.getInput().readShort();
                    byte act = packet.getInput().readByte();
                    if (dur < 0) {
                        return;
                    }

                    Countdown ef = null;
                    int fi = 0;
                    // A linear search finds the first effect with the same id, so only that first
                    // match is updated when duplicates exist.
                    for (fi = 0; fi < GameWorld.effects.size(); fi++) {
                        Countdown f = (Countdown) GameWorld.effects.elementAt(fi);
                        if (f != null && f.effectId == dp) {
                            ef = f;
                            break;
                        }
                    }

                    // An unknown id gets a new Countdown appended, and the fields below are then
                    // set on either the found or the new one.
                    if (ef == null) {
                        ef = new Countdown(dp, cat, dur, name, (byte) act);
                        GameWorld.effects.addElement(ef);
                    }

                    if (ef != null) {
                        ef.text = name;
                        ef.category = cat;
                        // The end time is absolute wall-clock milliseconds: dur 30 gives now plus
                        // 30000. Multiplying by 1000L does the product in long.
                        ef.endTime = System.currentTimeMillis() + (dur * 1000L);
                        // Action -2 marks the effect expired; any other action leaves the expired
                        // flag as it was.
                        if (act == -2) {
                            ef.expired = true;
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
            }
        } catch (Exception e) {
            return;
        }
    }
}
