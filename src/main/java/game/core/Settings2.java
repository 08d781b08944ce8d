package game.core;

import java.util.Hashtable;

/**
 * The current map and world: which map and zone the player is in, the map's ground tiles,
 * the kind of every map the server has described, the gates between maps, and the travel
 * from map to map that the bot tasks use.
 *
 * Filled by the server message handler: on a new map it sets {@link #tiles}, {@link #tileCols},
 * {@link #tileRows}, {@link #zoneId}, {@link #homeY}, the map's kind ({@link #setMapKind}) and
 * gates ({@link #setLinks}), then runs {@code new Thread(new SpawnTask(mapId))}, which calls
 * {@link #applyLevel}. A zone change only sets {@link #zoneId}.
 */
public final class Settings2 {
    /** Map kind bits, as the server reports them for each map id. */
    public static final int TOWN = 1;
    public static final int SAFE = 2;
    public static final int SPECIAL = 4;
    public static final int PVP = 8;

    /** Size of a map tile in pixels. */
    public static final int TILE = 24;
    /** Tile flag: the top of this tile can be stood on. */
    public static final int GROUND = 1;

    public static short mapId = -1;
    public static byte zoneId = -1;
    public static String mapName;
    /** Names of all maps by id, when the server has sent the list. */
    public static String[] mapNames;

    /** Current map size in tiles and its tile flags, row by row. */
    public static int tileCols;
    public static int tileRows;
    public static byte[] tiles;
    /** Width of the current map in pixels. */
    public static int maxX;
    /** The y where the player stands when entering the map. */
    public static int homeY;
    /** Background of the current map, and the random one of the menu screens. */
    public static byte stageId;
    public static byte bgIndex;

    /** Set while a travel is running; clearing it stops the travel. */
    public static volatile boolean moving;
    /** True from a map reset until the next map is applied (or 5 s have passed). */
    public static volatile boolean loading;
    private static long loadingSince;

    /** Status panel of the game screen. */
    public static int panelX;
    public static int panelY;
    public static int score;
    public static int level;
    /** When set, shown by the popup instead of its own text. */
    public static String overrideText;
    /** Map object images by id. */
    public static Hashtable images = new Hashtable();

    private static byte[] mapKinds = new byte[1024];
    /** Gates by map id: int[] of {target map, x, y} triples. */
    private static Hashtable links = new Hashtable();
    private static int lastStepMap = -1;
    private static long lastStepTime;

    public static void resetSettings() {
        mapId = -1;
        zoneId = -1;
        mapName = null;
        tiles = null;
        tileCols = 0;
        tileRows = 0;
        maxX = 0;
        homeY = 0;
        moving = false;
        loading = false;
        overrideText = null;
        images.clear();
        lastStepMap = -1;
    }

    /** Makes the map the server has just sent the current one. */
    public static void applyLevel(int levelId) {
        mapId = (short) levelId;
        maxX = tileCols * TILE;
        mapName = mapNames != null && levelId >= 0 && levelId < mapNames.length ? mapNames[levelId] : null;
        loading = false;
        lastStepMap = -1;
    }

    /** Forgets the current map until the server sends it again; stops a running travel step. */
    public static void resetMap() {
        loadingSince = System.currentTimeMillis();
        loading = true;
        lastStepMap = -1;
    }

    private static boolean isReloading() {
        if (loading && System.currentTimeMillis() - loadingSince >= 5000L) {
            loading = false;
        }
        return loading;
    }

    public static void setMapKind(int id, int kind) {
        if (id >= 0 && id < mapKinds.length) {
            mapKinds[id] = (byte) kind;
        }
    }

    private static int kindOf(int id) {
        return id >= 0 && id < mapKinds.length ? mapKinds[id] : 0;
    }

    public static boolean isTownMap(int id) {
        return (kindOf(id) & TOWN) != 0;
    }

    public static boolean isSafeMap(int id) {
        return (kindOf(id) & SAFE) != 0;
    }

    /** Event and dungeon maps: no zones to cycle, the bot moves on to the next such map instead. */
    public static boolean isSpecialMap(int id) {
        return (kindOf(id) & SPECIAL) != 0;
    }

    /** A map id the game knows: below the size of the server's map list, or of the kind table. */
    public static boolean isValidMap(int id) {
        return id >= 0 && id < (mapNames != null ? mapNames.length : mapKinds.length);
    }

    public static boolean isPvpMode() {
        return (kindOf(mapId) & PVP) != 0;
    }

    public static void setLinks(int id, int[] gates) {
        links.put(new Integer(id), gates);
    }

    /**
     * The y where an object at (x, y) comes to stand: the top of the first ground tile at or
     * below y in column x, else above it; y itself when the map has no such tile.
     */
    public static int adjustY(int x, int y) {
        if (tiles == null || tileCols <= 0 || tileRows <= 0) {
            return y;
        }
        int col = x / TILE;
        if (col < 0) {
            col = 0;
        } else if (col >= tileCols) {
            col = tileCols - 1;
        }
        int row = y / TILE;
        if (row < 0) {
            row = 0;
        } else if (row >= tileRows) {
            row = tileRows - 1;
        }
        for (int r = row; r < tileRows; r++) {
            if ((tiles[r * tileCols + col] & GROUND) != 0) {
                return r * TILE;
            }
        }
        for (int r = row - 1; r >= 0; r--) {
            if ((tiles[r * tileCols + col] & GROUND) != 0) {
                return r * TILE;
            }
        }
        return y;
    }

    /** The first map after the given one on its way to the target, by the known gates; -1 if none. */
    private static int nextHop(int from, int target) {
        Hashtable seen = new Hashtable();
        SyncVector queue = new SyncVector();
        seen.put(new Integer(from), new Integer(-1));
        queue.addElement(new Integer(from));
        while (queue.size() > 0) {
            Integer at = (Integer) queue.elementAt(0);
            queue.removeElementAt(0);
            int[] gates = (int[]) links.get(at);
            for (int i = 0; gates != null && i + 2 < gates.length; i += 3) {
                Integer to = new Integer(gates[i]);
                if (seen.containsKey(to)) {
                    continue;
                }
                int first = at.intValue() == from ? gates[i] : ((Integer) seen.get(at)).intValue();
                seen.put(to, new Integer(first));
                if (gates[i] == target) {
                    return first;
                }
                queue.addElement(to);
            }
        }
        return -1;
    }

    /**
     * Takes one step of the way to the target map: walks to the gate of the next map and asks the
     * server for the map change. True while the map is being reloaded; false when the way there is
     * unknown.
     */
    public static boolean canEnter(int target) {
        if (target == mapId || isReloading()) {
            return true;
        }
        int hop = nextHop(mapId, target);
        if (hop < 0) {
            return false;
        }
        int[] gates = (int[]) links.get(new Integer(mapId));
        for (int i = 0; gates != null && i + 2 < gates.length; i += 3) {
            if (gates[i] == hop) {
                long now = System.currentTimeMillis();
                if (lastStepMap == mapId && now - lastStepTime < 1000L) {
                    return true;
                }
                lastStepMap = mapId;
                lastStepTime = now;
                Player.moveTo(gates[i + 1], gates[i + 2]);
                ServerPacketSender.getInstance().sendEmptyCommandT();
                return true;
            }
        }
        return false;
    }

    /** Travels to the map and waits until there; false if the way is unknown, stopped or too slow. */
    public static boolean travelToLevel(int target) {
        moving = true;
        long deadline = System.currentTimeMillis() + 60000L;
        try {
            while (moving && mapId != target && System.currentTimeMillis() < deadline) {
                int before = mapId;
                if (!canEnter(target)) {
                    return false;
                }
                long stepEnd = System.currentTimeMillis() + 10000L;
                while (moving && mapId == before && System.currentTimeMillis() < stepEnd) {
                    GameController.sleepMillis(100L);
                }
            }
            return mapId == target;
        } finally {
            moving = false;
        }
    }

    /** Waits until the zone or the map changes, at most the given time. */
    public static void waitForZone(long timeoutMs) {
        int zone = zoneId;
        int map = mapId;
        long end = System.currentTimeMillis() + timeoutMs;
        while (zoneId == zone && mapId == map && System.currentTimeMillis() < end) {
            GameController.sleepMillis(50L);
        }
    }

    /** The next special map reachable through a gate of the given map, -1 if there is none. */
    public static int findTargetRow(int id) {
        int[] gates = (int[]) links.get(new Integer(id));
        for (int i = 0; gates != null && i + 2 < gates.length; i += 3) {
            if (gates[i] != id && isSpecialMap(gates[i])) {
                return gates[i];
            }
        }
        return -1;
    }
}
