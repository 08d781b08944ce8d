package app.strings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public abstract class AutoPlayer2 {

	public static boolean busy;

    public static Cooldown activeSkill;
	public static SyncVector pendingTargets;
    public static SyncVector nearbyTiles;
	public static SyncVector nearbyPlayers;
    private static long lastRescueTime;
	private ByteArrayInputStream byteStream;
	private static String slotPrefix;
	private static String slotSuffix;
	private static String rescueMessage;
	private static String debugPrefix;
	private static String blockedMessage;
	private static SyncVector tempTargets;
	private static SyncVector ignoredTargets;
	protected long lastActionTime = 0L;
    public int lastSelectedSlot;
    public AutoPlayer2 autoTargetList;
	private byte pendingAction;
	public int currentTargetId;
	public int savedX;
	public int savedY;
	public boolean isBlocked;
	private int prevX;
	private int prevY;
	public boolean autoEnabled;
    public long sessionExp;
    public int sessionWorld;
    private static int lastTargetId;
    private static int[] cooldownSlots;
    private static long[] cooldownEndTimes;
    private static boolean rescuePending;
    private static long rescueStartTime;
    private boolean pendingAutoFlag;
	public long lastUpdateTime;
	private long lastCheckTime;
	private long lastCastTime;
	private DataInputStream inputStream;

    static {
        initStrings();
        nearbyTiles = new SyncVector();
        nearbyPlayers = new SyncVector();
        tempTargets = new SyncVector();
        lastRescueTime = 0L;
        lastTargetId = -1;
        cooldownSlots = new int[16];
        cooldownEndTimes = new long[16];
        rescuePending = false;
        rescueStartTime = 0L;
        pendingTargets = new SyncVector();
        ignoredTargets = new SyncVector();
        busy = false;
    }

    private static boolean isWithinRange(Player p1, Player p2) {
        if (Math.abs(p1.x - p2.x) > 50 || Math.abs(p1.y - p2.y) > 50) return false;
        return true;
    }

    private void useNextSlot() {
        if (RouteStore.isRouting()) {
            int[] routeIds = RouteStore.getRouteIds();
            int slotIndex = RouteStore.getSlot();
            if (routeIds == null || routeIds.length == 0) {
                selectNextSlot(GameState.currentMenu);
                return;
            }
            if (slotIndex < 0 || slotIndex >= routeIds.length) {
                slotIndex = 0;
            }
            int menuId = routeIds[slotIndex];
            if (GameState.currentMenu != menuId) {
                lastSelectedSlot = menuId;
                selectTarget(menuId);
                if (isCurrentTargetAllowed()) PacketSender.getInstance().sendChat(new StringBuilder(debugPrefix).append(lastSelectedSlot).toString());
            } else {
                slotIndex++;
                if (slotIndex >= routeIds.length) slotIndex = 0;
                RouteStore.setSlot(slotIndex);
            }
        } else {
            selectNextSlot(GameState.currentMenu);
        }
    }

	private static String decodeString(byte[] data) {
		int len = data.length - 2;
		byte[] result = new byte[len];
		// placeholder key bytes
		byte[] key = new byte[16];
		for (int i = 0; i < len; i++) {
			int b = (data[i] & 255) ^ (i * 13 & 255) ^ (key[i * 7 + 3 & 15] & 255);
			result[i] = (byte) (b - (key[i & 15] & 255) & 255);
		}
		int hash = 0;
		for (int i = 0; i < len; i++) {
			hash = hash * 31 + (result[i] & 255) & 65535;
		}
		int b1 = data[len] & 255;
		int b2 = data[len + 1] & 255;
		if (hash != (b1 << 8 | b2)) {
			return "";
		} else {
			try {
				return new String(result, 0, len, "UTF-8");
			} catch (Exception e) {
				return "";
			}
		}
	}

	public static void assignTargets(StatTable skill) {
        if (nearbyTiles.size() > 0 || nearbyPlayers.size() > 0) {
            Actor[] arr = new Actor[nearbyTiles.size() + nearbyPlayers.size()];
            for (int i = 0; i < nearbyTiles.size(); ++i) {
                arr[i] = new Actor();
                arr[i].sequence = GameWorld.sequences[skill.count - 1];
                arr[i].view = (Actor2)nearbyTiles.elementAt(i);
            }
            for (int j = 0; j < nearbyPlayers.size(); ++j) {
                arr[j + nearbyTiles.size()] = new Actor();
                arr[j + nearbyTiles.size()].sequence = GameWorld.sequences[skill.count - 1];
                arr[j + nearbyTiles.size()].owner = (Player)nearbyPlayers.elementAt(j);
            }
            if (arr.length > 1) {
                TileInfo loc = new TileInfo();
                if (arr[0].view != null) {
                    loc = new TileInfo(arr[0].view.tileX, arr[0].view.tileY);
                } else if (arr[0].owner != null) {
                    loc = new TileInfo(arr[0].owner.x, arr[0].owner.y);
                }
                SyncVector vec = new SyncVector();
                int i = 1;
                while (i < arr.length) {
                    if (arr[i].view != null) {
                        vec.addElement(new TileInfo(arr[i].view.tileX, arr[i].view.tileY));
                    } else if (arr[i].owner != null) {
                        vec.addElement(new TileInfo(arr[i].owner.x, arr[i].owner.y));
                    }
                    if (i > 5) break;
                    ++i;
                }
                BranchSprite.spawnBranches(vec, loc, true, Player.current().getBranchCount());
            }
            Player.current().actorsBuffer = arr;
        }
    }

	@Override
	public abstract String toString();

	public static void tryUseRescueItem() {
		if (!hasMatchingState(BuildingRegistry.getType((short) 275)) && AutoPlayer.findPlayerById(275) != null) {
			PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(275).itemSlot);
			GameUtil.sleepMs(200L);
			hasMatchingState(BuildingRegistry.getType((short) 275));
		} else if (!hasMatchingState(BuildingRegistry.getType((short) 276)) && AutoPlayer.findPlayerById(276) != null) {
			PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(276).itemSlot);
			GameUtil.sleepMs(200L);
			hasMatchingState(BuildingRegistry.getType((short) 276));
		} else if (!hasMatchingState(BuildingRegistry.getType((short) 277)) && AutoPlayer.findPlayerById(277) != null) {
			PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(277).itemSlot);
			GameUtil.sleepMs(200L);
			hasMatchingState(BuildingRegistry.getType((short) 277));
		} else if (!hasMatchingState(BuildingRegistry.getType((short) 278)) && AutoPlayer.findPlayerById(278) != null) {
			PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(278).itemSlot);
			GameUtil.sleepMs(200L);
			hasMatchingState(BuildingRegistry.getType((short) 278));
		}
	}

	public final void setPendingAction(byte action) {
		this.pendingAction = action;
	}

	static Player findNearestTarget() {
		for (int i = 0; i < GameWorld.players.size(); ++i) {
            Player p = (Player)GameWorld.players.elementAt(i);
            if (p != null && !p.isDead() && (p.role == 3 || Player.current().groupId == p.allyGroupId || p.role == 1)) {
                return p;
            }
        }
		return null;
	}

    public static void queueTarget(Actor2 tile) {
        if (tile.enabled || tile.status != 0 && tile.priority != 3 && tile.level != tile.getDef().baseLevel) {
            if (!tile.enabled && tile.priority == 0) {
                if (tile.level == 10 * tile.getDef().baseLevel) {
                    tile.priority = 1;
                } else if (tile.level == 100 * tile.getDef().baseLevel || tile.kind == 89) {
                    tile.priority = 2;
                } else {
                    return;
                }
            }
            if (!AutoPlayer2.pendingTargets.contains(tile)) {
                AutoPlayer2.pendingTargets.addElement(tile);
            }
        }
    }

	protected static boolean hasActiveBuff() {
		Player my = Player.current();
		if (my.hasEffects) {
			for (int i = 0; i < my.effects.size(); ++i) {
				ScheduledEffect effect = (ScheduledEffect) my.effects.elementAt(i);
				if (effect != null && effect.template.kind == 10 && effect.template.subKind == 14) {
					return true;
				}
			}
		}
		return false;
	}

	private static void initStrings() {
		slotPrefix = decodeString(new byte[] {});
		slotSuffix = decodeString(new byte[] {});
		rescueMessage = decodeString(new byte[] {});
		debugPrefix = decodeString(new byte[] {});
		blockedMessage = decodeString(new byte[] {});
	}

	protected void onStart() {
	}

	private static boolean hasMatchingState(BuildingType state) {
		Player player = Player.current();
		for (int i = 0; i < player.effects.size(); ++i) {
            ScheduledEffect effect = (ScheduledEffect)player.effects.elementAt(i);
            if (effect == null || effect.template.id != state.price) continue;
            return true;
        }
		return false;
	}

	// A negative flag set accepts every priority; otherwise the priority's bit must be set.
	private static boolean isSlotUsable(int kind, int flags) {
		return flags < 0 || kind == 0 && (flags & 1) > 0 || kind == 1 && (flags & 2) > 0
				|| kind == 2 && (flags & 4) > 0 || kind == 3 && (flags & 8) > 0;
	}

	public static void updateRescue(Actor2 tile) {
		SyncVector list = new SyncVector();
		if (tile == null) {
			return;
		}
		if (!Player.moveTo(tile.tileX, tile.tileY)) {
			return;
		}
		Player.current().currentTarget = tile;
		list.addElement(Player.current().currentTarget);
		Cooldown cooldown = Player.current().cooldown;
		if (System.currentTimeMillis() - cooldown.startTime >= cooldown.cooldownMs) {
            cooldown.startTime = System.currentTimeMillis();
            PacketSender.getInstance().sendPlacement(list, new SyncVector(), 1);
            cooldown.cooling = true;
            Player my = Player.current();
            my.energy -= cooldown.tier;
            if (my.energy < 0) {
                my.energy = 0;
            }
			if (!AutoPlayer.autoFightEnabled) {
                my.useSkill(GameWorld.skillIds[cooldown.owner.skillId], 0);
            }
		}
	}

	public static void setRescueTarget(Player target) {
		Player.current().currentTarget = null;
		Player.current().resetMovement();
		Player.current().currentSlot = null;
		Player.current();
		Player.moveRequested = true;
		Player.current().targetPlayer = target;
	}

	private boolean isCurrentTargetAllowed() {
		if (autoEnabled && GameWorld.party.size() > 0) {
			Listing entry = (Listing) GameWorld.party.firstElement();
			if (entry.groupId == Player.current().groupId) {
                return true;
            }
		}
		return false;
	}

	protected final void moveToTarget(Actor2 tile) {
		if (tile == null) {
			return;
		}
		int destX = tile.pixelX;
		int destY = tile.pixelY;
		Player my = Player.current();
		if (GameState.currentMap == 35) {
			if (tile.pixelX == 1428 && tile.pixelY == 528) {
				destX = 1452;
				destY = 552;
			} else if (tile.pixelX == 1284 && tile.pixelY == 528) {
				destX = 1308;
				destY = 552;
			} else if (tile.pixelX == 1836 && tile.pixelY == 648) {
				destX = 1812;
				destY = 672;
			}
		} else if (GameState.currentMap == 37) {
			if ((tile.pixelX == 876 || tile.pixelX == 900) && tile.pixelY == 408) {
				destX = 900;
				destY = 432;
			} else if ((tile.pixelX == 828 || tile.pixelX == 852) && tile.pixelY == 360) {
				destX = 852;
				destY = 384;
			} else if ((tile.pixelX == 924 || tile.pixelX == 876) && tile.pixelY == 624) {
				destX = 924;
				destY = 648;
			} else if ((tile.pixelX == 732 && tile.pixelY == 600) || (tile.pixelX == 756 && tile.pixelY == 576)) {
				destX = 756;
				destY = 600;
			}
		}

		if (Player.canMoveTo(destX, GameState.fitY(destX, destY))) {
			this.prevX = savedX;
			this.prevY = savedY;
			savedX = my.x;
			savedY = my.y;
			my.currentTarget = tile;
			GameUtil.sleepMs(10L);
		} else {
			my.currentTarget = null;
		}
	}

	public static void clearPending() {
		AutoPlayer2.pendingTargets.removeAllElements();
	}

	public void attackNearby(int skillId) {
		Player my = Player.current();
		if (isCasting()) {
			return;
		}
		if (AutoPlayer.combatEnabled) {
			pickupNearby(my, skillId);
			return;
		}
		AutoPlayer2.tempTargets.removeAllElements();
		boolean isJy = this instanceof AutoBattler;
		int myState = buildFlags(Player.screenX, Player.screenY, Player.screenLayer);

		for (int i = 0; i < GameWorld.slots.size(); ++i) {
			Animation slot = (Animation) GameWorld.slots.elementAt(i);
			if (!slot.done && (my.zone.zoneType == 1 && slot.template.id == 218 || (AutoPlayer.isProtectedItem(slot.template)
					|| slot.template.id == skillId || isJy && AutoBattler.state == 4 && slot.template.category == 26)
					&& (AutoPlayer.countEmptySlots2() > 2 || slot.template.category == 19
							|| slot.template.visible && AutoPlayer.hasItemAt(slot.template.id)))
					&& !hasNearbyPending(myState, slot.targetX, slot.targetY) && !isPointIgnored(slot.targetX, slot.targetY)
					&& (AutoPlayer.lastStateX < 0 || MathUtil.distance(my.x, my.y, slot.targetX, slot.targetY) < AutoPlayer.lastStateX)) {
				tempTargets.addElement(slot);
			}
		}

		if (tempTargets.size() > 0) {
			int savedX = my.x;
			int savedY = my.y;
			Actor2 originalTarget = my.currentTarget;

			targets:
			for (int i = 0; i < AutoPlayer2.tempTargets.size(); ++i) {
				Animation slot = (Animation) AutoPlayer2.tempTargets.elementAt(i);
				Player.moveTo(slot.targetX, GameState.fitY(slot.targetX, slot.targetY));
				my.currentSlot = slot;
				int tries = 0;

				while (tries < 4 && slot.stage != 2 && !slot.done) {
					PacketSender.getInstance().sendWidth(slot.typeId);
					PacketSender.getInstance().sendWidth(slot.typeId);
					if (WaitGate2.waitShortWasWoken()) {
						break;
					}
					// stop picking up when the spot is blocked or the player died
					if (isPointIgnored(my.x, my.y) || my.hp <= 0) {
						break targets;
					}
					++tries;
				}
				slot.done = true;
				slot.startTime = System.currentTimeMillis();
			}

			Player.moveTo(savedX, savedY);
			my.currentTarget = originalTarget;
		}
	}

	public static void clearIgnored() {
		ignoredTargets.removeAllElements();
	}

	private boolean isPointIgnored(int x, int y) {
		if (Player.hasPendingFlag) {
			for (int i = 0; i < ignoredTargets.size(); ++i) {
                Player p = (Player)ignoredTargets.elementAt(i);
                if (!AutoPlayer2.isPlayerDead(p) && MathUtil.absValue(x - p.x) <= 300 && MathUtil.absValue(y - p.y) <= 300) {
                    return true;
                }
            }
			return false;
		}
		return false;
	}

	protected void checkWaitState() {
		if (!autoEnabled) {
            return;
        }
		if (this instanceof WalkTask) {
            return;
        }
		if (GameWorld.party.size() == 0) {
            return;
        }
		Listing leaderEntry = (Listing) GameWorld.party.firstElement();
        Player myPlayer = Player.current();
		if (myPlayer.groupId == leaderEntry.groupId) {
            return;
        }
		Player leader = leaderEntry.player;
		if (leader != null && leader.hp > 0) {
            Actor2 leaderTarget = leader.currentTarget;
            if (leaderTarget != null && leaderTarget.amount > 0 && leaderTarget.status != 0) {
                myPlayer.currentTarget = leaderTarget;
            }
        }
	}

	protected Actor2 findBestTarget(Player my, int kind, int flags, Player leader, boolean active) {
		if (AutoPlayer.renderer && AutoPlayer.inventory[GameState.currentMap].size() > 0) {
			walkSlots(flags, active);
			return findTileAt(my.x, my.y);
		}

		SyncVector buffer = GameWorld.targets;
		Actor2 best = null;
		int bestKey = -1, bestDist = -1, skip = -1;
		for (int i = 0; i < buffer.size(); ++i) {
			Actor2 tile = (Actor2) buffer.elementAt(i);

			if (tile == null || tile.amount <= 0 || tile.status == 0 ||
				tile.status == 1 || !isTileValid(tile, kind) ||
								!isSlotUsable(tile.priority, flags) ||
								Filter.isBelowThreshold(tile) ||
								(leader != null &&
									(leader.groupId != Player.current().groupId  &&
											MathUtil.distance(tile.pixelX, tile.pixelY, leader.x, leader.y) > 1000)
									) ||
								hasNearbyPending(flags, tile.tileX, tile.tileY) ||
								isPointIgnored(tile.tileX, tile.tileY)) {
					continue;
            }

			boolean useX = false;
			if (!isBlocked) {
				if (AutoPlayer.lastIndex == -1 ||
						MathUtil.distance(AutoPlayer.slotLimit, AutoPlayer.lastIndexB, tile.pixelX,
                                tile.pixelY) <= AutoPlayer.lastIndex) {
                    useX = true;
                 }
			} else if (currentTargetId == 157 || currentTargetId == 158 || currentTargetId == 159) {
				if (tile.enabled) {
					best = tile;
					break;
				}
			} else if (bestDist == -1 || tile.priority < bestKey || tile.pixelY < bestDist
                        || tile.pixelY == bestDist && tile.pixelX < skip) {

				bestKey = tile.priority;
				bestDist = tile.pixelY;
				skip = tile.pixelX;
				best = tile;
			}

            if (useX){
				// count usable targets clustered around this one
				int cluster = 0;
				for (int j = 0; j < buffer.size(); ++j) {
					Actor2 neighbor = (Actor2) buffer.elementAt(j);
					if (neighbor != null && neighbor.amount > 0 &&
                            neighbor.status != 0 &&
							neighbor.status != 1 &&
							isTileValid(tile, kind) &&
                            isSlotUsable(tile.priority, flags) &&
							!Filter.isBelowThreshold(tile) &&
							MathUtil.absValue(neighbor.tileX - tile.tileX) <= 100 &&
							MathUtil.absValue(neighbor.tileY - tile.tileY) <= 50) {
                        ++cluster;
                    }
				}

				if (cluster > activeSkill.ticks) {
                    cluster = activeSkill.ticks;
                }

				int key = tile.priority << 4 | cluster & 15;
				int dist = leader != null && leader.groupId != Player.current().groupId ?
										MathUtil.distance(leader.x, leader.y, tile.pixelX, tile.pixelY) :
										MathUtil.distance(my.x, my.y, tile.pixelX, tile.pixelY);

				if (key > bestKey || key == bestKey && dist < bestDist) {
					bestKey = key;
					bestDist = dist;
					best = tile;
				}
            }
		}

		if (best != null) {
			if (GameState.isLoading(GameState.currentMap)) {
				if (!best.enabled) {
					moveToTarget(best);
					return best;
				} else {
					return null;
				}
			} else {
				moveToTarget(best);
				return best;
			}
		} else {
			long idle = System.currentTimeMillis() - lastActionTime;
			if (idle >= 1000L && !hasPendingAround()) {
				if (isBlocked) {
					int startSlot = GameState.findStartIndex(GameState.currentMap);
					if (startSlot >= 0) {
						currentTargetId = startSlot;
					}

					savedY = -1;
					savedX = -1;
				} else if (active && RouteStore.useAutoStop()) {
					useNextSlot();
				}
			}

			return null;
		}
	}

	public final void setInputData(byte[] data) {
		byteStream = new ByteArrayInputStream(data);
		inputStream = new DataInputStream(byteStream);
	}

	protected static void refreshTargets(boolean active) {
		Player my = Player.current();

		if (AutoPlayer.dirty && my.focusCount > 0) {
			AutoPlayer2.pendingTargets.removeAllElements();
			AutoPlayer2.busy = false;
			WaitGate2.enabled = true;
			PacketSender.getInstance().sendNotify();
			WaitGate2.enabled = false;
		} else {
			if (active) {
				if (rescuePending) {
					if (System.currentTimeMillis() - rescueStartTime < 2000L) {
						return;
					}

					rescuePending = false;
				} else if (Player.partyMode && GameWorld.party.size() > 0) {
					for (int i = 0; i < GameWorld.party.size(); ++i) {
                        Listing entry = (Listing)GameWorld.party.elementAt(i);

                        if (entry.groupId != my.groupId && entry.player != null && entry.player.hp > 0 && entry.player.zone.zoneType == 6) {
							AutoPlayer.log(rescueMessage);
							rescueStartTime = System.currentTimeMillis();
							rescuePending = true;
							return;
						}
					}
				}
			}

			AutoPlayer2.pendingTargets.removeAllElements();
			AutoPlayer2.busy = false;
			WaitGate2.enabled = true;
			PacketSender.getInstance().sendHold();
			GameState.reset();
			WaitGate2.enabled = false;
		}
	}

    private static boolean isCooledDown(int id, long now) {
		for (int i = 0; i < cooldownSlots.length; ++i) {
			if (cooldownSlots[i] == id && now < cooldownEndTimes[i]) {
                return true;
            }
        }

		return false;
	}

    private static Player findClosestPlayer(Player excludePlayer) {
		Player closest = null;
		Player referencePlayer = excludePlayer;
		int centerX = excludePlayer.x;
		int centerY = excludePlayer.y;
		int bestDistance = -1;

		Player my = Player.current();
		int left = centerX - my.halfWidth() - 10;
		int right = centerX + my.halfWidth() + 10;
		int up = 0;
		int down = 0;
		if (my.zone.zoneType == 0 || my.zone.zoneType == 1 || my.zone.zoneType == 3 || my.zone.zoneType == 5) {
			up = centerY - my.halfHeight() - 40;
			down = centerY + my.halfHeight() + 40;
		} else {
			up = centerY - my.halfHeight();
			down = centerY + my.halfHeight();
		}

		for (int i = 0; i < GameWorld.players.size(); ++i) {
			Player candidate = (Player) GameWorld.players.elementAt(i);
			int dx = Math.abs(centerX - candidate.x);
			int dy = Math.abs(centerY - candidate.y);
			int distance = dx > dy ? dx : dy;

			if (candidate != null && left <= candidate.x && candidate.x <= right && up <= candidate.y
					&& candidate.y <= down && !isPlayerDead(candidate) && canTargetPlayer(my, candidate)
					&& !AutoPlayer.isFriend(candidate.name) && !AchievementManager.containsItem(candidate.name)) {
				if (bestDistance == -1 || distance < bestDistance) {
					bestDistance = distance;
					closest = candidate;
				}
			}
		}

		referencePlayer.targetPlayer = closest;
		return closest;
	}

	private static Player findPlayerTarget() {
        Player result = null;
		Player my = Player.current();

        for (int i = 0; i < GameWorld.players.size(); ++i) {
            Player candidate = (Player) GameWorld.players.elementAt(i);
            if ((candidate != null) && !isPlayerDead(candidate) && candidate != Player.current()) {
                if (GameState.isBattleMode()) {
                    if (!candidate.isDead() && !AchievementManager.containsItem(candidate.name)) {
                        if (my.role == 4 && candidate.role == 5 || my.role == 5 && candidate.role == 4) {
                            if (!anyPlayerMatches()) {
                                Player.current().targetPlayer = candidate;
                                return candidate;
                            }
                            if (NameListMenu.containsName(candidate.name)) {
                                Player.current().targetPlayer = candidate;
                                return candidate;
                            }
                        }
                    }
                } else if (!AutoPlayer.isFriend(candidate.name) && !AchievementManager.containsItem(candidate.name)) {
                    if (SettingsForm5.levelIndex == 2) {
                        if (candidate.role == 3 || Player.current().groupId == candidate.allyGroupId || candidate.role == 1) {
                            if (SettingsForm5.modeIndex == 1) {
                                if (SettingsForm5.difficultyIndex == 1) {
                                    if (NameListMenu.containsName(candidate.name) && AutoPlayer2.isPlayerInArea(candidate)) {
                                        result = candidate;
                                        break;
                                    }
                                } else if (NameListMenu.containsName(candidate.name)) {
                                    result = candidate;
                                    break;
                                }
                            } else if (SettingsForm5.difficultyIndex == 1) {
                                if (AutoPlayer2.isPlayerInArea(candidate)) {
                                    result = candidate;
                                    break;
                                }
                            } else {
                                result = candidate;
                                break;
                            }
                        }
						continue;
                    }

                    if (SettingsForm5.modeIndex == 1) {
                        if (SettingsForm5.difficultyIndex == 1) {
                            if (NameListMenu.containsName(candidate.name) && AutoPlayer2.isPlayerInArea(candidate)) {
                                result = candidate;
                                break;
                            }
                        } else if (NameListMenu.containsName(candidate.name)) {
                            result = candidate;
                            break;
                        }
                        continue;
                    }

                    if (SettingsForm5.difficultyIndex == 1) {
                        if (AutoPlayer2.isPlayerInArea(candidate)) {
                            result = candidate;
                            break;
                        }
                        continue;
                    }

                    result = candidate;
                    break;
                }
            }
		}

		if (result != null) Player.current().targetPlayer = result;
        return result;
	}

	private static boolean canTargetPlayer(Player my, Player candidate) {
		if (candidate.state != 14 && candidate.state != 5 && candidate.state != 15
				&& (candidate.role == 3 || my.role == 3 || candidate.role == 1 && my.role == 1 || candidate.role == 5
						&& my.role == 4 || candidate.role == 4 && my.role == 5 || my.allyGroupId >= 0
						&& my.allyGroupId == candidate.groupId || my.enemyGroupId >= 0
						&& my.enemyGroupId == candidate.groupId || candidate.allyGroupId >= 0
						&& candidate.allyGroupId == my.groupId)) {
			return true;
		}
		return false;
	}

	private static boolean isPlayerInArea(Player p) {
		Player player = Player.current();
        int cX = player.x;
        int cY = player.y;
        int left = cX - player.halfWidth();
        int right = cX + player.halfWidth();
        int up = cY - player.halfHeight();
        int down = cY + player.halfHeight();
        int dx = Math.abs(cX - p.x);
        int dy = Math.abs(cY - p.y);
        if (p != null && left <= p.x && p.x <= right && up <= p.y && p.y <= down) return true;
        return false;
	}

	protected final void handleTimedAction() {
		try {
			switch (pendingAction) {
				case 60:
				case 61:
					if (Player.current().cooldown != null && Player.current().groupId == inputStream.readInt() && Player.current().mana > Player.current().cooldown.tier) {
						Player.current().mana -= Player.current().cooldown.tier;
                    }
					break;
				default:
					break;
			}
		} catch (Exception e) {
		}
	}

	public static void removePending(Actor2 tile) {
		pendingTargets.removeElement(tile);
	}

	protected final void attackLoop(int kind, int flags) {
		Player player = Player.current();
		if (isCasting()) {
			return;
		}

		Player leader;
		if (!autoEnabled || GameWorld.party.size() <= 0) {
			leader = null;
		} else {
			leader = ((Listing) GameWorld.party.firstElement()).player;
		}

		boolean active = !autoEnabled || AutoPlayer.statusText == null
				|| player.name.equals(AutoPlayer.statusText);
		Actor2 tile = player.currentTarget;

		if (AutoPlayer.renderer && AutoPlayer.inventory[GameState.currentMap].size() > 0
				&& AutoPlayer.lastCountN < 0) {
			walkSlots(flags, active);
			return;
		}

		boolean ignore = false;
		boolean idleFallback = hasNearbyPending(flags, player.x, player.y);
		boolean playerDead = isPointIgnored(player.x, player.y);
		boolean targetDead = tile != null && hasNearbyPending(flags, tile.tileX, tile.tileY);

		if (idleFallback || playerDead || targetDead) {
			AutoPlayer.log(blockedMessage);
			boolean handledBlock;
			if (!idleFallback && !targetDead || !(this instanceof AutoBattler) && !(this instanceof Mage)) {
				if (RouteStore.useAutoStop() && active) {
					useNextSlot();
					handledBlock = true;
				} else {
					handledBlock = false;
				}
			} else {
				handledBlock = false;
			}

			if (handledBlock) {
				return;
			}

			ignore = true;
            tile = null;
		}

		if (tile == null || tile.status == 0 || tile.amount <= 0 || Filter.isBelowThreshold(tile)
				|| !isTileValid(tile, kind) || !isSlotUsable(tile.priority, flags)
				|| System.currentTimeMillis() - lastActionTime > 5000L) {
			tile = findBestTarget(player, kind, flags, leader, active);
		}

		if (tile == null && ignore && prevX > 0 && prevY > 0) {
			Player.moveTo(prevX, prevY);
		}

		// revive a dead party member with the first revive skill
		if (Player.partyMode && GameWorld.party.size() > 0 && player.zone.zoneType == 6 && player.hp > 0) {
			for (int i = 0; i < player.skillSlots.size(); ++i) {
				Cooldown skill = (Cooldown) player.skillSlots.elementAt(i);
				if (skill != null && skill.owner.category == 4) {
					if (!skill.isCoolingDown()) {
						for (int j = 0; j < GameWorld.party.size(); ++j) {
							Listing entry = (Listing) GameWorld.party.elementAt(j);
							if (entry.groupId != player.groupId && entry.player != null
									&& entry.player.hp <= 0) {
								Player target = entry.player;
								if (Math.abs(player.x - target.x) > 50 || Math.abs(player.y - target.y) > 50) {
									Player.moveTo(target.x, target.y);
								}
								GameUtil.sleepMs(500L);
								PacketSender.getInstance().sendCountC(entry.groupId);
								skill.startTime = System.currentTimeMillis();
								skill.cooling = true;
								player.useSkill(GameWorld.skillIds[skill.owner.skillId], 0);
								GameUtil.sleepMs(1000L);
								return;
							}
						}
					}
					break;
				}
			}
		}

		if (Player.lootMode && !isBlocked && (tile == null || tile.priority == 0 && (flags & 6) != 0)) {
			boolean normal = (flags & 2) != 0;
			boolean epic = (flags & 4) != 0;

			for (int i = 0; i < pendingTargets.size(); ++i) {
				Actor2 pending = (Actor2) pendingTargets.elementAt(i);
				if (pending.amount > 0 && pending.status != 0 && pending.status != 1
						&& !hasNearbyPending(flags, pending.tileX, pending.tileY)
						&& !isPointIgnored(pending.tileX, pending.tileY) && isTileValid(pending, kind)
						&& (normal && pending.priority == 1 || epic && pending.priority == 2)
						&& !Filter.isBelowThreshold(pending)) {
					tile = pending;
					moveToTarget(pending);
					break;
				}
			}
		}

		if (activeSkill != null) {
			Cooldown skill = activeSkill;
			if (skill.isCoolingDown()) {
				if (AutoPlayer.hasItemAt(545) && Player.bonusActive) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown extra = (Cooldown) player.activeSkills.elementAt(i);
						if (extra != null && extra.owner.skillId >= 67 && extra.owner.skillId <= 72
								&& System.currentTimeMillis() - extra.startTime >= extra.cooldownMs - 300L) {
							skill = extra;
							break;
						}
					}
				}

				if (Player.altMode) {
					if (player.zone.zoneType == 6) {
						for (int i = 0; i < player.activeSkills.size(); ++i) {
							Cooldown extra = (Cooldown) player.activeSkills.elementAt(i);
							if (extra != null && extra.owner.category == 2 && (extra.owner.skillId < 67 || extra.owner.skillId > 72)
									&& System.currentTimeMillis() - extra.startTime >= extra.cooldownMs - 300L) {
								skill = extra;
								GameUtil.sleepMs(500L);
							}
						}
					}

					if (player.zone.zoneType == 4) {
						for (int i = 0; i < player.activeSkills.size(); ++i) {
							Cooldown extra = (Cooldown) player.activeSkills.elementAt(i);
							if (extra != null && extra.owner.category == 2 && extra.owner.category != 31
									&& System.currentTimeMillis() - extra.startTime >= extra.cooldownMs - 300L) {
								skill = extra;
								GameUtil.sleepMs(500L);
							}
						}
					}

					if (player.zone.zoneType == 3) {
						for (int i = 0; i < player.activeSkills.size(); ++i) {
							Cooldown extra = (Cooldown) player.activeSkills.elementAt(i);
							if (extra != null && extra.owner.skillId == 25
									&& System.currentTimeMillis() - extra.startTime >= extra.cooldownMs - 300L) {
								skill = extra;
								GameUtil.sleepMs(500L);
							}
						}
					}

					if (player.zone.zoneType == 2) {
						for (int i = 0; i < player.activeSkills.size(); ++i) {
							Cooldown extra = (Cooldown) player.activeSkills.elementAt(i);
							if (extra != null && extra.owner.skillId == 13
									&& System.currentTimeMillis() - extra.startTime >= extra.cooldownMs - 300L) {
								skill = extra;
								GameUtil.sleepMs(500L);
							}
						}
					}

					if (player.zone.zoneType == 1) {
						for (int i = 0; i < player.activeSkills.size(); ++i) {
							Cooldown extra = (Cooldown) player.activeSkills.elementAt(i);
							if (extra != null && (extra.owner.skillId == 7 || extra.owner.skillId == 6)
									&& System.currentTimeMillis() - extra.startTime >= extra.cooldownMs - 300L) {
								skill = extra;
								GameUtil.sleepMs(500L);
							}
						}
					}

					if (player.zone.zoneType == 5) {
						for (int i = 0; i < player.activeSkills.size(); ++i) {
							Cooldown extra = (Cooldown) player.activeSkills.elementAt(i);
							if (extra != null && (extra.owner.skillId == 42 || extra.owner.skillId == 43)
									&& System.currentTimeMillis() - extra.startTime >= extra.cooldownMs - 300L) {
								skill = extra;
								GameUtil.sleepMs(500L);
							}
						}
					}
				}
			}

			if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
				if (skill.owner.category == 2) {
					PacketSender.getInstance().sendShortA(skill.owner.skillId);
					PacketSender.getInstance().sendPlayerDetail();
					skill.startTime = System.currentTimeMillis();
					skill.cooling = true;
					GameUtil.sleepMs(500L);
					return;
				}

				if (tile != null && tile.amount > 0 && isTileValid(tile, kind) && isSlotUsable(tile.priority, flags)) {
					if (skill.owner.category != 1 && skill.owner.category != 3
							|| MathUtil.absValue(player.x - tile.pixelX) <= skill.baseMax + 30
							&& MathUtil.absValue(player.y - tile.pixelY) <= skill.baseCount + 30) {
						int rangeX = skill.baseMax;
						int rangeY = skill.baseCount;
						nearbyTiles.removeAllElements();
						nearbyPlayers.removeAllElements();
						nearbyTiles.addElement(tile);

						for (int i = 0; i < GameWorld.targets.size() && nearbyTiles.size() + nearbyPlayers.size() < skill.ticks; ++i) {
							Actor2 current = (Actor2) GameWorld.targets.elementAt(i);
							if (current.status != 0 && current.status != 1 && !current.equals(tile)
									&& tile.pixelX - 100 <= current.pixelX && current.pixelX <= tile.pixelX + 100
									&& tile.pixelY - 50 <= current.pixelY && current.pixelY <= tile.pixelY + 50
									&& isSlotUsable(current.priority, flags) && isTileValid(current, kind)) {
								nearbyTiles.addElement(current);
							}
						}

						for (int i = 0; i < GameWorld.players.size() && nearbyTiles.size() + nearbyPlayers.size() < skill.ticks; ++i) {
							Player current = (Player) GameWorld.players.elementAt(i);
							if (current.hp > 0 && current.state != 14 && current.state != 5
									&& current.state != 15
									&& (current.role == 3 || player.role == 3 || current.role == 1
											&& player.role == 1 || player.allyGroupId >= 0
											&& player.allyGroupId == current.groupId || player.enemyGroupId >= 0
											&& player.enemyGroupId == current.groupId || current.allyGroupId == player.groupId)
									&& !AutoPlayer.isFriend(current.name)
									&& tile.tileX - rangeX <= current.x && current.x <= tile.tileX + rangeX
									&& tile.tileY - rangeY <= current.y && current.y <= tile.tileY + rangeY) {
								nearbyPlayers.addElement(current);
							}
						}

						PacketSender.getInstance().sendShortA(skill.owner.skillId);
						PacketSender.getInstance().sendPlacement(nearbyTiles, new SyncVector(), 1);
						skill.startTime = System.currentTimeMillis();
						skill.cooling = true;

						if (!AutoPlayer.autoFightEnabled) {
							int skillId = AutoPlayer.overrideEnabled && AutoPlayer.overrideSkill > 0 && AutoPlayer.overrideSkill < GameWorld.skillIds.length ? AutoPlayer.overrideSkill : (int) skill.owner.skillId;
							player.useSkill(GameWorld.skillIds[skillId], 0);
						}

						lastActionTime = System.currentTimeMillis();
						return;
					}
					moveToTarget(tile);
				}
			}
		}
	}

	static boolean anyPlayerMatches() {
        for (int i = 0; i < GameWorld.players.size(); ++i) {
            Player candidate = (Player)GameWorld.players.elementAt(i);
            if (!NameListMenu.containsName(candidate.name)) continue;
            return true;
        }
        return false;
    }

	protected boolean hasPendingAround() {
		Player my = Player.current();
		int limit = AutoPlayer.combatEnabled ? AutoPlayer.maxPollDelay : (AutoPlayer.lastStateX < 0 ? -1 : AutoPlayer.lastStateX);

		for (int i = 0; i < GameWorld.slots.size(); ++i) {
			Animation slot = (Animation) GameWorld.slots.elementAt(i);
			if (!slot.done && (my.zone.zoneType == 1 && slot.template.id == 218 || slot.template.category == 19
					|| AutoPlayer.isProtectedItem(slot.template)
							&& (AutoPlayer.countEmptySlots2() > 2
									|| slot.template.visible && AutoPlayer.hasItemAt(slot.template.id)))
					&& (limit < 0 || MathUtil.distance(my.x, my.y, slot.targetX, slot.targetY) <= limit)
					&& !isPointIgnored(slot.targetX, slot.targetY)) {
				return true;
			}
		}

		return false;
	}

	private static void markCooldown(int id, long now, long duration) {
		int index = 0;

		for (int i = 0; i < cooldownSlots.length; ++i) {
			if (cooldownSlots[i] == id || now >= cooldownEndTimes[i]) {
				index = i;
				break;
			}

			if (cooldownEndTimes[i] < cooldownEndTimes[index]) {
                index = i;
            }
		}

		cooldownSlots[index] = id;
		long newEnd = now + duration;
		if (newEnd > cooldownEndTimes[index]) {
            cooldownEndTimes[index] = newEnd;
        }
	}

	public final int buildFlags(boolean enableNormal, boolean enableEpic, boolean enableGolden) {
		if (isBlocked) {
			return -1;
		} else {
			int flags = 0;
			if (enableNormal) {
                flags = 1;
            }
			if (enableEpic) {
                flags |= 2;
            }
			if (enableGolden) {
                flags |= 4;
            }
			return flags;
		}
	}

	public void handleCommand(int targetMap, int slotId, int targetX, int targetY) {
		if (targetMap >= 139 && targetMap <= 148 || GameState.currentMap < 139 || GameState.currentMap > 148) {
			if (GameState.currentMap != targetMap) {
				if (!GameState.canEnter(targetMap)) {
					if (GameState.isLoading(targetMap)) {
						GameUtil.sleepMs(100L);
					}
					return;
				}
				GameUtil.sleepMs(100L);
				return;
			}
			if (GameState.currentMenu != slotId) {
				if (slotId == -1) {
					if (AutoPlayer.useParsedList) {
						int[] list = AutoPlayer.parsedIntList;
						AutoPlayer.pendingIndex = 0;
						lastSelectedSlot = list[0];
						selectTarget(lastSelectedSlot);
						return;
					}
					this.selectNextSlot(slotId);
					return;
				}
				if (slotId >= 0) {
					this.selectTarget(slotId);
					return;
				}
			} else if (targetX > 0 && targetY > 0) {
				if (this instanceof ReplayScreen) {
					Player.moveTo(targetX, targetY);
					return;
				}
				moveToTarget(findTileAt(targetX, targetY));
			}
			return;
		}
		moveToSafeSpot();
	}

    public static boolean isLeaderSelf() {
        if (GameWorld.party.size() > 0) {
            Listing leaderEntry = (Listing)GameWorld.party.firstElement();
            if (leaderEntry.groupId == Player.current().groupId) {
                return true;
            }
        }
		return false;
    }

	protected static Actor2 findTileAt(int x, int y) {
		Actor2 closest = null;
		Player my = Player.current();

		int left = x - my.halfWidth() - 10;
		int right = x + my.halfWidth() + 10;
		int up = y - my.halfHeight() - (my.zone.zoneType == 0 || my.zone.zoneType == 1 || my.zone.zoneType == 3 || my.zone.zoneType == 5 ? 40 : 0);
		int down = y + my.halfHeight();
		if (down > y + 30) {
			down = y + 30;
		}

		int bestDistance = -1;

		for (int i = 0; i < GameWorld.targets.size(); ++i) {
			Actor2 tile = (Actor2) GameWorld.targets.elementAt(i);
			int dx = Math.abs(x - tile.tileX);
			int dy = Math.abs(y - tile.tileY);
			int distance = dx > dy ? dx : dy;

			if (left <= tile.tileX && tile.tileX <= right && up <= tile.tileY && tile.tileY <= down && tile.status != 0 && tile.status != 1) {
				if (bestDistance == -1 || distance < bestDistance) {
					bestDistance = distance;
					closest = tile;
				}
			}
		}

		return closest;
	}

	// Picks a player target and casts the selected skill on it and on players around it.
	protected final void autoCombatTick() {
		Player player = Player.current();

		if (player.experience >= SettingsForm5.countValue && SettingsForm5.flagB
				&& System.currentTimeMillis() - lastCheckTime >= 1500L && AutoPlayer.findPlayerById(257) != null) {
			lastCheckTime = System.currentTimeMillis();
			PacketSender.getInstance().sendUseSlot(AutoPlayer.findPlayerById(257).itemSlot);
		}

		if (isCasting() || hasActiveBuff()) {
			return;
		}

		Player target = player.targetPlayer;
		nearbyPlayers.removeAllElements();
		nearbyTiles.removeAllElements();

		if (target == null) {
			if (Player.current().role == 3 && SettingsForm5.levelIndex != 3) {
				PacketSender.getInstance().sendCharIndex(0);
			}

			Player newTarget = findPlayerTarget();
			if (newTarget == null && SettingsForm5.speedIndex == 0) {
				attackLoop(-1, buildFlags(Player.screenX, Player.screenY, Player.screenLayer));
				return;
			}

			GameUtil.setPlayer(newTarget);
			if (SettingsForm5.difficultyIndex == 0) {
				moveAndAttack(newTarget, 10L);
			}

			return;
		}

		if (SettingsForm5.difficultyIndex == 1 && !isPlayerInArea(target)) {
			player.targetPlayer = null;
			return;
		}

		if (AchievementManager.containsItem(target.name)) {
			player.targetPlayer = null;
			return;
		}

		if (SettingsForm5.modeIndex == 1 && !NameListMenu.containsName(target.name)) {
			player.targetPlayer = null;
			return;
		}

		if (System.currentTimeMillis() - lastCastTime >= AutoPlayer.gameTime
				&& SettingsForm5.difficultyIndex == 0) {
			moveAndAttack(target, AutoPlayer.pollMs);
			lastCastTime = System.currentTimeMillis();
		}

		Cooldown skill;

		if (Player.altMode) {
			skill = activeSkill;
		} else {
			skill = Player.current().cooldown;
		}

		if (skill == null) {
			return;
		}

		if (skill.isCoolingDown()) {
			if (AutoPlayer.hasItemAt(545) && Player.bonusActive && Player.current().mount == null) {
				for (int i = 0; i < player.activeSkills.size(); ++i) {
					Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
					if (current != null && current.owner.skillId >= 67 && current.owner.skillId <= 72
							&& System.currentTimeMillis() - current.startTime >= current.cooldownMs - 300L) {
						skill = current;
        				GameUtil.sleepMs(500L);
					}
				}
			}

			if (Player.altMode) {
				if (player.zone.zoneType == 3) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
						if (current != null && current.owner.skillId == 24
								&& System.currentTimeMillis() - current.startTime >= current.cooldownMs) {
							nearbyPlayers.removeAllElements();
							nearbyPlayers.addElement(target);
							skill = current;
							PacketSender.getInstance().sendShortA(current.owner.skillId);
							PacketSender.getInstance().sendPlacement(new SyncVector(), nearbyPlayers, 2);
							current.startTime = System.currentTimeMillis();
							current.cooling = true;
							if (!AutoPlayer.autoFightEnabled) {
                                player.useSkill(GameWorld.skillIds[current.owner.skillId], 0);
                            }
						}
					}
				}

				if (player.zone.zoneType == 6) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
						if (current != null && current.owner.category == 2
								&& (current.owner.skillId < 67 || current.owner.skillId > 72)
								&& System.currentTimeMillis()
										- current.startTime >= current.cooldownMs - 300L) {
							skill = current;
        					GameUtil.sleepMs(500L);
						}
					}
				}

				if (player.zone.zoneType == 4) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
						if (current != null && current.owner.category == 2
								&& current.owner.category != 31 && System.currentTimeMillis()
										- current.startTime >= current.cooldownMs - 300L) {
							skill = current;
        					GameUtil.sleepMs(500L);
						}
					}
				}

				if (player.zone.zoneType == 3) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
						if (current != null && current.owner.skillId == 25 && System.currentTimeMillis()
								- current.startTime >= current.cooldownMs - 300L) {
							skill = current;
							GameUtil.sleepMs(500L);
						}
					}
				}

				if (player.zone.zoneType == 2) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
						if (current != null && current.owner.skillId == 13 && System.currentTimeMillis()
								- current.startTime >= current.cooldownMs - 300L) {
							skill = current;
							GameUtil.sleepMs(500L);
						}
					}
				}

				if (player.zone.zoneType == 1) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
						if (current != null && current.owner.skillId == 7 && System.currentTimeMillis()
								- current.startTime >= current.cooldownMs - 300L) {
							skill = current;
							GameUtil.sleepMs(500L);
						}
					}
				}

				if (player.zone.zoneType == 5) {
					for (int i = 0; i < player.activeSkills.size(); ++i) {
						Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
						if (current != null && (current.owner.skillId == 42 || current.owner.skillId == 43)
								&& System.currentTimeMillis() - current.startTime >= current.cooldownMs - 300L) {
							skill = current;
        					GameUtil.sleepMs(500L);
						}
					}
				}
			} else if (player.zone.zoneType == 6) {
				for (int i = 0; i < player.activeSkills.size(); ++i) {
					Cooldown current = (Cooldown) player.activeSkills.elementAt(i);
					if (current != null && (current.owner.skillId == 51 || current.owner.skillId == 52)
							&& System.currentTimeMillis() - current.startTime >= current.cooldownMs - 300L) {
						skill = current;
						GameUtil.sleepMs(500L);
					}
				}
			}
		}

		int rangeX = skill.baseMax;
		int rangeY = skill.baseCount;
		if (skill.owner.category == 2) {
			PacketSender.getInstance().sendShortA(skill.owner.skillId);
			PacketSender.getInstance().sendPlayerDetail();
			skill.startTime = System.currentTimeMillis();
			skill.cooling = true;
			if (!AutoPlayer.autoFightEnabled) {
                player.useSkill(GameWorld.skillIds[skill.owner.skillId], 0);
            }
			GameUtil.sleepMs(500L);
		} else {
			if (!GameState.isBattleMode()) {
				switch (SettingsForm5.levelIndex) {
					case 0:
						if (Player.current().allyGroupId != target.groupId || Player.current().groupId != target.allyGroupId) {
							PacketSender.getInstance().sendCost(target.groupId);
							break;
						}
					case 1:
						if (Player.current().role != 3 || target.role != 3) {
							PacketSender.getInstance().sendCharIndex(3);
						}
						break;
					case 3:
						if (Player.current().role != 3) {
							PacketSender.getInstance().sendCharIndex(3);
						}
						break;
					default:
						break;
				}
			}

			nearbyPlayers.removeAllElements();
			nearbyPlayers.addElement(target);
			int i;

			if (SettingsForm5.modeIndex == 1) {
				if (SettingsForm5.difficultyIndex != 1) {
					for (i = 0; i < GameWorld.players.size() && nearbyPlayers.size() < skill.ticks; ++i) {
						Player current = (Player) GameWorld.players.elementAt(i);
						if (current.hp > 0 && current.state != 14 && current.state != 5
								&& current.state != 15 && !current.equals(target)
								&& (current.role == 3 || player.role == 3 || current.role == 1 && player.role == 1
										|| player.allyGroupId >= 0 && player.allyGroupId == current.groupId
										|| player.enemyGroupId >= 0 && player.enemyGroupId == current.groupId)
								&& !AutoPlayer.isFriend(current.name)
								&& !AchievementManager.containsItem(current.name)
								&& NameListMenu.containsName(current.name)) {
							nearbyPlayers.addElement(current);
						}
					}
                } else {
					for (i = 0; i < GameWorld.players.size() && nearbyPlayers.size() < skill.ticks; ++i) {
						Player current = (Player) GameWorld.players.elementAt(i);
						if (current.hp > 0 && current.state != 14 && current.state != 5
								&& current.state != 15 && !current.equals(player)
								&& (current.role == 3 || player.role == 3 || current.role == 1 && player.role == 1
										|| player.allyGroupId >= 0 && player.allyGroupId == current.groupId
										|| player.enemyGroupId >= 0 && player.enemyGroupId == current.groupId)
								&& !AutoPlayer.isFriend(current.name)
								&& !AchievementManager.containsItem(current.name)
								&& isPlayerInArea(current) && NameListMenu.containsName(current.name)) {
							nearbyPlayers.addElement(current);
						}
					}

					for (i = 0; i < GameWorld.players.size() && nearbyPlayers.size() < skill.ticks; ++i) {
						Player current = (Player) GameWorld.players.elementAt(i);
						if (current.hp > 0 && current.state != 14 && current.state != 5
								&& current.state != 15 && !current.equals(target)
								&& !AutoPlayer.isFriend(current.name)
								&& !AchievementManager.containsItem(current.name) && isWithinRange(current, target)) {
							nearbyPlayers.addElement(current);
						}
					}
				}
			} else if (SettingsForm5.difficultyIndex != 1) {
				for (i = 0; i < GameWorld.players.size() && nearbyPlayers.size() < skill.ticks; ++i) {
					Player current = (Player) GameWorld.players.elementAt(i);
					if (current.hp > 0 && current.state != 14 && current.state != 5 && current.state != 15
							&& !current.equals(target)
							&& (current.role == 3 || player.role == 3 || current.role == 1 && player.role == 1
									|| player.allyGroupId >= 0 && player.allyGroupId == current.groupId
									|| player.enemyGroupId >= 0 && player.enemyGroupId == current.groupId)
							&& !AutoPlayer.isFriend(current.name)
							&& !AchievementManager.containsItem(current.name) && target.x - rangeX <= current.x
							&& current.x <= target.x + rangeX
							&& target.y - rangeY <= current.y && current.y <= target.y + rangeY) {
						nearbyPlayers.addElement(current);
					}
				}

				for (i = 0; i < GameWorld.players.size() && nearbyPlayers.size() < skill.ticks; ++i) {
					Player current = (Player) GameWorld.players.elementAt(i);
					if (current.hp > 0 && current.state != 14 && current.state != 5 && current.state != 15
							&& !current.equals(target) && !AutoPlayer.isFriend(current.name)
							&& !AchievementManager.containsItem(current.name) && isWithinRange(current, target)) {
						nearbyPlayers.addElement(current);
					}
				}
			} else {
				for (i = 0; i < GameWorld.players.size() && nearbyPlayers.size() < skill.ticks; ++i) {
					Player current = (Player) GameWorld.players.elementAt(i);
					if (current.hp > 0 && current.state != 14 && current.state != 5 && current.state != 15
							&& !current.equals(player)
							&& (current.role == 3 || player.role == 3 || current.role == 1 && player.role == 1
									|| player.allyGroupId >= 0 && player.allyGroupId == current.groupId
									|| player.enemyGroupId >= 0 && player.enemyGroupId == current.groupId)
							&& !AutoPlayer.isFriend(current.name)
							&& !AchievementManager.containsItem(current.name) && isPlayerInArea(current)) {
						nearbyPlayers.addElement(current);
					}
				}

				for (i = 0; i < GameWorld.players.size() && nearbyPlayers.size() < skill.ticks; ++i) {
					Player current = (Player) GameWorld.players.elementAt(i);
					if (current.hp > 0 && current.state != 14 && current.state != 5 && current.state != 15
							&& !current.equals(target) && !AutoPlayer.isFriend(current.name)
							&& !AchievementManager.containsItem(current.name) && isWithinRange(current, target)) {
						nearbyPlayers.addElement(current);
					}
				}
			}

			if (nearbyPlayers.size() > 0 && System.currentTimeMillis()
					- skill.startTime >= skill.cooldownMs) {
				PacketSender.getInstance().sendShortA(skill.owner.skillId);
				PacketSender.getInstance().sendPlacement(new SyncVector(), nearbyPlayers, 2);
				skill.startTime = System.currentTimeMillis();
				skill.cooling = true;
				if (!AutoPlayer.autoFightEnabled) {
                    player.useSkill(GameWorld.skillIds[skill.owner.skillId], 0);
                }
			}
		}
	}

	public void resetAndSync() {
		currentTargetId = -1;
		lastSelectedSlot = -1;
		autoTargetList = null;
		activeSkill = Player.current().cooldown;
		Cooldown skill = Player.current().cooldown;
		boolean materialized = false;
		byte[] slots = new byte[5];

		for (int i = 0; i < SettingsForm6.values.length; ++i) {
			int skillId = SettingsForm6.values[i];
			if (skillId == -1) {
                slots[i] = 0;
            } else {
				Cooldown found = Player.current().findSkill(skillId);
				if (found == null && i == 0) {
					for (int tries = 0; tries < 5 && found == null; ++tries) {
						GameUtil.sleepMs(300L);
						found = Player.current().findSkill(skillId);
					}

					if (found == null) {
                        AutoPlayer.log(new StringBuilder(slotPrefix)
                                .append(skillId)
                                .append(slotSuffix).toString());
                    }
				}

				if (found != null) {
					if (i == 0) {
						activeSkill = found;
					}

					slots[i] = (byte) skillId;
					materialized = true;
				} else {
                    slots[i] = 0;
                }
			}
		}

		if (materialized) {
			GameWorld.getSession().setBytes(slots);
            if (activeSkill != null) {
                PacketSender.getInstance().sendShortA(activeSkill.owner.skillId);
            }
		}

		AutoPlayer.lastCountN = -1;
		AutoPlayer.pendingIndex = 0;
		sessionWorld = Player.current().worldId;
		sessionExp = Player.current().totalExp;
        lastUpdateTime = System.currentTimeMillis();
		busy = false;
		autoEnabled = false;
		boolean isEffectActive = Player.current().hasEffects;
		onStart();
	}

	protected static boolean isCasting() {
		Player my = Player.current();
		if (my.hasEffects) {
			for (int i = 0; i < my.effects.size(); ++i) {
				ScheduledEffect effect = (ScheduledEffect) my.effects.elementAt(i);
				if (effect != null && effect.template.kind == 12) {
					return true;
				}
			}
		}
		return false;
	}

	protected static void moveAndAttack(Player target, long delayMs) {
		if (target != null) {
			Player my = Player.current();
			Player.moveTo(target.x, GameState.fitY(target.x, target.y));
			my.targetPlayer = target;
			GameUtil.sleepMs(delayMs);
		}
	}

	protected void selectTarget(int targetSlot) {
		if (GameState.currentMenu == targetSlot) {
			return;
		}

		int menuIndex = AutoPlayer.indexOfPlayer(37);
		if (menuIndex == -1) {
			menuIndex = AutoPlayer.indexOfPlayer(35);
		}

		Player portal = GameWorld.getPlayerById(13);
		if (portal != null && portal.state != 15) {
			if (menuIndex == -1 && (Math.abs(portal.x - Player.current().x) > 22
					|| Math.abs(portal.y - Player.current().y) > 22)) {
				Player.moveTo(portal.x, portal.y);
				GameUtil.sleepMs(100L);
			}
		} else {
            if (GameState.currentMap != 99 &&
                    GameState.currentMap != 103 &&
                    GameState.currentMap != 134 &&
                    GameState.currentMap != 135 &&
                    GameState.currentMap != 136 &&
                    GameState.currentMap != 137) {
                return;
            }

			if (menuIndex < 0) return;
		}

		PacketSender.getInstance().sendPairD(targetSlot, menuIndex);
		GameState.pauseFor(10000L);
	}

	protected static boolean isPlayerDead() {
		return isPlayerDead(Player.current());
	}

    public static boolean isPlayerDead(Player victim) {
        if (victim.hp > 0 && victim.state != 14 && victim.state != 5) return false;
        return true;
    }

	public static void setAuto(boolean active) {
		refreshTargets(active);
	}

	private void pickupNearby(Player player, int skillId) {
		long now = System.currentTimeMillis();
		if (now - lastRescueTime < AutoPlayer.elapsedTotal) {
            return;
        }

		int heroState = buildFlags(Player.screenX, Player.screenY, Player.screenLayer);
		Animation nearest = null;
		int bestDistance = AutoPlayer.maxPollDelay + 1;
		int count = GameWorld.slots.size();

		for (int i = 0; i < count; ++i) {
			Animation candidate = (Animation) GameWorld.slots.elementAt(i);
			if (canPickTarget(player, skillId, heroState, candidate) && !isCooledDown(candidate.typeId, now)) {
				int distance = MathUtil.distance(player.x, player.y, candidate.targetX,
                        candidate.targetY);

				if (distance <= AutoPlayer.maxPollDelay && distance < bestDistance) {
					bestDistance = distance;
					nearest = candidate;
				}
			}
		}

		if (nearest != null) {
			lastTargetId = nearest.typeId;
			player.currentSlot = nearest;
			PacketSender.getInstance().sendWidth(nearest.typeId);
			lastRescueTime = now;
			markCooldown(nearest.typeId, now, 500L);
		}
	}

	private static boolean isTileValid(Actor2 tile, int kind) {
		if ((tile.kind != 202 || tile.status != 8) && tile.kind != 225) {
			if (AutoPlayer.kindFilter && kind == -1) {
				boolean hasConfig = false;

				for (int i = 0; i < AutoPlayer.intBuffer.length; ++i) {
					if (AutoPlayer.intBuffer[i] > 0) {
						hasConfig = true;
						if (tile.kind == AutoPlayer.intBuffer[i]) {
                            return true;
                        }
					}
				}

				if (!hasConfig) {
                    return true;
                }

				return false;
			}

			if (kind < 0 || tile.kind == kind) {
                return true;
            }

			return false;
		} else {
			return false;
		}
	}

	private static Player findAlivePlayer() {
		Player my = Player.current();
		Player closest = null;

		for (int i = 0; i < GameWorld.players.size(); ++i) {
			Player current = (Player) GameWorld.players.elementAt(i);
			if (current.hp > 0 && current.state != 14 && current.state != 5 && current.state != 15
					&& !AutoPlayer.isFriend(current.name)
					&& !AchievementManager.containsItem(current.name) && NameListMenu.containsName(current.name)) {
				closest = current;
			}
		}

		my.targetPlayer = closest;
		return closest;
	}

	public static void onMessage(String msg) {
		if (AutoPlayer.combatEnabled && lastTargetId >= 0) {
			long now = System.currentTimeMillis();
			markCooldown(lastTargetId, now, 3000L);
			lastTargetId = -1;
		}
	}

	protected static void moveToSafeSpot() {
		Player my = Player.current();
		if (AutoPlayer.hasItemAt(37) || AutoPlayer.hasItemAt(35)) {
			Player.moveTo(my.x, GameState.homeY);
		} else {
			Player portal = GameWorld.getPlayerById(13);
			if (portal != null && Math.abs(portal.x - my.x) <= 400 && Math.abs(portal.y - my.y) <= 400) {
				Player.moveTo(portal.x > 400 ? portal.x - 400 : portal.x + 400, portal.y);
			}

			PacketSender.getInstance().sendSkip();
		}

		long start = System.currentTimeMillis();
		while (my.hp > 0 && System.currentTimeMillis() - start < 5000L) {
			GameUtil.sleepMs(100L);
		}
	}

	protected final void requestRespawn() {
		if (GameState.currentMap != 22) {
			handleCommand(22, -2, -1, -1);
		} else {
			Player my = Player.current();
			if (my.mount != null) {
				GameWorld.openScreen(12, 3, 0);
				WaitGate2.waitFor(500L);
			} else {
				for (int i = 0; i < my.skillSlots.size(); ++i) {
					Cooldown slot = (Cooldown) my.skillSlots.elementAt(i);
					if (slot != null && !slot.isCoolingDown() && slot.owner.skillId >= 67 && slot.owner.skillId <= 72) {
						PacketSender.getInstance().sendShortA(slot.owner.skillId);
						PacketSender.getInstance().sendPlayerDetail();
						WaitGate2.waitFor(500L);
						break;
					}
				}

				GameUtil.sleepMs(200L);
			}
		}
	}

	protected final void selectNextSlot(int currentSlot) {
		if (!autoEnabled || AutoPlayer.statusText == null
				|| Player.current().name.equals(AutoPlayer.statusText)) {
			int menuIndex = AutoPlayer.indexOfPlayer(37);
			if (menuIndex == -1) {
				menuIndex = AutoPlayer.indexOfPlayer(35);
			}

			GameWorld session = GameWorld.getSession();
			Player portal = GameWorld.getPlayerById(13);
			if (portal == null || portal.state == 15) {
				if (GameState.currentMap != 99 && GameState.currentMap != 103
						&& GameState.currentMap != 134 && GameState.currentMap != 135
						&& GameState.currentMap != 136 && GameState.currentMap != 137) {
					lastSelectedSlot = GameState.currentMenu;
                    return;
                }
			} else if (menuIndex == -1 && (Math.abs(portal.x - Player.current().x) > 22
					|| Math.abs(portal.y - Player.current().y) > 22)) {
				Player.moveTo(portal.x, portal.y);
				GameUtil.sleepMs(100L);
			}

			if (menuIndex != -1) {
				GameWorld.getSession().submit();
			} else {
                PacketSender.getInstance().sendSkip();
            }

			for (int i = 0; i < 50; ++i) {
				GameUtil.sleepMs(100L);
				if (GameWorld.getSession().priorities != null) break;
			}

			if (GameWorld.getSession().priorities == null) {
				lastSelectedSlot = GameState.currentMenu;
				return;
			}

			int defaultSlot = -1;
			if (currentSlot < 0) {
				currentSlot = session.priorities.length - 1;
			} else if (currentSlot >= session.priorities.length) {
				currentSlot = 0;
			}

			if (this instanceof GatherTask) {
				defaultSlot = (currentSlot / 5 + 1) * 5 % session.priorities.length;
			} else {
				// pick the slot with the lowest priority value after the current one
				int lowestPriority = -1;
				for (int i = (currentSlot + 1) % session.priorities.length; i != currentSlot; i = (i + 1) % session.priorities.length) {
					if (lowestPriority == -1 || session.priorities[i] < lowestPriority) {
						defaultSlot = i;
						lowestPriority = session.priorities[i];
					}
				}
			}

			PacketSender.getInstance().sendPairD(defaultSlot, menuIndex);
			GameState.pauseFor(10000L);
			lastSelectedSlot = defaultSlot;
			if (isCurrentTargetAllowed()) {
				PacketSender.getInstance().sendChat(debugPrefix.concat(String.valueOf(defaultSlot)));
            }
		}
	}

	protected final void walkSlots(int flags, boolean active) {
        if (AutoPlayer.lastCountN < 0 || AutoPlayer.lastCountN >= AutoPlayer.inventory[GameState.currentMap].size()) {
            AutoPlayer.lastCountN = 0;
        }
        while (true) {
            int targetX = (Integer)AutoPlayer.inventory[GameState.currentMap].elementAt(AutoPlayer.lastCountN);
            int targetY = (Integer)AutoPlayer.slotCounts[GameState.currentMap].elementAt(AutoPlayer.lastCountN);
            Actor2 tile = AutoPlayer2.findTileAt(targetX, targetY);
            if (!this.hasNearbyPending(flags, targetX, targetY) && !this.isPointIgnored(targetX, targetY) && tile != null
                    && !this.hasNearbyPending(flags, tile.tileX, tile.tileY)) {
                this.prevX = Player.current().x;
                this.prevY = Player.current().y;
                Player.moveTo(targetX, targetY);
                Player.current().currentTarget = tile;
                PacketSender.getInstance().sendFlag(tile.code);
                GameUtil.sleepMs(50L);
                return;
            }
            GameUtil.sleepMs(50L);
            if (++AutoPlayer.lastCountN == AutoPlayer.inventory[GameState.currentMap].size()) {
                AutoPlayer.lastCountN = 0;
                if (RouteStore.useAutoStop() && active) {
                    this.useNextSlot();
                }
            }
        }
    }

	private boolean hasNearbyPending(int flags, int x, int y) {
		if (flags >= 4) {
            return false;
        }
		for (int i = 0; i < AutoPlayer2.pendingTargets.size(); ++i) {
			Actor2 tile = (Actor2) AutoPlayer2.pendingTargets.elementAt(i);
			if (tile.priority == 0 || tile.amount <= 0 || tile.status == 0) {
				AutoPlayer2.pendingTargets.removeElement(tile);
				--i;
            } else {
				boolean filterA;

				if (tile.priority == 3) {
                    filterA = false;
                } else {
					filterA = tile.enabled && (flags & 6) != 6 || tile.priority == 1 && (flags & 2) == 0 || tile.priority == 2
							&& (flags & 4) == 0;
				}

				if (filterA && MathUtil.absValue(x - tile.pixelX) <= 200
						&& MathUtil.absValue(y - tile.pixelY) <= 100) {
					return true;
				}
			}
		}

		return false;
	}

    protected abstract void onTick();

    private boolean canPickTarget(Player player, int kind, int flags, Animation slot) {
		if (slot != null && !slot.done) {
			boolean isJy = this instanceof AutoBattler;
			if ((player.zone.zoneType != 1 || slot.template.id != 218) && (!AutoPlayer.isProtectedItem(slot.template)
					&& slot.template.id != kind
					&& (!isJy || AutoBattler.state != 4 || slot.template.category != 26)
					|| AutoPlayer.countEmptySlots2() <= 2 && slot.template.category != 19
					&& (!slot.template.visible || !AutoPlayer.hasItemAt(slot.template.id))) || hasNearbyPending(flags, slot.targetX, slot.targetY) || isPointIgnored(slot.targetX, slot.targetY)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	protected void runAutoLoop(int autoMode) {
		Player my = Player.current();

		if (isCasting() || hasActiveBuff()) {
			return;
		}

		Player target = my.targetPlayer;
		if (target == null && pendingAutoFlag) {
			pendingAutoFlag = false;
			PacketSender.getInstance().sendCharIndex(0);
		}

		if (my.targetPlayer == null) {
			if (autoMode == 1) {
                findTargetForLoot();
            } else if (autoMode == 0) {
                findClosestPlayer(my);
            } else if (autoMode == 2) {
                findAlivePlayer();
            } else if (autoMode == 3) {
                findAlivePlayer();
            }

			if (autoMode == 3 && my.targetPlayer == null) {
				attackLoop(-1, buildFlags(Player.screenX, Player.screenY, Player.screenLayer));
				return;
			}
		} else {
			if (activeSkill == null) {
                return;
            }

			AutoPlayer2.setRescueTarget(target);
			Cooldown skill = autoMode == 1 ? Player.current().cooldown : activeSkill;
			if (activeSkill.isCoolingDown() && autoMode != 1) {
				if (my.zone.zoneType == 3) {
                    for (int i = 0; i < my.activeSkills.size(); ++i) {
						Cooldown currentSkillTarget = (Cooldown)my.activeSkills.elementAt(i);
						if (currentSkillTarget != null && currentSkillTarget.owner.skillId == 25 && System.currentTimeMillis() - currentSkillTarget.startTime >= currentSkillTarget.cooldownMs - 300L) {
							skill = currentSkillTarget;
	                        GameUtil.sleepMs(500L);
						}
						Cooldown readySkill = (Cooldown)my.activeSkills.elementAt(i);
						if (readySkill == null || readySkill.owner.skillId != 24 || System.currentTimeMillis() - readySkill.startTime < readySkill.cooldownMs) continue;
						AutoPlayer2.nearbyPlayers.removeAllElements();
                        AutoPlayer2.nearbyPlayers.addElement(target);
						skill = readySkill;
						PacketSender.getInstance().sendShortA(readySkill.owner.skillId);
                        PacketSender.getInstance().sendPlacement(new SyncVector(), AutoPlayer2.nearbyPlayers, 2);
						readySkill.startTime = System.currentTimeMillis();
                        readySkill.cooling = true;
						if (AutoPlayer.autoFightEnabled) continue;
						my.useSkill(GameWorld.skillIds[readySkill.owner.skillId], 0);
					}
				}

				if (my.zone.zoneType == 1) {
					for (int i = 0; i < my.activeSkills.size(); ++i) {
						Cooldown currentSkillTarget = (Cooldown)my.activeSkills.elementAt(i);
						if (currentSkillTarget == null || currentSkillTarget.owner.skillId != 7 || System.currentTimeMillis() - currentSkillTarget.startTime < currentSkillTarget.cooldownMs - 300L) continue;
						skill = currentSkillTarget;
                        GameUtil.sleepMs(500L);
					}
				}

				if (my.zone.zoneType == 4) {
					for (int i = 0; i < my.activeSkills.size(); ++i) {
						Cooldown currentSkillTarget = (Cooldown)my.activeSkills.elementAt(i);
						if (currentSkillTarget == null || currentSkillTarget.owner.skillId != 34 || System.currentTimeMillis() - currentSkillTarget.startTime < currentSkillTarget.cooldownMs - 300L) continue;
						skill = currentSkillTarget;
                        GameUtil.sleepMs(500L);
					}
				}

				if (my.zone.zoneType == 5) {
					for (int i = 0; i < my.activeSkills.size(); ++i) {
						Cooldown currentSkillTarget = (Cooldown)my.activeSkills.elementAt(i);
						if (currentSkillTarget == null || currentSkillTarget.owner.skillId != 43 || System.currentTimeMillis() - currentSkillTarget.startTime < currentSkillTarget.cooldownMs - 300L) continue;
						skill = currentSkillTarget;
                        GameUtil.sleepMs(500L);
					}
				}

				if (my.zone.zoneType == 6) {
					for (int i = 0; i < my.activeSkills.size(); ++i) {
						Cooldown currentSkillTarget = (Cooldown)my.activeSkills.elementAt(i);
						if (currentSkillTarget == null || currentSkillTarget.owner.category != 2 || currentSkillTarget.owner.skillId >= 67 && currentSkillTarget.owner.skillId <= 72 || System.currentTimeMillis() - currentSkillTarget.startTime < currentSkillTarget.cooldownMs - 300L) continue;
						skill = currentSkillTarget;
                        GameUtil.sleepMs(500L);
					}
				}
			}

			if (skill.owner.category == 2) {
				if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
					PacketSender.getInstance().sendShortA(skill.owner.skillId);
					PacketSender.getInstance().sendPlayerDetail();
					skill.startTime = System.currentTimeMillis();
					skill.cooling = true;
					GameUtil.sleepMs(100L);
					return;
				}
			} else {
				if ((skill.owner.category == 1 || skill.owner.category == 3) && (Math.abs(my.x - target.x) > skill.baseMax || Math.abs(my.y - target.y) > skill.baseCount)) {
					if (autoMode != 1 && autoMode != 2 && autoMode != 3 && autoMode != -1) {
						return;
					}

					if (System.currentTimeMillis() - lastCastTime >= 300L) {
						AutoPlayer2.moveAndAttack(target, 25L);
						lastCastTime = System.currentTimeMillis();
						return;
					}
				}

				if (NameListMenu.containsName(target.name) && (autoMode == 2 || autoMode == 3)) {
					if (!AutoPlayer.costMode) {
						if (my.role != 3 && target.role != 3) {
							PacketSender.getInstance().sendCharIndex(3);
							pendingAutoFlag = true;
						}
					} else if (Player.current().allyGroupId != target.groupId || Player.current().groupId != target.allyGroupId) {
                        PacketSender.getInstance().sendCost(target.groupId);
                    }
				}

                int rangeX = skill.baseMax;
				int rangeY = skill.baseCount;
				AutoPlayer2.nearbyPlayers.removeAllElements();
				AutoPlayer2.nearbyTiles.removeAllElements();
				AutoPlayer2.nearbyPlayers.addElement(target);

				for (int i = 0; i < GameWorld.players.size() && AutoPlayer2.nearbyTiles.size() + AutoPlayer2.nearbyPlayers.size() < skill.ticks; ++i) {
					Player candidate = (Player)GameWorld.players.elementAt(i);
					if (candidate.hp > 0 && candidate.state != 14 && candidate.state != 5 && candidate.state != 15 && !candidate.equals(target) && (candidate.role == 3 || my.role == 3 || candidate.role == 1 && my.role == 1 || my.allyGroupId >= 0 && my.allyGroupId == candidate.groupId || my.enemyGroupId >= 0 && my.enemyGroupId == candidate.groupId || candidate.allyGroupId == my.groupId) && !AutoPlayer.isFriend(candidate.name) && !AchievementManager.containsItem(candidate.name) && target.x - rangeX <= candidate.x && candidate.x <= target.x + rangeX && target.y - rangeY <= candidate.y && candidate.y <= target.y + rangeY) {
                        AutoPlayer2.nearbyPlayers.addElement(candidate);
                    }
				}

				for (int i = 0; i < GameWorld.targets.size() && AutoPlayer2.nearbyTiles.size() + AutoPlayer2.nearbyPlayers.size() < skill.ticks; ++i) {
					Actor2 nearbyTile = (Actor2)GameWorld.targets.elementAt(i);
					if (nearbyTile.status == 0 || nearbyTile.status == 1 || target.x - 100 > nearbyTile.pixelX || !(nearbyTile.pixelX <= target.x + 100) || target.y - 50 > nearbyTile.pixelY || !(nearbyTile.pixelY <= target.y + 50) || !AutoPlayer2.isSlotUsable(nearbyTile.priority, 8)) continue;
                    AutoPlayer2.nearbyTiles.addElement(nearbyTile);
				}

				this.setPendingAction(skill.owner.skillId);
				PacketSender.getInstance().sendPlacement(AutoPlayer2.nearbyTiles, AutoPlayer2.nearbyPlayers, 2);
			}

            if (System.currentTimeMillis() - skill.startTime >= skill.cooldownMs) {
                skill.startTime = System.currentTimeMillis();
                skill.cooling = true;
            }
		}
	}

    private static Player findTargetForLoot() {
		Player my = Player.current();
		Player closest = null;

		for (int i = 0; i < GameWorld.players.size(); ++i) {
			Player current = (Player) GameWorld.players.elementAt(i);
			if (current.hp > 0 && current.state != 14 && current.state != 5 && current.state != 15 && !AutoPlayer.isFriend(current.name)
					&& !AchievementManager.containsItem(current.name)) {
				if (GameState.isBattleMode()) {
					if (canTargetPlayer(my, current)) {
						closest = current;
                    }
				} else {
					closest = current;
				}
			}
		}

		my.targetPlayer = closest;
		return closest;
	}
}
