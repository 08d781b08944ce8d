package game.core;

public final class ServerUpdateReader {
    public final void readUpdate(StreamPacket packet) {
        try {
            switch (packet.getInput().readByte()) {

                // --- equipment refresh ---
                case 0:
                    try {
                        int playerId      = packet.getInput().readInt();
                        Player player = null;

                        if (Player.getLocal().playerId == playerId)
                            player = Player.getLocal();
                        else
                            player = AbilityTable.findPlayer(playerId);

                        // This break leaves the switch, so the slot data is never read.
                        if (player == null) break;

                        // The old array is replaced before reading, so a failure partway leaves
                        // the later slots null.
                        player.equipment = new Unit[5];

                        for (int slot = 0; slot < player.equipment.length; ++slot) {
                            short typeCode = packet.getInput().readShort();

                            // A negative code marks an empty slot: the slot stays null and no
                            // further bytes are read for it.
                            if (typeCode < 0) continue;

                            player.equipment[slot]         = new Unit();
                            // upgradeLevel holds the slot index, 0 to 4.
                            player.equipment[slot].upgradeLevel = slot;
                            player.equipment[slot].kind    = 51;
                            player.equipment[slot].type    = UnitTypes.findType(typeCode);
                            player.equipment[slot].grade   = packet.getInput().readByte();
                            player.equipment[slot].endTime = packet.getInput().readLong();
                            player.equipment[slot].count   = packet.getInput().readByte();

                            // A count byte is followed by that many pairs of an unsigned byte and
                            // an int, read in argument order.
                            byte effectCount = packet.getInput().readByte();
                            player.equipment[slot].effects = new SyncVector();

                            for (int e = 0; e < effectCount; ++e)
                                player.equipment[slot].effects.addElement(
                                    new Ability(
                                        packet.getInput().readUnsignedByte(),
                                        packet.getInput().readInt()
                                    )
                                );
                        }
                    }
                    catch (Exception ex) {}
                    break;

                // --- active effect flash ---
                case 1:
                    try {
                        int who  = packet.getInput().readInt();
                        Player player = null;

                        if (Player.getLocal().playerId == who)
                            player = Player.getLocal();
                        else
                            player = AbilityTable.findPlayer(who);

                        if (player == null) break;

                        short intensity = packet.getInput().readShort();
                        // Any non-zero value sets the flash flag passed to the Combatant.
                        short flash     = packet.getInput().readByte();

                        // A positive intensity attaches a Combatant 40 pixels above the player
                        // with 5 ticks; zero or negative removes it.
                        if (intensity > 0) {
                            short startX = (short) player.posX;
                            short startY = (short) (player.posY - 40);

                            player.combatant = new Combatant(
                                (short) -1, false, false, false, false, false,
                                intensity, 1, 0, 0, 0,
                                startX, startY,
                                (byte) 4, (byte) 0,
                                flash != 0, false
                            );
                            player.combatant.ticks = 5;
                        }
                        else {
                            player.combatant = null;
                        }
                    }
                    catch (Exception ex) {}
                    break;

                // --- status effect / buff update ---
                case 2:
                    try {
                        short iconId  = packet.getInput().readShort();
                        String label  = packet.getInput().readUTF();
                        int    secs   = packet.getInput().readInt();
                        short kind   = packet.getInput().readShort();
                        byte  flag   = packet.getInput().readByte();

                        // All five fields are already read, and a negative duration drops the
                        // update.
                        if (secs < 0) break;

                        TimedBuff found = null;

                        // Matches on iconId only and takes the first match.
                        for (int i = 0; i < AbilityTable.statusEffects.size(); ++i) {
                            TimedBuff buff = (TimedBuff) AbilityTable.statusEffects.elementAt(i);

                            if (buff != null && buff.iconId == iconId) { found = buff; break; }
                        }

                        if (found == null) {
                            // A new buff is appended and then receives the same updates as an
                            // existing one.
                            found = new TimedBuff(iconId, kind, secs, label, (byte) flag);
                            AbilityTable.statusEffects.addElement(found);
                        }

                        if (found != null) {
                            found.label   = label;
                            found.kind    = kind;
                            // Multiplying by 1000L keeps the math in long, so 30 seconds gives now
                            // plus 30000 ms without int overflow.
                            found.endTime = System.currentTimeMillis() + secs * 1000L;
                            // Flag -2 marks the buff finished; other flags leave finished
                            // unchanged.
                            if (flag == -2) found.finished = true;
                        }
                    }
                    catch (Exception ex) {}
                    break;
            }
        }
        catch (Exception ex) {}
    }
}
