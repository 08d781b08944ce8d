/*
 * Applies one server update packet, whose first byte picks the kind. Kind 0 replaces a player's
 * five card slots. Kind 1 sets or clears a building drawn above a player. Kind 2 creates or
 * refreshes a countdown in GameState.countdowns, matched by id. Player ids are checked against the
 * local player first, then looked up through GameState. Read failures are swallowed both within
 * each case and around the switch, so a short packet leaves in place whatever was already applied.
 * Other kind values are ignored.
 */
package game3;

public final class ServerUpdateReader {

    public final void applyUpdate(PacketBuffer packet) {
        try {
            // Fields within each case must come in the sender's exact order, because they are read
            // one after another from one stream with no lengths or tags.
            switch (packet.getInput().readByte()) {
                case 0:
                    try {
                        int id = packet.getInput().readInt();

                        // 내 플레이어가 아니면 플레이어 목록에서 찾기
                        Player epl;
                        if (Player.getLocal().playerId == id) {
                            epl = Player.getLocal();
                        } else {
                            epl = GameState.findPlayer(id);
                        }

                        if (epl != null) {
                            // 카드 데이터 초기화
                            epl.cards = new Card[5];

                            for (int slot = 0; slot < epl.cards.length; slot++) {

                                // A negative item id marks an empty slot: nothing more is read and
                                // the slot stays null. Otherwise each card brings level (byte),
                                // timestamp (long), rewardB (byte), a bonus count (byte), and that
                                // many pairs of an unsigned byte type and an int value.
                                short itemId = packet.getInput().readShort();

                                // 아이템 고유번호로 아이템 데이터를 가져오기
                                if (itemId >= 0) {
                                    epl.cards[slot] = new Card();
                                    // cost holds the slot index, and type is 51 for every card
                                    // built here.
                                    epl.cards[slot].cost = slot;
                                    epl.cards[slot].type = 51;

                                    epl.cards[slot].def = CardRegistry.get(itemId);

                                    // 카드 단계 정보
                                    epl.cards[slot].level = packet.getInput().readByte();

                                    // 시간 데이터
                                    epl.cards[slot].timestamp = packet.getInput().readLong();

                                    epl.cards[slot].rewardB = packet.getInput().readByte();

                                    // 추가 효과 정보
                                    byte bonusCount = packet.getInput().readByte();

                                    epl.cards[slot].bonuses = new SyncVector();

                                    // bonusCount is a signed byte, so a count above 127 arrives
                                    // negative and the loop reads no bonus pairs.
                                    for (int b = 0; b < bonusCount; b++) {
                                        int bonusType = packet.getInput().readUnsignedByte();
                                        int bonusValue = packet.getInput().readInt();
                                        epl.cards[slot].bonuses.addElement(new Bonus(bonusType, bonusValue));
                                    }
                                }
                            }

                        }
                    } catch (Exception ept) {
                    }
                    break;
                case 1:
                    try {
                        int id = packet.getInput().readInt();

                        // 내 플레이어가 아니면 플레이어 목록에서 찾기
                        Player epl;
                        if (Player.getLocal().playerId == id) {
                            epl = Player.getLocal();
                        } else {
                            epl = GameState.findPlayer(id);
                        }

                        if (epl != null) {
                            // A positive image number builds a building 40 pixels above the
                            // player's current position, with draw mode 5. Zero or negative
                            // removes the building. A nonzero flag byte becomes true in the
                            // Building argument.
                            short ddImageNo = packet.getInput().readShort();
                            short ddWSheet = (short) packet.getInput().readByte();

                            if (ddImageNo > 0) {
                                // The player's position is copied at this moment, so later moves
                                // of the player do not move the building in this code.
                                epl.building = new Building((short) -1, false, false, false, false, false, ddImageNo, 1, 0, 0, 0, (short) epl.posX, (short) (epl.posY - 40), (byte) 4, (byte) 0, ddWSheet != 0, false);
                                epl.building.drawMode = 5;
                            } else {
                                epl.building = null;
                            }
                        }
                    } catch (Exception ept) {
                    }
                    break;
                case 2:
                    try {
                        short groupId = packet.getInput().readShort();
                        String label = packet.getInput().readUTF();
                        int delaySeconds = packet.getInput().readInt();
                        short maxValue = packet.getInput().readShort();
                        byte type = packet.getInput().readByte();

                        // A negative delay drops the update once all five fields have been read,
                        // and return leaves applyUpdate.
                        if (delaySeconds < 0) {
                            return;
                        }

                        CountdownItem timer = null;
                        // Linear search by iconId in which the first match wins, so with duplicate
                        // ids only the earliest timer is refreshed.
                        for (int i = 0; i < GameState.countdowns.size(); i++) {
                            CountdownItem t = (CountdownItem) GameState.countdowns.elementAt(i);
                            if (t != null && t.iconId == groupId) {
                                timer = t;
                                break;
                            }
                        }

                        if (timer == null) {
                            // A new timer still goes through the block below, which sets label,
                            // slot and endTime for new and existing timers alike.
                            timer = new CountdownItem(groupId, maxValue, delaySeconds, label, type);
                            GameState.countdowns.addElement(timer);
                        }

                        if (timer != null) {
                            timer.label = label;
                            timer.slot = maxValue;
                            // Multiplying by 1000L keeps the product a long. Example: 3,000,000
                            // seconds times 1000 would not fit in an int.
                            timer.endTime = System.currentTimeMillis() + (delaySeconds * 1000L);

                            // Type -2 marks the timer expired. Other types leave the flag as it
                            // was, so a timer once expired stays expired through later refreshes.
                            if (type == -2) {
                                timer.expired = true;
                            }
                        }

                    } catch (Exception ept) {
                    }
                    break;
            }
        } catch (Exception esp) {
        }
    }
}
