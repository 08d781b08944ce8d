/*
 * Decodes server packets whose first byte picks a handler: 0 rebuilds a player's equipped items, 1
 * sets or clears a player's unit, and 2 creates or refreshes a timed buff in EffectTypes.effects.
 * Each reader takes fields from packet.getInput() in a fixed order, so the sender's field layout
 * must match exactly. Unknown type bytes are ignored. A failed read is swallowed, which leaves in
 * place whatever had already been applied.
 */
package app.strings2;

public final class PacketHandler
{
    public final void handlePacket(PacketStream packet)
    {
        byte packetType;
        try
        {
            packetType = packet.getInput().readByte();
        }
        catch(Exception e)
        {
            return;
        }
        switch(packetType)
        {
        case 0: // '\0'
            readEquipment(packet);
            return;

        case 1: // '\001'
            readUnit(packet);
            return;

        case 2: // '\002'
            readTimedBuff(packet);
            return;
        }
    }

    private void readEquipment(PacketStream packet_stream)
    {
        try
        {
            int player_id = packet_stream.getInput().readInt();
            Player player = null;
            // The local player is checked first, then the shared list; an unknown id returns
            // before the rest of the packet is read.
            if(Player.getLocalPlayer().playerId == player_id)
                player = Player.getLocalPlayer();
            else
                player = (EffectTypes.findPlayerById(player_id));
            if(player == null)
                return;
            // All five slots are replaced, so slots the packet leaves empty, or does not reach
            // before a read fails, end up null.
            player.equipped = new Item2[5];
            for(int i = 0; i < ((player.equipped).length); i++)
            {
                // An occupied slot reads a short id, a byte level, a long timestamp, a byte
                // healthMax, a byte effect count, then that many pairs of an unsigned byte id and
                // an int value; healthLimit stores the slot index.
                short item_id;
                // a negative id marks an empty slot
                if((item_id = packet_stream.getInput().readShort()) < 0)
                    continue;
                (player.equipped)[i] = new Item2();
                ((player.equipped)[i]).healthLimit = i;
                (player.equipped)[i].kind = 51;
                ((player.equipped)[i]).type = UnitTypes.get(item_id);
                ((player.equipped)[i]).level = packet_stream.getInput().readByte();
                ((player.equipped)[i]).timestamp = packet_stream.getInput().readLong();
                ((player.equipped)[i]).healthMax = packet_stream.getInput().readByte();
                byte effect_count = packet_stream.getInput().readByte();
                (player.equipped[i]).effects = new ItemList();
                // The count is a signed byte, so a count read as negative adds no effects.
                for(int j = 0; j < effect_count; j++)
                {
                    int effect_id = packet_stream.getInput().readUnsignedByte();
                    int effect_value = packet_stream.getInput().readInt();
                    (player.equipped[i].effects).addElement(new Effect(effect_id, effect_value));
                }

            }

        }
        catch(Exception e) { }
    }

    private void readUnit(PacketStream packet_stream)
    {
        try
        {
            int player_id = packet_stream.getInput().readInt();
            Player player = null;
            if(Player.getLocalPlayer().playerId == player_id)
                player = Player.getLocalPlayer();
            else
                player = EffectTypes.findPlayerById(player_id);
            if(player == null)
                return;
            short unit_type = packet_stream.getInput().readShort();
            // Only whether flags is zero matters; it becomes a boolean passed to the Unit.
            short flags = (short)packet_stream.getInput().readByte();
            // A positive type places a new unit at the player's position shifted by -40 on y, with
            // coordinates narrowed to short; zero or negative removes the unit.
            if(unit_type > 0)
            {
                int pos_x = (short)player.posX;
                int pos_y = (short)((int)player.posY - 40);
                player.unit = new Unit((short)-1, false, false, false, false, false, unit_type, 1, 0, 0, 0, (short)pos_x, (short)pos_y, (byte)4, (byte)0, flags != 0, false);
                player.unit.state = 5;
            }
            else
            {
                player.unit = null;
            }
        }
        catch(Exception e) { }
    }

    private void readTimedBuff(PacketStream packet_stream)
    {
        try
        {
            short icon_id = packet_stream.getInput().readShort();
            String effect_name = packet_stream.getInput().readUTF();
            int effect_duration = packet_stream.getInput().readInt();
            short effect_type = packet_stream.getInput().readShort();
            byte effect_flags = packet_stream.getInput().readByte();
            // A negative duration drops the update after all fields have been read.
            if(effect_duration < 0)
                return;
            TimedBuff effect = null;
            // Buffs are matched by icon id, so a later packet for the same icon updates the
            // existing entry instead of adding another.
            for(int i = 0; i < (EffectTypes.effects).size(); i++)
            {
                TimedBuff existing = (TimedBuff)(EffectTypes.effects).elementAt(i);
                if(existing != null && existing.iconId == icon_id)
                {
                    effect = existing;
                    break;
                }
            }

            if(effect == null)
            {
                effect = new TimedBuff(icon_id, effect_type, effect_duration, effect_name, effect_flags);
                (EffectTypes.effects).addElement(effect);
            }
            if(effect != null)
            {
                effect.name = effect_name;
                effect.kind = effect_type;
                // Duration is in seconds: 30 gives an end time 30000 ms from now. A new buff also
                // passes through these assignments, so both paths end in the same state.
                effect.endTime = System.currentTimeMillis() + (long)effect_duration * 1000L;
                // Only -2 sets expired here, and nothing in this method clears it.
                if(effect_flags == -2)
                    effect.expired = true;
            }
        }
        catch(Exception e) { }
    }
}
