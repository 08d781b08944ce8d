/*
 * GameServer: a plain stand-in for the game's server, which can't be had here.
 *
 * Run it (from /work/main, after `mvn compile`) with
 *
 *     java -cp target/classes stubs/GameServer.java PORT stubs/world.txt
 *
 * It listens on 127.0.0.1:PORT only, speaks the client's framing and XOR key exchange (as
 * game.core.SocketSession, ConnectTask and ReceiveLoop do it), logs EVERY message the client sends
 * to stdout ("IN cmd[/sub] method fields..."), and answers from the world file named on its
 * command line (format: see the top of stubs/world.txt). Server-to-client message ids and payloads
 * are game.core.ImageDecoder's MSG_* constants (the one place they are defined); client-to-server
 * ids and payloads are those of game.core.ServerPacketSender.
 *
 * What it answers: client info and login (-29/-125, -29/-127; "-1" = guest, gets a new account),
 * register (118), forgot password (-29/-122), the character list, create (-28/-125) and select
 * (-28/-126) a character, then in game: move (1), select skill (41), attack monsters (60, 4, 73),
 * pick up (-14), use an item (11), chat (-20), private message (-22). Everything else is logged and
 * ignored; the client stays connected. The world lives in memory only (the file is never written).
 * Part Q: NPC menu rows (29) and answers (47) give, advance and take back the quests of the world file
 * (MSG_QUEST, MSG_NPC_MENUS on entering the world), and tools used at gathering spots give items.
 *
 * Log lines: "LISTEN port", "CONNECT #n", "KEY #n ...", "IN #n cmd[/sub] method field field ...",
 * "OUT #n type length", "EVENT #n ...", "CLOSED #n". Strings are quoted, numbers plain.
 */

import game.core.ImageDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServer {

    // ------------------------------------------------------------------ client message table
    // "cmd[/sub] method fields": how each client message is decoded for the log (from
    // ServerPacketSender). Field kinds: b s i l bool utf; "b*"/"i*" = bytes/ints to the end;
    // "n" = a count byte and that many bytes; "raw" = the rest. Where one id has several forms,
    // the form that reads the payload exactly is logged; if none does, the payload in hex.
    static final String[] CLIENT_MESSAGES = {
        "-10 sendEmptyCommandT", "-12 sendByteB b", "-14 pickUp s", "-17 ping", "-19 sendStringL utf",
        "-20 chat utf", "-21 sendNamedByte utf b", "-21 sendStringP utf", "-22 privateMessage utf utf",
        "-23 sendStringI utf", "-27 keyRequest", "-9 sendEmptyCommandW",
        "-28/-101 sendEmptyCommandM", "-28/-102 sendIntB i", "-28/-103 sendIntM i", "-28/-104 sendIntPair i i",
        "-28/-105 sendIntS i", "-28/-108 sendShortC s", "-28/-109 sendByteH b", "-28/-111 sendEmptyCommandH",
        "-28/-112 sendBareCommandA", "-28/-113 sendEmptyCommandF", "-28/-114 sendEmptyCommandY",
        "-28/-115 requestImage i", "-28/-119 sendEmptyCommandG", "-28/-120 sendEmptyCommandQ",
        "-28/-121 sendEmptyCommandAc", "-28/-122 sendEmptyCommandAd", "-28/-125 createCharacter utf b b",
        "-28/-126 selectCharacter utf", "-28/-60 sendItemUse b", "-28/-61 sendStringC b utf",
        "-28/-62 sendEmptyCommandL", "-28/-68 sendEmptyCommandO", "-28/-69 sendEmptyCommandZ",
        "-28/-70 sendStringE utf", "-28/-72 sendAcceptFlag b", "-28/-78 sendStringO utf",
        "-28/-79 sendEmptyCommandD", "-28/-82 sendEmptyCommandAa", "-28/-85 sendByteIntA b i",
        "-28/-87 sendStringG utf", "-28/-88 sendThreeBytes b b b", "-28/-89 sendIntK i", "-28/-90 sendIntR i",
        "-28/-91 sendEmptyCommandAb", "-28/-92 sendEmptyCommandV", "-28/-93 sendStringR utf",
        "-28/-94 sendStringByteB utf b", "-28/-95 sendStringM utf", "-28/-97 sendIntString i utf",
        "-28/-99 sendTwoStrings utf utf", "-28/122 targetOrEffect b b",
        "-29/-122 forgotPassword utf", "-29/-125 clientInfo b b bool i i bool bool utf b i b i utf",
        "-29/-127 login utf utf utf utf utf utf b",
        "-30/-103 sendByteN b", "-30/-104 sendIntD i", "-30/-105 sendIntH i", "-30/-106 sendEmptyCommandX",
        "-30/-107 sendEmptyCommandP", "-30/-108 sendShortByte s b", "-30/-109 sendByteShortB b s",
        "-30/-60 sendIntJ i", "-30/-61 sendIntQ i", "-30/-62 sendIntX i", "-30/-63 sendIntF i",
        "-30/-65 sendStringA utf", "-30/-67 sendBytesWithName utf raw", "-30/-70 sendByteC b",
        "-30/-76 sendBoolean bool", "-30/-77 sendEmptyCommandN", "-30/-79 reviveMember i", "-30/-83 sendStringD utf",
        "-30/-84 sendEmptyCommandE", "-30/-85 sendEmptyCommandK", "-30/-86 sendByteF b", "-30/-87 sendByteG b",
        "-30/-88 createParty", "-30/-93 pkMode b",
        "1 move s s", "4 attackMixed n i*", "11 useItem b", "12 sendTwoBytesB b b", "13 buy b b s", "13 buy b b",
        "14 sell b i i", "15 equip b", "16 withdraw b", "17 deposit b", "19 sendUnitListC b*", "20 sendUnitListB b*",
        "21 sendUnitGroup bool b*", "22 sendUnitSingle b", "23 joinParty utf", "24 sendStringK utf",
        "25 sendItemList b*", "28 changeZone b b", "29 npcAction b b b b", "34 sendShortH s", "36 sendEmptyCommandJ",
        "40 openNpc s", "41 selectSkill s", "42 sendByteIntC b b", "43 sendIntI i", "44 sendIntG i",
        "45 sendIntAndUnits i b*", "46 sendEmptyCommandU", "47 npcMenu b b", "56 sendEmptyCommandC",
        "57 sendEmptyCommandB", "59 sendStringN utf", "60 attackMonsters b*", "61 attackPlayers i*", "65 sendIntL i",
        "66 sendIntV i", "68 duel i", "73 attackMixed n i*", "74 castSelected b", "79 inviteParty utf",
        "80 sendIntN i", "81 sendIntU i", "83 leaveParty", "92 sendShortStringByte s utf b",
        "92 sendShortStringB s utf", "93 sendStringByte utf b", "94 sendIntByte i b", "99 sendIntE i",
        "100 sendByteM b", "102 sendUnitValue b i", "104 sendIntC i", "105 sendIntO i", "106 sendIntP i",
        "107 sendByteI b", "108 sendByteJ b", "110 sendUnitCheck b*", "111 sendUnitTargetsB b*",
        "112 sendUnitTargets b*", "113 sendShortB s", "117 sendZeroByteAndValue b b",
        "118 register utf utf utf", "118 sendShortString utf s", "119 sendByteFromShort b",
        "121 sendByteString b utf", "123 sendSevenStrings utf utf utf utf utf utf utf", "124 sendUnitMove b*",
        "125 requestImage b s", "126 sendUnitList b*",
    };

    static final int[] ENVELOPES = {-28, -29, -30};

    static World world;
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    static final Timer timer = new Timer(true);
    static final Random random = new Random();
    static int sessionCount;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes stubs/GameServer.java PORT WORLDFILE");
            System.exit(2);
        }
        world = World.load(args[1]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        log("LISTEN " + server.getLocalPort() + " world " + args[1]);
        timer.schedule(new TimerTask() { // the hazards hit every second
            public void run() {
                for (Session s : sessions) {
                    s.hazard();
                }
            }
        }, 1000, 1000);
        while (true) {
            Socket socket = server.accept();
            Session session = new Session(socket, ++sessionCount);
            sessions.add(session);
            new Thread(session::run).start();
        }
    }

    static synchronized void log(String text) {
        System.out.println(text);
        System.out.flush();
    }

    // ------------------------------------------------------------------ one connection

    static final class Session {
        final Socket socket;
        final int no;
        final DataInputStream in;
        final DataOutputStream out;
        byte[] key;
        int sendIndex;
        int readIndex;
        Account account;
        Character me;
        short selectedSkill = -1;
        int zone;
        int bank;
        List<Character> party;
        int openNpc = -1;
        int openRow = -1;

        Session(Socket socket, int no) throws IOException {
            this.socket = socket;
            this.no = no;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void run() {
            log("CONNECT #" + no);
            try {
                while (true) {
                    byte type = in.readByte();
                    if (key != null) {
                        type = xorIn(type);
                    }
                    int length;
                    if (key != null && type != -31) {
                        length = (xorIn(in.readByte()) & 255) << 8 | xorIn(in.readByte()) & 255;
                    } else {
                        length = in.readUnsignedShort();
                    }
                    byte[] data = new byte[length];
                    in.readFully(data);
                    if (key != null) {
                        for (int i = 0; i < data.length; i++) {
                            data[i] = xorIn(data[i]);
                        }
                    }
                    handle(type, data);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                if (me != null && me.trade != null) {
                    me.trade.close(false);
                }
                sessions.remove(this);
                try {
                    socket.close();
                } catch (IOException e) {
                }
                log("CLOSED #" + no);
            }
        }

        byte xorIn(byte b) {
            byte r = (byte) (b ^ key[readIndex]);
            readIndex = (readIndex + 1) % key.length;
            return r;
        }

        byte xorOut(byte b) {
            byte r = (byte) (b ^ key[sendIndex]);
            sendIndex = (sendIndex + 1) % key.length;
            return r;
        }

        /** Sends one frame; payloads longer than 65535 bytes go as a -32 extended frame. */
        synchronized void send(byte type, byte[] data) {
            try {
                if (key == null) {
                    out.writeByte(type);
                    out.writeShort(data.length);
                    out.write(data);
                } else {
                    byte[] frame = new byte[data.length + (data.length > 65535 ? 6 : 3)];
                    int p = 0;
                    if (data.length > 65535) {
                        frame[p++] = -32;
                        frame[p++] = type;
                        frame[p++] = (byte) (data.length >> 24);
                        frame[p++] = (byte) (data.length >> 16);
                    } else {
                        frame[p++] = type;
                    }
                    frame[p++] = (byte) (data.length >> 8);
                    frame[p++] = (byte) data.length;
                    System.arraycopy(data, 0, frame, p, data.length);
                    for (int i = 0; i < frame.length; i++) {
                        frame[i] = xorOut(frame[i]);
                    }
                    out.write(frame);
                }
                out.flush();
                log("OUT #" + no + " " + type + " " + data.length);
            } catch (IOException e) {
                log("EVENT #" + no + " send failed: " + e.getMessage());
            }
        }

        void send(byte type, Out o) {
            send(type, o.bytes());
        }

        void handle(byte type, byte[] data) throws IOException {
            In p = new In(data);
            String id = String.valueOf(type);
            int sub = 0;
            for (int e : ENVELOPES) {
                if (type == e && data.length > 0) {
                    sub = p.b();
                    id = type + "/" + sub;
                }
            }
            log("IN #" + no + " " + id + " " + describe(id, data, p.pos));
            if (type == -27) {
                sendKey();
                return;
            }
            if (id.equals("29") && data.length == 4) {
                raidHerald(data[0], data[1], data[2], data[3]); // the raid's herald; other NPC choices are left alone
            }
            if (id.equals("29") && data.length == 4 && rounds(data[1], data[2], data[3])) {
                return; // the timed rounds' NPC
            }
            if (id.equals("-9")) {
                revive();
            }
            try {
                switch (id) {
                    case "-29/-125":
                        break; // client info: logged only
                    case "-29/-127":
                        login(p.utf(), p.utf());
                        break;
                    case "118":
                        register(p.utf(), p.utf(), p.utf());
                        break;
                    case "-29/-122":
                        forgotPassword(p.utf());
                        break;
                    case "-28/-125":
                        createCharacter(p.utf(), p.b(), p.b());
                        break;
                    case "-28/-126":
                        selectCharacter(p.utf());
                        break;
                    case "1":
                        move(p.s(), p.s());
                        break;
                    case "41":
                        selectedSkill = p.s();
                        break;
                    case "60":
                        attack(p, data.length - p.pos, 0);
                        break;
                    case "61":
                        attack(p, 0, (data.length - p.pos) / 4);
                        break;
                    case "4":
                    case "73": {
                        int mobs = p.b();
                        attack(p, mobs, (data.length - p.pos - mobs) / 4);
                        break;
                    }
                    case "-14":
                        pickUp(p.s());
                        break;
                    case "11":
                        useItem(p.b() & 255);
                        break;
                    case "-20":
                        chat(p.utf());
                        break;
                    case "-22":
                        privateMessage(p.utf(), p.utf());
                        break;
                    // --- icons, NPC prompts, zones, party, equipment (see the methods below)
                    case "125":
                        if (p.b() == 1) {
                            icon(p.s());
                        }
                        break;
                    case "40":
                        talk(p.s());
                        break;
                    case "-28/-90":
                        deposit(p.i());
                        break;
                    case "28":
                        changeZone(p.b());
                        break;
                    case "-10":
                        useGate();
                        break;
                    case "36":
                        zoneList();
                        break;
                    case "-30/-88":
                        party = new ArrayList<>();
                        party.add(me);
                        sendParty();
                        break;
                    case "79":
                        invite(p.utf());
                        break;
                    case "83":
                        party = null;
                        sendParty();
                        break;
                    case "15":
                        equip(p.b() & 255);
                        break;
                    case "-30/-103":
                        if (p.b() == 4) {
                            sendBag();
                        }
                        break;
                    case "17":
                        depositSlot(p.b() & 255);
                        break;
                    case "-30/-109":
                        spendPoints(p.b(), p.s());
                        break;
                    // --- the smith (merge 20, upgrade 21; 15 also takes off), skill levels (-30/-108)
                    case "20":
                        merge(p);
                        break;
                    case "21":
                        upgrade(p.bool(), p.b() & 255, p);
                        break;
                    case "-30/-108":
                        learnSkill(p.s(), p.b());
                        break;
                    // --- NPC menus and quests (see the methods below)
                    case "29": { // at a daily quest's NPC the daily quest (npcAction), else a row of the NPC's menu
                        int zero = p.b();
                        int kind = p.b();
                        int row = p.b();
                        int option = p.b();
                        if (me != null && world.dailyQuest(me.map, kind) != null) {
                            npcAction(zero, kind, row, option);
                        } else {
                            openRow(kind, row);
                        }
                        break;
                    }
                    case "47":
                        answer(p.b(), p.b());
                        break;
                    // --- trade between two players (see Trade)
                    case "43":
                        tradeRequest(p.i());
                        break;
                    case "45": {
                        int request = p.i();
                        int[] slots = new int[p.b() & 255];
                        for (int k = 0; k < slots.length; k++) {
                            slots[k] = p.b() & 255;
                        }
                        tradeOffer(request, slots);
                        break;
                    }
                    case "46":
                        tradeConfirm();
                        break;
                    case "56":
                        if (me != null && me.trade != null) {
                            me.trade.close(false);
                        }
                        break;
                    // --- the boss event (maps 157-159) and the raid (maps 110/111)
                    case "92":
                        raidRequest(p.s(), p.utf());
                        break;
                    default:
                        break; // anything else: logged and ignored
                }
            } catch (EOFException e) {
                log("EVENT #" + no + " short payload for " + id);
            }
        }

        // ---------------------------------------------------------- key and account

        void sendKey() {
            int n = world.intSetting("keyLength", 8);
            byte[] b = new byte[n];
            random.nextBytes(b);
            Out o = new Out().b(n);
            for (byte x : b) {
                o.b(x);
            }
            send(ImageDecoder.MSG_KEY, o); // plain: the key is not on yet
            key = new byte[n];
            key[0] = b[0];
            for (int i = 1; i < n; i++) {
                key[i] = (byte) (b[i] ^ key[i - 1]);
            }
            sendIndex = 0;
            readIndex = 0;
            log("KEY #" + no + " " + n + " bytes");
        }

        void login(String name, String password) {
            Account a;
            String newPassword = "";
            if (name.equals("-1")) {
                synchronized (world) {
                    do {
                        name = world.setting("guestPrefix", "guest") + (1000 + random.nextInt(9000));
                    } while (world.accounts.containsKey(name));
                    newPassword = String.valueOf(100000 + random.nextInt(900000));
                    a = new Account(name, newPassword);
                    world.accounts.put(name, a);
                }
                log("EVENT #" + no + " guest account " + name + " " + newPassword);
            } else {
                a = world.accounts.get(name);
                if (a == null || !a.password.equals(password)) {
                    refuseLogin(world.text("wrongPassword"));
                    return;
                }
                name = "";
            }
            acceptLogin(a, name, newPassword);
        }

        void register(String name, String password, String invite) {
            synchronized (world) {
                if (name.length() < 5 || !name.matches("[A-Za-z0-9]+") || password.isEmpty()) {
                    refuseLogin(world.text("badName"));
                    return;
                }
                if (world.accounts.containsKey(name)) {
                    refuseLogin(world.text("nameTaken"));
                    return;
                }
                world.accounts.put(name, new Account(name, password));
            }
            log("EVENT #" + no + " registered " + name);
            acceptLogin(world.accounts.get(name), name, password);
        }

        void refuseLogin(String error) {
            send(ImageDecoder.MSG_LOGIN, new Out().b(0).utf(error));
            log("EVENT #" + no + " login refused");
        }

        /** Login ok (with the new name/password of a guest or a new account), static data, characters. */
        void acceptLogin(Account a, String name, String password) {
            account = a;
            me = null;
            send(ImageDecoder.MSG_LOGIN, new Out().b(1).utf(name).utf(password));
            send(ImageDecoder.MSG_STATIC_DATA, world.staticData());
            send(ImageDecoder.MSG_UPGRADE_RULES, world.upgradeRules());
            sendCharacters();
            log("EVENT #" + no + " logged in " + a.name);
        }

        void forgotPassword(String name) {
            if (world.accounts.containsKey(name)) {
                send(ImageDecoder.MSG_MESSAGE, new Out().utf(world.text("forgotSent")));
            } else {
                send(ImageDecoder.MSG_ERROR, new Out().utf(world.text("noAccount")));
            }
        }

        void sendCharacters() {
            Out o = new Out().b(account.characters.size());
            for (Character c : account.characters) {
                o.utf(c.name).utf(c.classText).s(c.level).s(c.head).s(c.body).s(c.legs).s(c.weapon).b(c.gender);
            }
            send(ImageDecoder.MSG_CHARACTERS, o);
        }

        void createCharacter(String name, int cls, int look) {
            if (account == null) {
                return;
            }
            synchronized (world) {
                if (name.trim().isEmpty() || world.findCharacter(name) != null) {
                    send(ImageDecoder.MSG_ERROR, new Out().utf(world.text("nameTaken")));
                    return;
                }
                if (account.characters.size() >= 3) {
                    send(ImageDecoder.MSG_ERROR, new Out().utf(world.text("tooMany")));
                    return;
                }
                Character c = world.newCharacter(name, cls, look);
                account.characters.add(c);
                log("EVENT #" + no + " created character " + name + " class " + cls + " look " + look);
            }
            sendCharacters();
        }

        void selectCharacter(String name) {
            if (account == null) {
                return;
            }
            Character c = null;
            for (Character x : account.characters) {
                if (x.name.equals(name)) {
                    c = x;
                }
            }
            if (c == null) {
                send(ImageDecoder.MSG_ERROR, new Out().utf(world.text("noCharacter")));
                return;
            }
            me = c;
            send(ImageDecoder.MSG_MY_CHARACTER, world.myCharacter(c));
            send(ImageDecoder.MSG_MAP, world.map(c.map, this));
            log("EVENT #" + no + " in game as " + c.name + " on map " + c.map);
            zone = world.maps.get(c.map).zone;
            send(ImageDecoder.MSG_UPDATE, equipment(c));
            send(ImageDecoder.MSG_POINTS, new Out().s(c.points));
            sendStanding();
            send(ImageDecoder.MSG_NPC_MENUS, world.menus());
            sendQuest();
            broadcastPlayer();
            eventOnEntry();
        }

        // ---------------------------------------------------------- in game

        void move(short x, short y) {
            if (me == null) {
                return;
            }
            me.x = x;
            me.y = y;
            broadcastPlayer();
        }

        void broadcastPlayer() {
            for (Session s : sessions) {
                if (s != this && s.me != null && s.me.map == me.map) {
                    s.send(ImageDecoder.MSG_PLAYER, world.player(me));
                }
            }
        }

        /** Damage rule: damage + damagePerLevel * my level + the damage of my selected skill's level. */
        int damage() {
            int d = world.intSetting("damage", 10) + world.intSetting("damagePerLevel", 2) * me.level;
            for (short levelId : me.skills) {
                SkillLevel l = world.skillLevels.get(levelId);
                if (l != null && l.skillId == selectedSkill) {
                    d += l.damage;
                }
            }
            return d;
        }

        void attack(In p, int mobCount, int playerCount) throws IOException {
            if (me == null) {
                return;
            }
            int damage = damage();
            Out hits = new Out();
            int n = 0;
            List<Monster> died = new ArrayList<>();
            for (int i = 0; i < mobCount; i++) {
                int id = p.b() & 255;
                Monster m = world.monster(me.map, id);
                if (m == null || m.hp <= 0) {
                    continue;
                }
                m.hp = Math.max(0, m.hp - damage);
                hits.b(id).i(m.hp);
                n++;
                if (m.hp == 0) {
                    died.add(m);
                }
            }
            if (n > 0) {
                broadcast(me.map, ImageDecoder.MSG_ATTACK_MONSTERS, new Out().i(me.id).b(n).raw(hits.bytes()));
            }
            Out phits = new Out();
            int pn = 0;
            for (int i = 0; i < playerCount; i++) {
                int id = p.i();
                Character target = world.playerById(id);
                if (target != null && target.map == me.map && target != me) { // a skill on oneself (the bot's keep-awake) hurts no one
                    target.hp = Math.max(0, target.hp - damage);
                    phits.i(id).i(target.hp);
                    pn++;
                }
            }
            if (pn > 0) {
                broadcast(me.map, ImageDecoder.MSG_ATTACK_PLAYERS, new Out().i(me.id).b(pn).raw(phits.bytes()));
            }
            // an attack that hit costs the selected skill level's mana, as the client counts it (mp > cost)
            for (short levelId : me.skills) {
                SkillLevel l = world.skillLevels.get(levelId);
                if (n + pn > 0 && l != null && l.skillId == selectedSkill && me.mp > l.mpCost) {
                    me.mp -= l.mpCost;
                }
            }
            for (Monster m : died) {
                kill(m);
            }
        }

        /** A monster died: MSG_MONSTER_HP 0 with its drops; exp for me; back after respawnMs. */
        void kill(Monster m) {
            Out o = new Out().b(m.id).i(0);
            List<Ground> drops = new ArrayList<>();
            synchronized (world) {
                for (Drop d : world.drops) {
                    if (d.monsterType == m.type) {
                        Ground g = new Ground(m.map, world.nextGroundId++, d.itemType, m.x + 12 * drops.size(), m.y);
                        g.count = d.count;
                        world.ground.add(g);
                        drops.add(g);
                    }
                }
            }
            o.b(drops.size());
            for (Ground g : drops) {
                o.s(g.id).s(g.type).s(g.x).s(g.y);
            }
            broadcast(m.map, ImageDecoder.MSG_MONSTER_HP, o);
            log("EVENT #" + no + " monster " + m.id + " died, " + drops.size() + " drop(s)");
            MonsterType t = world.monsterTypes.get((int) m.type);
            questKill(m);
            me.exp += t != null ? 10L * t.level : 10L;
            sendStats();
            if (m.rank == 1) {
                eliteBuff(m);
            }
            questKill(m.type);
            roundKill(m);
            timer.schedule(new TimerTask() {
                public void run() {
                    m.hp = m.maxHp;
                    broadcast(m.map, ImageDecoder.MSG_MONSTER, world.monster(m));
                    log("EVENT monster " + m.id + " respawned on map " + m.map);
                }
            }, world.intSetting("respawnMs", 5000));
        }

        void pickUp(short id) {
            if (me == null) {
                return;
            }
            Ground g = null;
            int slot = -1;
            synchronized (world) {
                for (Ground x : world.ground) {
                    if (x.id == id && x.map == me.map) {
                        g = x;
                    }
                }
                if (g != null) {
                    slot = me.addItem(g.type, g.count);
                    if (slot >= 0) {
                        world.ground.remove(g);
                    }
                }
            }
            if (g == null) {
                send(ImageDecoder.MSG_GROUND_GONE, new Out().s(id));
                return;
            }
            if (slot < 0) {
                send(ImageDecoder.MSG_INFO, new Out().utf(world.text("inventoryFull")));
                return;
            }
            send(ImageDecoder.MSG_PICKED, new Out().s(id).raw(slotBytes(slot)));
            for (Session s : sessions) {
                if (s != this && s.me != null && s.me.map == me.map) {
                    s.send(ImageDecoder.MSG_GROUND_GONE, new Out().s(id));
                }
            }
            log("EVENT #" + no + " picked " + id + " into slot " + slot);
            questCheck();
        }

        byte[] slotBytes(int slot) {
            Out o = new Out().b(slot);
            Slot s = me.inventory[slot];
            if (s == null) {
                o.s(-1);
            } else {
                o.s(s.type).i(s.count).b(s.grade);
            }
            return o.bytes();
        }

        void useItem(int slot) {
            if (me == null || slot >= me.inventory.length || me.inventory[slot] == null) {
                return;
            }
            Slot s = me.inventory[slot];
            if (gather(s.type) | questStep("use" + s.type)) {
                return;
            }
            ItemType t = world.itemTypes.get(s.type);
            if (t != null && t.category >= 0 && t.category < me.equipment.length) {
                equip(slot); // using an equipment item puts it on
                return;
            }
            if (t == null || (t.healHp == 0 && t.healMp == 0)) {
                return;
            }
            me.hp = Math.min(me.maxHp, me.hp + t.healHp);
            me.mp = Math.min(me.maxMp, me.mp + t.healMp);
            if (--s.count <= 0) {
                me.inventory[slot] = null;
            }
            sendStats();
            send(ImageDecoder.MSG_SLOT, slotBytes(slot));
            log("EVENT #" + no + " used slot " + slot + ": hp " + me.hp + " mp " + me.mp);
        }

        void sendStats() {
            send(ImageDecoder.MSG_STATS, new Out().i(me.hp).i(me.maxHp).i(me.mp).i(me.maxMp).s(me.level).l(me.exp).i(me.gold));
        }

        void chat(String text) {
            if (me == null) {
                return;
            }
            for (Session s : sessions) {
                if (s.me != null) {
                    s.send(ImageDecoder.MSG_CHAT, new Out().utf(me.name).utf(text));
                }
            }
        }

        void privateMessage(String to, String text) {
            if (me == null) {
                return;
            }
            for (Session s : sessions) {
                if (s.me != null && s.me.name.equals(to)) {
                    s.send(ImageDecoder.MSG_PRIVATE, new Out().utf(me.name).utf(text));
                    return;
                }
            }
            send(ImageDecoder.MSG_INFO, new Out().utf(world.text("offline")));
        }

        // ---------------------------------------------------------- icons, NPC prompts, zones, party, equipment, buffs

        /** An item icon the client lacks (125/1): a small PNG in the item's colour. */
        void icon(short id) throws IOException {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(12, 12, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 12; x++) {
                for (int y = 0; y < 12; y++) {
                    img.setRGB(x, y, 0x406080 + id * 0x1F3D);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", png);
            send(ImageDecoder.MSG_ICON, new Out().s(id).i(png.size()).raw(png.toByteArray()));
        }

        /** Talking to an NPC (40, its kind): the world's prompts of that kind (MSG_PROMPT). */
        void talk(short kind) {
            for (String[] pr : world.prompts) {
                if (Integer.parseInt(pr[0]) == kind) {
                    send(ImageDecoder.MSG_PROMPT, new Out().i(Integer.parseInt(pr[1])).b(Integer.parseInt(pr[2])).utf(pr[3]));
                }
            }
        }

        /** The amount prompt's answer (sendIntR): the gold goes to the bank; more than one has is refused. */
        void deposit(int amount) {
            if (me == null || amount < 0 || amount > me.gold) {
                send(ImageDecoder.MSG_ERROR, new Out().utf(world.text("notEnough")));
                return;
            }
            me.gold -= amount;
            bank += amount;
            sendStats();
            log("EVENT #" + no + " deposited " + amount + ", bank " + bank);
        }

        /** Going through a gate (-10): standing within a tile of a gate of my map takes me to the start of its map. */
        void useGate() {
            for (short[] g : me == null ? new ArrayList<short[]>() : world.maps.get(me.map).gates) {
                if (Math.abs(g[1] - me.x) <= 24 && Math.abs(g[2] - me.y) <= 24 && world.maps.containsKey((int) g[0])) {
                    me.map = g[0];
                    me.x = 0;
                    me.y = 0;
                    zone = world.maps.get(me.map).zone;
                    send(ImageDecoder.MSG_MAP, world.map(me.map, this));
                    log("EVENT #" + no + " through the gate to map " + me.map);
                    broadcastPlayer();
                    questCheck();
                    eventOnEntry();
                    return;
                }
            }
        }

        void changeZone(int z) {
            if (me == null || z < 0 || z >= world.intSetting("zones", 3)) {
                return;
            }
            zone = z;
            send(ImageDecoder.MSG_ZONE, new Out().b(z));
            log("EVENT #" + no + " zone " + z);
        }

        /** The players in each zone of my map (36). */
        void zoneList() {
            int zones = world.intSetting("zones", 3);
            int[] count = new int[zones];
            for (Session s : sessions) {
                if (s.me != null && me != null && s.me.map == me.map && s.zone >= 0 && s.zone < zones) {
                    count[s.zone]++;
                }
            }
            Out o = new Out().b(zones);
            for (int c : count) {
                o.s(c);
            }
            send(ImageDecoder.MSG_ZONES, o);
        }

        /** Inviting a player (79): a player of the world joins at once; I lead a party made for it. */
        void invite(String name) {
            Character other = null;
            for (Character c : world.others) {
                if (c.name.equals(name) && me != null && c.map == me.map) {
                    other = c;
                }
            }
            if (other == null) {
                send(ImageDecoder.MSG_INFO, new Out().utf(world.text("offline")));
                return;
            }
            if (party == null) {
                party = new ArrayList<>();
                party.add(me);
            }
            if (!party.contains(other)) {
                party.add(other);
                other.party = me.id;
            }
            me.party = me.id;
            sendParty();
            log("EVENT #" + no + " party of " + party.size());
        }

        void sendParty() {
            Out o = new Out().b(party == null ? 0 : party.size());
            for (int i = 0; party != null && i < party.size(); i++) {
                o.i(party.get(i).id).utf(party.get(i).name);
            }
            send(ImageDecoder.MSG_PARTY, o);
        }

        /** The storage bag (MSG_BAG): b n, each (s type or -1, i count, b grade). */
        void sendBag() {
            Out o = new Out().b(me.bag.length);
            for (Slot s : me.bag) {
                if (s == null) {
                    o.s(-1);
                } else {
                    o.s(s.type).i(s.count).b(s.grade);
                }
            }
            send(ImageDecoder.MSG_BAG, o);
        }

        /** Depositing an inventory slot (17): onto a bag stack of its type, else into the first free bag slot. */
        void depositSlot(int slot) {
            Slot s = me == null || slot >= me.inventory.length ? null : me.inventory[slot];
            if (s == null) {
                return;
            }
            int to = -1;
            for (int i = 0; i < me.bag.length && to < 0; i++) {
                if (me.bag[i] != null && me.bag[i].type == s.type && me.bag[i].grade == s.grade) {
                    to = i;
                }
            }
            for (int i = 0; i < me.bag.length && to < 0; i++) {
                if (me.bag[i] == null) {
                    to = i;
                }
            }
            if (to < 0) {
                return;
            }
            if (me.bag[to] == null) {
                me.bag[to] = s;
            } else {
                me.bag[to].count += s.count;
            }
            me.inventory[slot] = null;
            send(ImageDecoder.MSG_SLOT, slotBytes(slot));
            sendBag();
            log("EVENT #" + no + " deposited slot " + slot + " to bag " + to);
        }

        /** Spending stat points (-30/-109: b stat, s amount): at most what is left; the rest goes back (MSG_POINTS). */
        void spendPoints(int stat, int amount) {
            if (me == null || amount <= 0 || amount > me.points) {
                return;
            }
            me.points -= amount;
            log("EVENT #" + no + " stat " + stat + " +" + amount);
            send(ImageDecoder.MSG_POINTS, new Out().s(me.points));
        }

        /** Equipping an inventory item (15): it goes to the equipment slot of its category, the old one to its place. */
        void equip(int slot) {
            Slot s = me == null || slot >= me.inventory.length ? null : me.inventory[slot];
            ItemType t = s == null ? null : world.itemTypes.get(s.type);
            if (t == null || t.category < 0 || t.category >= me.equipment.length) {
                takeOff(slot);
                return;
            }
            Slot old = me.equipment[t.category];
            me.equipment[t.category] = s;
            me.inventory[slot] = old;
            send(ImageDecoder.MSG_SLOT, slotBytes(slot));
            broadcast(me.map, ImageDecoder.MSG_UPDATE, equipment(me));
            log("EVENT #" + no + " equipped slot " + slot);
        }

        /** Update 0: a player's five equipment slots (s type or -1; b grade, l end time, b count, b options, each (b option, i value)). */
        Out equipment(Character c) {
            Out o = new Out().b(0).i(c.id);
            for (int i = 0; i < 5; i++) {
                Slot e = c.equipment[i];
                if (e == null) {
                    o.s(-1);
                } else {
                    o.s(e.type).b(e.grade).l(0).b(1);
                    if (e.grade > 0 && !world.options.isEmpty()) {
                        o.b(1).b(0).i(5 * e.grade); // a graded item has the first option, 5 per grade
                    } else {
                        o.b(0);
                    }
                }
            }
            return o;
        }

        // ---------------------------------------------------------- the smith, merging, skill levels

        /** My standing (MSG_STANDING): rank, stamina, highest merge tier, skill points. */
        void sendStanding() {
            send(ImageDecoder.MSG_STANDING, new Out().s(me.rank).s(me.stamina).b(me.maxTier).s(me.skillPoints));
        }

        /** 15 on a slot whose inventory item can't be worn: the equipment slot of that number goes to the first free inventory slot. */
        void takeOff(int slot) {
            if (me == null || slot >= me.equipment.length || me.equipment[slot] == null) {
                return;
            }
            int to = -1;
            for (int i = 0; i < me.inventory.length && to < 0; i++) {
                if (me.inventory[i] == null) {
                    to = i;
                }
            }
            if (to < 0) {
                send(ImageDecoder.MSG_INFO, new Out().utf(world.text("inventoryFull")));
                return;
            }
            me.inventory[to] = me.equipment[slot];
            me.equipment[slot] = null;
            send(ImageDecoder.MSG_SLOT, slotBytes(to));
            broadcast(me.map, ImageDecoder.MSG_UPDATE, equipment(me));
            log("EVENT #" + no + " took off equipment " + slot + " into slot " + to);
        }

        /**
         * Upgrading (21: bool, b item slot, b* material slots): the item's grade goes up by one when the materials'
         * points reach the grade's percent of the points its kind needs and the gold is there; materials and gold
         * are used up. Refused: nothing changes. Either way the slots named are sent back, then MSG_BATCH_DONE.
         */
        void upgrade(boolean flag, int itemSlot, In p) throws IOException {
            List<Integer> slots = new ArrayList<>();
            while (p.pos < p.data.length) {
                slots.add(p.b() & 255);
            }
            Slot item = me == null || itemSlot >= me.inventory.length ? null : me.inventory[itemSlot];
            ItemType t = item == null ? null : world.itemTypes.get(item.type);
            boolean done = false;
            if (t != null && t.category >= 0 && t.category <= 9 && item.grade < world.upgradeGrades.size()) {
                int[] rule = world.upgradeGrades.get(item.grade);
                int kind = t.category == 1 ? 2 : t.category % 2 == 0 ? 0 : 1; // A: 0 2 4 6 8, B: 3 5 7 9, C: 1
                int points = 0;
                for (int s : slots) {
                    Slot m = s < me.inventory.length ? me.inventory[s] : null;
                    int[] mat = m == null ? null : world.materials.get((int) m.type);
                    if (mat != null && world.itemTypes.get(m.type).category == 26) {
                        points += mat[0];
                    }
                }
                int needed = rule[kind];
                int gold = rule[3 + kind];
                if (needed > 0 && points * 100 / needed >= rule[6] && me.gold >= gold) {
                    for (int s : slots) {
                        if (s < me.inventory.length && me.inventory[s] != null && world.materials.containsKey((int) me.inventory[s].type)) {
                            me.inventory[s] = null;
                        }
                    }
                    me.gold -= gold;
                    item.grade++;
                    done = true;
                }
                log("EVENT #" + no + " upgrade of slot " + itemSlot + (done ? " to grade " + item.grade : " refused")
                        + ": " + slots.size() + " material(s), " + points + " of " + needed + " points, gold " + me.gold);
            }
            sendSlots(itemSlot, slots, done);
        }

        /**
         * Merging (20: b* slots): 4 or 16 items of one type of the merge chain (not its last) become one of the type
         * 1 or 2 further on, in the first slot, when my highest tier reaches the tier each step needs and I have the
         * material's merge gold for every four. Refused: nothing changes. The slots go back, then MSG_BATCH_DONE.
         */
        void merge(In p) throws IOException {
            List<Integer> slots = new ArrayList<>();
            while (p.pos < p.data.length) {
                slots.add(p.b() & 255);
            }
            if (me == null || slots.isEmpty()) {
                return;
            }
            int type = -1;
            boolean same = true;
            for (int s : slots) {
                Slot x = s < me.inventory.length ? me.inventory[s] : null;
                if (x == null || (type >= 0 && x.type != type)) {
                    same = false;
                } else {
                    type = x.type;
                }
            }
            int steps = slots.size() == 4 ? 1 : slots.size() == 16 ? 2 : 0;
            boolean done = same && steps > 0 && type + steps < world.mergeTiers.size();
            for (int i = 0; done && i < steps; i++) {
                done = world.mergeTiers.get(type + i) <= me.maxTier;
            }
            int[] mat = world.materials.get(type);
            int gold = (mat == null ? 0 : mat[1]) * slots.size() / 4;
            done = done && me.gold >= gold;
            if (done) {
                for (int s : slots) {
                    me.inventory[s] = null;
                }
                Slot merged = new Slot();
                merged.type = (short) (type + steps);
                merged.count = 1;
                me.inventory[slots.get(0)] = merged;
                me.gold -= gold;
            }
            log("EVENT #" + no + " merge of " + slots.size() + " of type " + type
                    + (done ? " into type " + (type + steps) + " in slot " + slots.get(0) : " refused") + ", gold " + me.gold);
            sendSlots(-1, slots, done);
        }

        void sendSlots(int first, List<Integer> slots, boolean done) {
            if (me == null) {
                return;
            }
            if (first >= 0 && first < me.inventory.length) {
                send(ImageDecoder.MSG_SLOT, slotBytes(first));
            }
            for (int s : slots) {
                if (s < me.inventory.length) {
                    send(ImageDecoder.MSG_SLOT, slotBytes(s));
                }
            }
            sendStats();
            send(ImageDecoder.MSG_BATCH_DONE, new Out().bool(done));
        }

        /**
         * Learning skill levels (-30/-108: s skill, b count): my level of the skill moves count levels up, when each of
         * them allows my player level and I have count skill points (MSG_SKILL_LEVEL, MSG_STANDING). Else nothing.
         */
        void learnSkill(short skillId, int count) {
            Skill skill = world.skills.get(skillId);
            if (me == null || skill == null || count <= 0) {
                return;
            }
            for (int i = 0; i < me.skills.size(); i++) {
                SkillLevel now = world.skillLevels.get(me.skills.get(i));
                if (now == null || now.skillId != skillId) {
                    continue;
                }
                int to = skill.levels.indexOf(now) + count;
                boolean ok = to < skill.levels.size() && count <= me.skillPoints;
                for (int k = skill.levels.indexOf(now) + 1; ok && k <= to; k++) {
                    ok = skill.levels.get(k).playerLevel <= me.level;
                }
                if (!ok) {
                    log("EVENT #" + no + " skill " + skillId + " +" + count + " refused");
                    return;
                }
                SkillLevel next = skill.levels.get(to);
                me.skills.set(i, next.id);
                me.skillPoints -= count;
                send(ImageDecoder.MSG_SKILL_LEVEL, new Out().s(next.id));
                sendStanding();
                log("EVENT #" + no + " skill " + skillId + " level " + now.id + " -> " + next.id + ", skill points " + me.skillPoints);
                return;
            }
        }

        /** An elite monster killed: a timed buff for me (update 2) and its effect above me for all (update 1). */
        void eliteBuff(Monster m) {
            MonsterType t = world.monsterTypes.get((int) m.type);
            send(ImageDecoder.MSG_UPDATE, new Out().b(2).s(m.type).utf(t != null ? t.name : "").i(world.intSetting("eliteBuffSeconds", 30)).s(m.rank).b(0));
            broadcast(me.map, ImageDecoder.MSG_UPDATE, new Out().b(1).i(me.id).s(m.type + 1).b(1));
        }

        // ---------------------------------------------------------- NPC menus, quests, gathering

        /** Opening a row of an NPC's menu (29: b 0, b kind, b row, b option): the NPC must stand on my map. */
        void openRow(int kind, int row) {
            if (me == null || world.npc(me.map, kind) == null || row < 0 || row >= world.menuRows(kind).size()) {
                log("EVENT #" + no + " no row " + row + " of npc " + kind + " here");
                return;
            }
            openNpc = kind;
            openRow = row;
            log("EVENT #" + no + " npc " + kind + " row " + row);
        }

        /**
         * An answer to the open row of the NPC (47: b kind, b answer). A "quest" row: 0 takes my stage's quest from its
         * NPC or hands it in at its last step; the answer a talk step asks for advances it. A "give" row gives its items.
         */
        void answer(int kind, int answer) {
            if (me == null || kind != openNpc || world.npc(me.map, kind) == null) {
                log("EVENT #" + no + " no open row of npc " + kind);
                return;
            }
            String action = world.menuRows(kind).get(openRow)[0];
            Quest q = world.quests.get(me.questStage);
            if (action.equals("quest") && q != null && q.npc == kind) {
                if (me.questStep < 0 && answer == 0) {
                    me.questStep = 0;
                    me.questProgress = 0;
                    log("EVENT #" + no + " quest " + me.questStage + " taken");
                    sendQuest();
                    questCheck();
                } else if (me.questStep == q.steps.size() - 1 && answer == 0) {
                    log("EVENT #" + no + " quest " + me.questStage + " handed in");
                    me.questStage++;
                    me.questStep = -1;
                    sendQuest();
                } else if (!questStep("talk" + answer)) {
                    log("EVENT #" + no + " answer " + answer + " does not fit quest " + me.questStage + " step " + me.questStep);
                }
            } else if (action.startsWith("give")) {
                String[] g = action.substring(4).split("x");
                int slot = me.addItem(Short.parseShort(g[0]), Integer.parseInt(g[1]));
                if (slot >= 0) {
                    send(ImageDecoder.MSG_SLOT, slotBytes(slot));
                    log("EVENT #" + no + " npc " + kind + " gave " + g[0] + " into slot " + slot);
                    questCheck();
                }
            } else {
                log("EVENT #" + no + " npc " + kind + " row " + openRow + " has nothing for answer " + answer);
            }
        }

        /** My quest (MSG_QUEST): stage, the giver's map and kind, step (-1 none) and what each step needs. */
        void sendQuest() {
            Quest q = world.quests.get(me.questStage);
            Out o = new Out().b(me.questStage).b(q == null ? -1 : q.map).b(q == null ? -1 : q.npc).b(me.questStep);
            o.b(q == null ? 0 : q.steps.size());
            for (int i = 0; q != null && i < q.steps.size(); i++) {
                String st = q.steps.get(i);
                o.s(st.contains("x") ? Integer.parseInt(st.substring(st.indexOf('x') + 1)) : 1);
            }
            send(ImageDecoder.MSG_QUEST, o);
        }

        /** The current step is the one named (e.g. "talk1", "use194"): it is done. */
        boolean questStep(String done) {
            Quest q = world.quests.get(me.questStage);
            if (q == null || me.questStep < 0 || me.questStep >= q.steps.size() - 1 || !q.steps.get(me.questStep).equals(done)) {
                return false;
            }
            me.questStep++;
            me.questProgress = 0;
            log("EVENT #" + no + " quest " + me.questStage + " step " + me.questStep);
            sendQuest();
            questCheck();
            return true;
        }

        /** A monster of the type died by my hand: a step "kill<type>x<n>" (type -1: any) counts it. */
        void questKill(int type) {
            Quest q = world.quests.get(me.questStage);
            String st = q == null || me.questStep < 0 ? "" : q.steps.get(me.questStep);
            if (st.startsWith("kill") && (st.startsWith("kill-1x") || st.startsWith("kill" + type + "x"))
                    && ++me.questProgress >= Integer.parseInt(st.substring(st.indexOf('x') + 1))) {
                questStep(st);
            }
        }

        /** Steps that hold by themselves: "map<id>" (I am there), "have<type>x<n>" (I carry that many). */
        void questCheck() {
            Quest q = world.quests.get(me.questStage);
            String st = q == null || me.questStep < 0 ? "" : q.steps.get(me.questStep);
            if (st.equals("map" + me.map)) {
                questStep(st);
            } else if (st.startsWith("have")) {
                String[] h = st.substring(4).split("x");
                int n = 0;
                for (Slot x : me.inventory) {
                    n += x != null && x.type == Short.parseShort(h[0]) ? x.count : 0;
                }
                if (n >= Integer.parseInt(h[1])) {
                    questStep(st);
                }
            }
        }

        /** Using a tool within a tile of a gathering spot of my map gives that spot's items (the tool stays). */
        boolean gather(short tool) {
            for (int[] g : world.gathers) {
                if (g[0] == tool && g[1] == me.map && Math.abs(g[2] - me.x) <= 24 && Math.abs(g[3] - me.y) <= 24) {
                    int slot = me.addItem((short) g[4], g[5]);
                    if (slot < 0) {
                        send(ImageDecoder.MSG_INFO, new Out().utf(world.text("inventoryFull")));
                    } else {
                        send(ImageDecoder.MSG_SLOT, slotBytes(slot));
                        log("EVENT #" + no + " gathered " + g[5] + " of " + g[4] + " into slot " + slot);
                        questCheck();
                    }
                    return true;
                }
            }
            return false;
        }

        // ---------------------------------------------------------- the daily quest

        /**
         * A menu action (29: b 0, b npc kind, b menu, b option) at the daily quest's NPC (a "daily" line: that kind on
         * my map). Menu 1: option 6 asks how my quest stands, 0 takes one (or tells how the taken one stands), 1 hands
         * it in. The answers are dialog texts (MSG_DIALOG, see questText); taking one more than perDay a day gets the
         * questLimit notice (MSG_SERVER_TEXT). Handing in a quest whose kills are done gives its exp and gold.
         */
        void npcAction(int zero, int kind, int menu, int option) {
            DailyQuest q = me == null ? null : world.dailyQuest(me.map, kind);
            if (q == null || menu != 1) {
                return;
            }
            int today = java.time.LocalDate.now().getDayOfYear();
            if (me.questDay != today) {
                me.questDay = today;
                me.questsDone = 0;
            }
            if (option == 6) {
                send(ImageDecoder.MSG_DIALOG, new Out().utf(me.daily != null ? questText() : world.text("questNone")));
            } else if (option == 0) {
                if (me.daily == null && me.questsDone >= q.perDay) {
                    send(ImageDecoder.MSG_SERVER_TEXT, new Out().utf(world.text("questLimit")));
                    return;
                }
                if (me.daily == null) {
                    me.daily = q;
                    me.questKills = 0;
                    log("EVENT #" + no + " daily quest taken by " + me.name + ": " + q.count + " of monster type " + q.monsterType + " wearing item " + q.itemType);
                }
                send(ImageDecoder.MSG_DIALOG, new Out().utf(questText()));
            } else if (option == 1) {
                if (me.daily != q || me.questKills < q.count) {
                    send(ImageDecoder.MSG_DIALOG, new Out().utf(me.daily != null ? questText() : world.text("questNone")));
                    return;
                }
                me.daily = null;
                me.questsDone++;
                me.exp += q.exp;
                me.gold += q.gold;
                log("EVENT #" + no + " daily quest done by " + me.name + " (" + me.questsDone + "/" + q.perDay + " today)");
                sendStats();
                send(ImageDecoder.MSG_DIALOG, new Out().utf(world.text("questThanks")));
            }
        }

        /**
         * The taken quest as the client reads it: a title line, the item line (questItem, '#' = the item's name), the
         * count line (questCount, '#' = kills/count), and questDone as a last line once the kills are done.
         */
        String questText() {
            DailyQuest q = me.daily;
            ItemType t = world.itemTypes.get((short) q.itemType);
            String text = world.text("questTitle") + "\n" + world.text("questItem").replace("#", t != null ? t.name : "")
                    + "\n" + world.text("questCount").replace("#", Math.min(me.questKills, q.count) + "/" + q.count);
            return me.questKills >= q.count ? text + "\n" + world.text("questDone") : text;
        }

        /** A kill of the quest's monster type while wearing its item counts; the last one brings the quest's text. */
        void questKill(Monster m) {
            DailyQuest q = me.daily;
            boolean wearing = false;
            for (Slot e : me.equipment) {
                wearing |= q != null && e != null && e.type == q.itemType;
            }
            if (q == null || m.type != q.monsterType || !wearing || me.questKills >= q.count) {
                return;
            }
            me.questKills++;
            log("EVENT #" + no + " daily quest kill " + me.questKills + "/" + q.count);
            if (me.questKills == q.count) {
                send(ImageDecoder.MSG_DIALOG, new Out().utf(questText()));
            }
        }

        // ---------------------------------------------------------- timed rounds, hazards, revive

        /**
         * A menu action (29: b 0, b npc kind, b menu, b option) at the rounds' NPC (a "rounds" line: that kind on my map),
         * menu 1: option 0 takes a round (or tells how the taken one stands), 3 takes me to its map, 2 hands it in once
         * its kills are done (false: no rounds here, the choice is another's). Each answer is my entries (MSG_ENTRIES: the round is entry kind 0). Past perDay rounds a
         * day there is no round to take: the roundsDone text comes (MSG_SERVER_TEXT), as after the last hand-in.
         */
        boolean rounds(int kind, int menu, int option) {
            Rounds r = me == null ? null : world.rounds(me.map, kind);
            if (r == null || menu != 1) {
                return false;
            }
            int today = java.time.LocalDate.now().getDayOfYear();
            if (me.roundDay != today) {
                me.roundDay = today;
                me.roundsDone = 0;
            }
            if (option == 0 && me.round == null && me.roundsDone >= r.perDay) {
                send(ImageDecoder.MSG_SERVER_TEXT, new Out().utf(world.text("roundsDone")));
                return true;
            }
            if (option == 0 && me.round == null) {
                me.round = r;
                me.roundKills = 0;
                log("EVENT #" + no + " round " + (me.roundsDone + 1) + " taken: " + r.kills + " of monster type " + r.monsterType + " on map " + r.huntMap);
            } else if (option == 3 && me.round != null) {
                goTo(me.round.huntMap);
            } else if (option == 2 && me.round != null && me.roundKills >= me.round.kills) {
                me.round = null;
                me.roundsDone++;
                log("EVENT #" + no + " round " + me.roundsDone + " handed in (" + me.roundsDone + "/" + r.perDay + " today)");
                sendRounds();
                if (me.roundsDone >= r.perDay) {
                    send(ImageDecoder.MSG_SERVER_TEXT, new Out().utf(world.text("roundsDone")));
                }
                return true;
            }
            sendRounds();
            return true;
        }

        /** MSG_ENTRIES: my round as entry kind 0 (map, kills, kills needed, monster type), or none. */
        void sendRounds() {
            Rounds r = me.round;
            Out o = new Out().b(r == null ? 0 : 1);
            if (r != null) {
                o.b(0).s(r.huntMap).s(me.roundKills).s(r.kills).s(r.monsterType);
            }
            send(ImageDecoder.MSG_ENTRIES, o);
        }

        /** A monster of my round's type died on its map by my hand: the round counts it. */
        void roundKill(Monster m) {
            Rounds r = me.round;
            if (r != null && m.map == r.huntMap && m.type == r.monsterType && me.roundKills < r.kills) {
                me.roundKills++;
                log("EVENT #" + no + " round kill " + me.roundKills + "/" + r.kills);
                sendRounds();
            }
        }

        /** Every second: standing within reach of a hazard of my map costs its damage (MSG_STATS); at 0 HP I am dead, in town. */
        void hazard() {
            Character c = me;
            if (c == null || c.hp <= 0) {
                return;
            }
            for (int[] h : world.hazards) {
                if (h[0] == c.map && Math.abs(h[1] - c.x) <= h[3] && Math.abs(h[2] - c.y) <= h[3]) {
                    c.hp = Math.max(0, c.hp - h[4]);
                    sendStats();
                    log("EVENT #" + no + " hit on map " + c.map + ", hp " + c.hp + (c.hp == 0 ? ", dead" : ""));
                    if (c.hp == 0) {
                        toTown(); // the dead are carried to town, where they ask to be revived (-9)
                    }
                    return;
                }
            }
        }

        /** Revive (-9): a dead player comes back with full HP at the start of the first town map. */
        void revive() {
            if (me == null || me.hp > 0) {
                return;
            }
            me.hp = me.maxHp;
            sendStats();
            toTown();
            log("EVENT #" + no + " revived on map " + me.map);
        }

        void toTown() {
            for (MapDef m : world.maps.values()) {
                if ((m.kind & 1) != 0) {
                    goTo(m.id);
                    break;
                }
            }
        }

        // ---------------------------------------------------------- trade

        /**
         * A trade request (43, the partner's id): a player on my map within tradeReach (default 50 px) of me, in no
         * other trade, gets a trade window with me at once (MSG_TRADE_OPEN to both); a player of the world file takes
         * part as the stand-in plays it (see Trade).
         */
        void tradeRequest(int id) {
            Character other = me == null ? null : world.playerById(id);
            if (other == null || other == me || other.map != me.map) {
                send(ImageDecoder.MSG_INFO, new Out().utf(world.text("offline")));
                return;
            }
            int reach = world.intSetting("tradeReach", 50);
            if (Math.abs(other.x - me.x) > reach || Math.abs(other.y - me.y) > reach) {
                send(ImageDecoder.MSG_INFO, new Out().utf(world.text("tooFar")));
                return;
            }
            if (me.trade != null || other.trade != null) {
                send(ImageDecoder.MSG_INFO, new Out().utf(world.text("tradeBusy")));
                return;
            }
            Trade t = new Trade(me, this, other, sessionOf(other));
            me.trade = t;
            other.trade = t;
            log("EVENT #" + no + " trade opened " + me.name + " with " + other.name);
            for (int k = 0; k < 2; k++) {
                Character partner = t.side[1 - k];
                t.tell(k, ImageDecoder.MSG_TRADE_OPEN, new Out().i(partner.id).utf(partner.name));
            }
        }

        /** My offer (45: i request id, b n, n x b inventory slot): the slots must hold items; the partner learns state 1. */
        void tradeOffer(int request, int[] slots) {
            Trade t = me == null ? null : me.trade;
            if (t == null) {
                return;
            }
            int k = t.indexOf(me);
            if (t.step[k] == 2) {
                return; // confirmed: the offer stands
            }
            for (int slot : slots) {
                if (slot >= me.inventory.length || me.inventory[slot] == null) {
                    log("EVENT #" + no + " trade offer of an empty slot " + slot);
                    return;
                }
            }
            t.slots[k] = slots;
            t.step[k] = 1;
            StringBuilder items = new StringBuilder();
            for (int slot : slots) {
                items.append(' ').append(me.inventory[slot].type).append('x').append(me.inventory[slot].count);
            }
            log("EVENT #" + no + " trade offer " + me.name + " request " + request + ":" + items);
            t.tell(1 - k, ImageDecoder.MSG_TRADE_STEP, new Out().b(1));
            t.playPartner(k);
        }

        /** My confirm (46), after my offer: when both sides have confirmed, both learn state 2 and the items move. */
        void tradeConfirm() {
            Trade t = me == null ? null : me.trade;
            if (t == null) {
                return;
            }
            int k = t.indexOf(me);
            if (t.step[k] < 1) {
                return;
            }
            t.step[k] = 2;
            log("EVENT #" + no + " trade confirm " + me.name);
            t.playPartner(k);
        }

        // ---------------------------------------------------------- the boss event and the raid

        /** When the event I am in is over (0: none yet); 0 none, 1 registered for the raid, 2 in an event. */
        long eventEnd;
        int eventState;
        TimerTask eventTicker;
        /** The raid: the map I registered or challenged on, the player I challenged (he goes along). */
        int raidFrom = -1;
        Character rival;
        int rivalFrom;

        /**
         * After a gate or the select: on an event map ("event" lines) I am in its event, MSG_EVENT 2 and its seconds left,
         * counted from my entry when none runs for me; every 5 s again while I stay on its maps. Leaving them leaves it (0 0).
         */
        void eventOnEntry() {
            Integer seconds = world.events.get(me.map);
            if (seconds == null) {
                if (eventState == 2 && raidFrom < 0) {
                    eventState = 0;
                    send(ImageDecoder.MSG_EVENT, new Out().b(0).s(0));
                }
                return;
            }
            if (eventEnd <= System.currentTimeMillis()) {
                eventEnd = System.currentTimeMillis() + seconds * 1000L;
            }
            eventState = 2;
            sendEventTime();
            if (eventTicker == null) {
                eventTicker = new TimerTask() {
                    public void run() {
                        if (!sessions.contains(Session.this)) {
                            cancel();
                        } else if (me != null && world.events.containsKey(me.map)) {
                            sendEventTime();
                        }
                    }
                };
                timer.schedule(eventTicker, 5000, 5000);
            }
        }

        void sendEventTime() {
            int left = (int) Math.max(0, (eventEnd - System.currentTimeMillis() + 999) / 1000);
            send(ImageDecoder.MSG_EVENT, new Out().b(left > 0 ? 2 : 0).s(left));
            log("EVENT #" + no + " event on map " + me.map + ", " + left + " s left");
        }

        /** Takes me to the start of a map, as a gate does. */
        void goTo(int map) {
            me.map = map;
            me.x = 0;
            me.y = 0;
            zone = world.maps.get(map).zone;
            send(ImageDecoder.MSG_MAP, world.map(map, this));
            log("EVENT #" + no + " taken to map " + map);
            broadcastPlayer();
        }

        /** Standing within a tile of an NPC of the kind on my map. */
        boolean atNpc(int kind) {
            for (Npc n : world.npcs) {
                if (n.map == me.map && n.kind == kind && Math.abs(n.x - me.x) <= 24 && Math.abs(n.y - me.y) <= 24) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An NPC's menu choice (29: b 0, b NPC kind, b menu, b option). Menu 1 option 0 of the raid's herald, on a map where
         * one stands, registers me for the raid: MSG_EVENT 1 and the seconds until it starts; then I am taken to the hall.
         */
        void raidHerald(int type, int kind, int menu, int option) {
            Raid r = world.raid;
            boolean herald = false;
            for (Npc n : world.npcs) {
                herald |= me != null && n.map == me.map && n.kind == kind;
            }
            if (r == null || type != 0 || kind != r.heraldKind || menu != 1 || option != 0 || !herald || raidFrom >= 0) {
                return; // any other choice: logged only
            }
            raidFrom = me.map;
            eventState = 1;
            send(ImageDecoder.MSG_EVENT, new Out().b(1).s(r.startSeconds));
            log("EVENT #" + no + " registered for the raid, " + r.startSeconds + " s to go");
            timer.schedule(new TimerTask() {
                public void run() {
                    if (sessions.contains(Session.this) && eventState == 1 && me.map == raidFrom) {
                        toHall();
                    }
                }
            }, r.startSeconds * 1000L);
        }

        void toHall() {
            eventState = 2;
            goTo(world.raid.hall);
            send(ImageDecoder.MSG_EVENT, new Out().b(2).s(world.raid.arenaSeconds));
        }

        /**
         * The raid's requests (92: s code, utf text). Code 2, at an NPC of kind 0: I challenge the named player of my map; we
         * both go to the hall (else "offline"). Code 3, in the hall at its keeper (kind 0): into the arena (the text is my
         * room), with the one I challenged; after the arena's seconds we are back where we came from (MSG_EVENT 0 0).
         */
        void raidRequest(short code, String text) {
            Raid r = world.raid;
            if (me == null || r == null || !atNpc(0)) {
                return;
            }
            if (code == 2 && raidFrom < 0) {
                for (Character c : world.others) {
                    if (c.name.equals(text) && c.map == me.map) {
                        raidFrom = me.map;
                        rival = c;
                        rivalFrom = c.map;
                        c.map = r.hall;
                        log("EVENT #" + no + " challenged " + text);
                        toHall();
                        return;
                    }
                }
                send(ImageDecoder.MSG_INFO, new Out().utf(world.text("offline")));
            } else if (code == 3 && me.map == r.hall) {
                if (rival != null) {
                    rival.map = r.arena;
                }
                goTo(r.arena);
                send(ImageDecoder.MSG_EVENT, new Out().b(2).s(r.arenaSeconds));
                log("EVENT #" + no + " into the arena, room " + text);
                timer.schedule(new TimerTask() {
                    public void run() {
                        if (me.map != r.arena) {
                            return;
                        }
                        if (rival != null) {
                            rival.map = rivalFrom;
                            rival.hp = rival.maxHp;
                            rival = null;
                        }
                        int back = raidFrom;
                        raidFrom = -1;
                        eventState = 0;
                        log("EVENT #" + no + " the raid is over");
                        if (!sessions.contains(Session.this)) {
                            me.map = back; // gone meanwhile: he comes back there next time
                            me.x = 0;
                            me.y = 0;
                            return;
                        }
                        goTo(back);
                        send(ImageDecoder.MSG_EVENT, new Out().b(0).s(0));
                    }
                }, r.arenaSeconds * 1000L);
            }
        }
    }

    static Session sessionOf(Character c) {
        for (Session s : sessions) {
            if (s.me == c) {
                return s;
            }
        }
        return null;
    }

    /**
     * An open trade between two players. Each side offers inventory slots (step 1; the partner is told state 1), then
     * confirms (step 2); when both have confirmed, each offered item goes to the other side's inventory (onto a stack
     * of its type, else a free slot; refused as a whole when a side lacks room), both are told state 2 and the windows
     * close. A side without a session (a player of the world file) is played by the stand-in: it offers nothing once
     * the other side offered, and confirms once the other side confirmed. Cancel (56) or a disconnect closes the trade
     * for both, nothing moved.
     */
    static final class Trade {
        final Character[] side = new Character[2];
        final Session[] session = new Session[2];
        final int[][] slots = {new int[0], new int[0]};
        final int[] step = new int[2];

        Trade(Character a, Session sa, Character b, Session sb) {
            side[0] = a;
            side[1] = b;
            session[0] = sa;
            session[1] = sb;
        }

        int indexOf(Character c) {
            return side[0] == c ? 0 : 1;
        }

        void tell(int k, byte type, Out o) {
            if (session[k] != null) {
                session[k].send(type, o);
            }
        }

        /** The side k moved; a world player on the other side follows it. */
        void playPartner(int k) {
            int o = 1 - k;
            if (session[o] == null && step[o] < step[k]) {
                step[o] = step[k];
                log("EVENT trade " + (step[o] == 1 ? "offer " : "confirm ") + side[o].name + " (stand-in)");
                if (step[o] == 1) {
                    tell(k, ImageDecoder.MSG_TRADE_STEP, new Out().b(1));
                }
            }
            if (step[0] == 2 && step[1] == 2) {
                finish();
            }
        }

        void finish() {
            synchronized (world) {
                for (int k = 0; k < 2; k++) {
                    Character to = side[1 - k];
                    int free = 0;
                    for (Slot s : to.inventory) {
                        free += s == null ? 1 : 0;
                    }
                    if (free < slots[k].length) {
                        log("EVENT trade refused: no room for " + to.name);
                        tell(0, ImageDecoder.MSG_INFO, new Out().utf(world.text("inventoryFull")));
                        tell(1, ImageDecoder.MSG_INFO, new Out().utf(world.text("inventoryFull")));
                        close(false);
                        return;
                    }
                }
                tell(0, ImageDecoder.MSG_TRADE_STEP, new Out().b(2));
                tell(1, ImageDecoder.MSG_TRADE_STEP, new Out().b(2));
                List<List<Integer>> changed = new ArrayList<>();
                changed.add(new ArrayList<>());
                changed.add(new ArrayList<>());
                for (int k = 0; k < 2; k++) {
                    Character from = side[k];
                    Character to = side[1 - k];
                    for (int slot : slots[k]) {
                        Slot s = from.inventory[slot];
                        if (s == null) {
                            continue;
                        }
                        from.inventory[slot] = null;
                        changed.get(k).add(slot);
                        int at = to.addItem(s.type, s.count);
                        if (to.inventory[at].count == s.count) {
                            to.inventory[at].grade = s.grade;
                        }
                        changed.get(1 - k).add(at);
                        log("EVENT trade " + from.name + " -> " + to.name + " type " + s.type + " x" + s.count);
                    }
                }
                for (int k = 0; k < 2; k++) {
                    for (int slot : changed.get(k)) {
                        if (session[k] != null) {
                            session[k].send(ImageDecoder.MSG_SLOT, session[k].slotBytes(slot));
                        }
                    }
                }
            }
            log("EVENT trade done " + side[0].name + " and " + side[1].name);
            end(true);
        }

        void close(boolean done) {
            log("EVENT trade cancelled " + side[0].name + " and " + side[1].name);
            end(done);
        }

        private void end(boolean done) {
            side[0].trade = null;
            side[1].trade = null;
            tell(0, ImageDecoder.MSG_TRADE_CLOSE, new Out().b(done ? 1 : 0));
            tell(1, ImageDecoder.MSG_TRADE_CLOSE, new Out().b(done ? 1 : 0));
        }
    }

    static void broadcast(int map, byte type, Out o) {
        byte[] data = o.bytes();
        for (Session s : sessions) {
            if (s.me != null && s.me.map == map) {
                s.send(type, data);
            }
        }
    }

    // ------------------------------------------------------------------ the log's decoder

    static String describe(String id, byte[] data, int start) {
        for (String row : CLIENT_MESSAGES) {
            String[] f = row.split(" ");
            if (!f[0].equals(id)) {
                continue;
            }
            String fields = decode(f, data, start);
            if (fields != null) {
                return f[1] + fields;
            }
        }
        StringBuilder hex = new StringBuilder("? hex");
        for (int i = start; i < data.length; i++) {
            hex.append(String.format(" %02x", data[i] & 255));
        }
        return hex.toString();
    }

    /** The fields of one form, or null when the form does not read the payload exactly. */
    static String decode(String[] form, byte[] data, int start) {
        In p = new In(data);
        p.pos = start;
        StringBuilder sb = new StringBuilder();
        try {
            for (int k = 2; k < form.length; k++) {
                switch (form[k]) {
                    case "b": sb.append(' ').append(p.b()); break;
                    case "s": sb.append(' ').append(p.s()); break;
                    case "i": sb.append(' ').append(p.i()); break;
                    case "l": sb.append(' ').append(p.l()); break;
                    case "bool": sb.append(' ').append(p.bool()); break;
                    case "utf": sb.append(" \"").append(p.utf()).append('"'); break;
                    case "b*": while (p.pos < data.length) { sb.append(' ').append(p.b()); } break;
                    case "i*": while (p.pos < data.length) { sb.append(' ').append(p.i()); } break;
                    case "n": {
                        int n = p.b();
                        sb.append(' ').append(n).append(" [");
                        for (int j = 0; j < n; j++) {
                            sb.append(j > 0 ? " " : "").append(p.b());
                        }
                        sb.append(']');
                        break;
                    }
                    case "raw":
                        sb.append(" raw");
                        while (p.pos < data.length) {
                            sb.append(String.format(" %02x", p.b() & 255));
                        }
                        break;
                    default: break;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return p.pos == data.length ? sb.toString() : null;
    }

    // ------------------------------------------------------------------ payload helpers

    static final class Out {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(buf);

        Out b(int v) { try { d.writeByte(v); } catch (IOException e) { } return this; }
        Out s(int v) { try { d.writeShort(v); } catch (IOException e) { } return this; }
        Out i(int v) { try { d.writeInt(v); } catch (IOException e) { } return this; }
        Out l(long v) { try { d.writeLong(v); } catch (IOException e) { } return this; }
        Out bool(boolean v) { try { d.writeBoolean(v); } catch (IOException e) { } return this; }
        Out utf(String v) { try { d.writeUTF(v); } catch (IOException e) { } return this; }
        Out raw(byte[] v) { try { d.write(v); } catch (IOException e) { } return this; }
        byte[] bytes() { return buf.toByteArray(); }
    }

    static final class In {
        final byte[] data;
        int pos;

        In(byte[] data) { this.data = data; }

        DataInputStream at() {
            ByteArrayInputStream b = new ByteArrayInputStream(data, pos, data.length - pos);
            return new DataInputStream(b);
        }
        byte b() throws IOException { need(1); return data[pos++]; }
        short s() throws IOException { need(2); short v = at().readShort(); pos += 2; return v; }
        int i() throws IOException { need(4); int v = at().readInt(); pos += 4; return v; }
        long l() throws IOException { need(8); long v = at().readLong(); pos += 8; return v; }
        boolean bool() throws IOException { return b() != 0; }
        String utf() throws IOException {
            need(2);
            int n = (data[pos] & 255) << 8 | data[pos + 1] & 255;
            need(2 + n);
            String v = at().readUTF();
            pos += 2 + n;
            return v;
        }
        void need(int n) throws IOException {
            if (pos + n > data.length) {
                throw new EOFException();
            }
        }
    }

    // ------------------------------------------------------------------ the world

    static final class Account {
        final String name;
        final String password;
        final List<Character> characters = new ArrayList<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    static final class Slot {
        short type;
        int count;
        byte grade;
    }

    static final class Character {
        int id;
        String name;
        String classText = "";
        byte cls;
        byte gender;
        short head;
        short body;
        short legs;
        short weapon;
        short level = 1;
        long exp;
        int hp;
        int maxHp;
        int mp;
        int maxMp;
        int gold;
        byte team;
        int party = -1;
        int map;
        short x;
        short y;
        final List<Short> skills = new ArrayList<>();
        Slot[] inventory;
        final Slot[] equipment = new Slot[5];
        int points;
        final Slot[] bag = new Slot[10];
        int rank;
        int stamina;
        int maxTier;
        int skillPoints;
        int questStage;
        int questStep = -1;
        int questProgress;
        /** The trade this player is in, or null. */
        Trade trade;
        /** The daily quest taken (null: none), its kills, the quests handed in on questDay (day of the year). */
        DailyQuest daily;
        int questKills;
        int questsDone;
        int questDay;
        /** Part R: the round taken (null: none), its kills, the rounds handed in on roundDay (day of the year). */
        Rounds round;
        int roundKills;
        int roundsDone;
        int roundDay;

        /** Puts count items of a type in the inventory: onto a slot of the same type, else the first free one. */
        int addItem(short type, int count) {
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] != null && inventory[i].type == type) {
                    inventory[i].count += count;
                    return i;
                }
            }
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] == null) {
                    Slot s = new Slot();
                    s.type = type;
                    s.count = count;
                    inventory[i] = s;
                    return i;
                }
            }
            return -1;
        }
    }

    static final class MapDef {
        int id;
        int kind;
        int zone;
        int background;
        short startX;
        short startY;
        String name;
        final List<String> rows = new ArrayList<>();
        final List<short[]> gates = new ArrayList<>();
    }

    static final class MonsterType {
        int level;
        String name;
    }

    static final class Monster {
        int map;
        int id;
        short type;
        short x;
        short y;
        int hp;
        int maxHp;
        byte rank;
        boolean locked;
    }

    static final class Ground {
        final int map;
        final short id;
        final short type;
        final short x;
        final short y;
        int count = 1;

        Ground(int map, int id, int type, int x, int y) {
            this.map = map;
            this.id = (short) id;
            this.type = (short) type;
            this.x = (short) x;
            this.y = (short) y;
        }
    }

    static final class Drop {
        short monsterType;
        short itemType;
        int count;
    }

    static final class ItemType {
        short id;
        byte category;
        byte subtype;
        byte tier;
        short base;
        short alt;
        boolean hidden;
        int healHp;
        int healMp;
        String name;
    }

    static final class Skill {
        short id;
        byte kind;
        String title;
        final List<SkillLevel> levels = new ArrayList<>();
    }

    static final class SkillLevel {
        short skillId;
        short id;
        int mpCost;
        int cooldownMs;
        short playerLevel;
        int damage;
    }

    /** The daily quest of a "daily" line. */
    static final class DailyQuest {
        int map;
        int npcKind;
        int monsterType;
        int count;
        int itemType;
        int perDay;
        int exp;
        int gold;
    }

    /** Part R: the timed rounds an NPC gives. */
    static final class Rounds {
        int map;
        int npcKind;
        int huntMap;
        int monsterType;
        int kills;
        int perDay;
    }

    static final class Npc {
        int map;
        byte kind;
        short x;
        short y;
        String name;
    }

    /** Part Q: the quest of a stage; its last step is "return" (hand it in at the NPC). */
    static final class Quest {
        int npc;
        int map;
        final List<String> steps = new ArrayList<>();
    }

    static final class Raid {
        int heraldKind;
        int hall;
        int arena;
        int startSeconds;
        int arenaSeconds;
    }

    static final class World {
        final Map<String, String> settings = new HashMap<>();
        final Map<String, String> texts = new HashMap<>();
        final Map<Integer, MapDef> maps = new LinkedHashMap<>();
        final Map<Integer, MonsterType> monsterTypes = new LinkedHashMap<>();
        final List<Monster> monsters = new ArrayList<>();
        final List<Drop> drops = new ArrayList<>();
        final List<Ground> ground = new ArrayList<>();
        final Map<Short, ItemType> itemTypes = new LinkedHashMap<>();
        final Map<Short, Skill> skills = new LinkedHashMap<>();
        final Map<Short, SkillLevel> skillLevels = new LinkedHashMap<>();
        final List<long[]> levels = new ArrayList<>();
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Character> characters = new HashMap<>();
        final List<Character> others = new ArrayList<>();
        final List<Npc> npcs = new ArrayList<>();
        final List<String[]> prompts = new ArrayList<>();
        final List<String[]> options = new ArrayList<>();
        final Map<Integer, Integer> events = new HashMap<>();
        Raid raid;
        final List<int[]> upgradeGrades = new ArrayList<>();
        final Map<Integer, int[]> materials = new HashMap<>();
        final List<Integer> mergeTiers = new ArrayList<>();
        final Map<Integer, Quest> quests = new HashMap<>();
        final Map<Integer, List<String[]>> menus = new HashMap<>();
        final List<int[]> gathers = new ArrayList<>();
        final List<DailyQuest> dailyQuests = new ArrayList<>();
        final List<Rounds> rounds = new ArrayList<>();
        final List<int[]> hazards = new ArrayList<>();
        int nextGroundId = 1000;
        int nextCharacterId = 1000;
        String[] start = {"0", "0", "0", "100", "50", "0"};

        static World load(String file) throws IOException {
            World w = new World();
            int lineNo = 0;
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    w.read(line.split("\\s+"), line);
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + lineNo + ": " + e + ": " + line);
                }
            }
            return w;
        }

        /** The rest of the line from field k on (for texts and names with blanks). */
        static String rest(String line, int k) {
            String[] f = line.split("\\s+", k + 1);
            return f.length > k ? f[k] : "";
        }

        static short sh(String v) {
            return Short.parseShort(v);
        }

        static int in(String v) {
            return Integer.parseInt(v);
        }

        void read(String[] f, String line) {
            switch (f[0]) {
                case "set":
                    settings.put(f[1], f[2]);
                    break;
                case "text":
                    texts.put(f[1], rest(line, 2));
                    break;
                case "map": {
                    MapDef m = new MapDef();
                    m.id = in(f[1]);
                    m.kind = in(f[2]);
                    m.zone = in(f[3]);
                    m.background = in(f[4]);
                    m.startX = sh(f[5]);
                    m.startY = sh(f[6]);
                    m.name = rest(line, 7);
                    maps.put(m.id, m);
                    break;
                }
                case "tiles":
                    maps.get(in(f[1])).rows.add(f[2]);
                    break;
                case "gate":
                    maps.get(in(f[1])).gates.add(new short[] {sh(f[2]), sh(f[3]), sh(f[4])});
                    break;
                case "monstertype": {
                    MonsterType t = new MonsterType();
                    t.level = in(f[2]);
                    t.name = rest(line, 3);
                    monsterTypes.put(in(f[1]), t);
                    break;
                }
                case "monster": {
                    Monster m = new Monster();
                    m.map = in(f[1]);
                    m.id = in(f[2]);
                    m.type = sh(f[3]);
                    m.x = sh(f[4]);
                    m.y = sh(f[5]);
                    m.maxHp = in(f[6]);
                    m.hp = m.maxHp;
                    m.rank = (byte) in(f[7]);
                    m.locked = f.length > 8 && f[8].equals("1"); // an event's boss
                    monsters.add(m);
                    break;
                }
                case "drop": {
                    Drop d = new Drop();
                    d.monsterType = sh(f[1]);
                    d.itemType = sh(f[2]);
                    d.count = in(f[3]);
                    drops.add(d);
                    break;
                }
                case "ground":
                    ground.add(new Ground(in(f[1]), in(f[2]), in(f[3]), in(f[4]), in(f[5])));
                    break;
                case "item": {
                    ItemType t = new ItemType();
                    t.id = sh(f[1]);
                    t.category = (byte) in(f[2]);
                    t.subtype = (byte) in(f[3]);
                    t.tier = (byte) in(f[4]);
                    t.base = sh(f[5]);
                    t.alt = sh(f[6]);
                    t.hidden = f[7].equals("1");
                    t.healHp = in(f[8]);
                    t.healMp = in(f[9]);
                    t.name = rest(line, 10);
                    itemTypes.put(t.id, t);
                    break;
                }
                case "skill": {
                    Skill s = new Skill();
                    s.id = sh(f[1]);
                    s.kind = (byte) in(f[2]);
                    s.title = rest(line, 3);
                    skills.put(s.id, s);
                    break;
                }
                case "skilllevel": {
                    SkillLevel l = new SkillLevel();
                    l.skillId = sh(f[1]);
                    l.id = sh(f[2]);
                    l.mpCost = in(f[3]);
                    l.cooldownMs = in(f[4]);
                    l.playerLevel = sh(f[5]);
                    l.damage = in(f[6]);
                    skills.get(l.skillId).levels.add(l);
                    skillLevels.put(l.id, l);
                    break;
                }
                case "level":
                    levels.add(new long[] {Long.parseLong(f[1]), in(f[2])});
                    break;
                case "account":
                    accounts.put(f[1], new Account(f[1], f.length > 2 ? f[2] : ""));
                    break;
                case "start":
                    start = new String[] {f[1], f[2], f[3], f[4], f[5], f[6]};
                    break;
                case "character": {
                    Character c = new Character();
                    c.id = in(f[2]);
                    c.name = f[3];
                    c.cls = (byte) in(f[4]);
                    c.gender = (byte) in(f[5]);
                    c.head = sh(f[6]);
                    c.body = sh(f[7]);
                    c.legs = sh(f[8]);
                    c.weapon = sh(f[9]);
                    c.level = sh(f[10]);
                    c.exp = Long.parseLong(f[11]);
                    c.hp = in(f[12]);
                    c.maxHp = in(f[13]);
                    c.mp = in(f[14]);
                    c.maxMp = in(f[15]);
                    c.gold = in(f[16]);
                    c.team = (byte) in(f[17]);
                    c.map = in(f[18]);
                    c.x = sh(f[19]);
                    c.y = sh(f[20]);
                    c.classText = rest(line, 21);
                    c.inventory = new Slot[intSetting("inventorySize", 20)];
                    accounts.get(f[1]).characters.add(c);
                    characters.put(c.name, c);
                    break;
                }
                case "points":
                    characters.get(f[1]).points = in(f[2]);
                    break;
                case "skillof":
                    characters.get(f[1]).skills.add(sh(f[2]));
                    break;
                case "slot": {
                    Slot s = new Slot();
                    s.type = sh(f[3]);
                    s.count = in(f[4]);
                    s.grade = (byte) in(f[5]);
                    characters.get(f[1]).inventory[in(f[2])] = s;
                    break;
                }
                case "equip": {
                    Slot s = new Slot();
                    s.type = sh(f[3]);
                    s.count = 1;
                    s.grade = (byte) in(f[4]);
                    characters.get(f[1]).equipment[in(f[2])] = s;
                    break;
                }
                case "player": {
                    Character c = new Character();
                    c.map = in(f[1]);
                    c.id = in(f[2]);
                    c.x = sh(f[3]);
                    c.y = sh(f[4]);
                    c.hp = in(f[5]);
                    c.maxHp = in(f[6]);
                    c.level = sh(f[7]);
                    c.team = (byte) in(f[8]);
                    c.party = in(f[9]);
                    c.name = rest(line, 10);
                    c.inventory = new Slot[intSetting("inventorySize", 20)]; // what trades give it
                    others.add(c);
                    break;
                }
                case "option": // option <code> <format> <name...>
                    options.add(new String[] {f[1], f[2], rest(line, 3)});
                    break;
                case "daily": { // daily <mapId> <npcKind> <monsterType> <count> <itemType> <perDay> <exp> <gold>
                    DailyQuest q = new DailyQuest();
                    q.map = in(f[1]);
                    q.npcKind = in(f[2]);
                    q.monsterType = in(f[3]);
                    q.count = in(f[4]);
                    q.itemType = in(f[5]);
                    q.perDay = in(f[6]);
                    q.exp = in(f[7]);
                    q.gold = in(f[8]);
                    dailyQuests.add(q);
                    break;
                }
                case "rounds": { // rounds <mapId> <npcKind> <huntMap> <monsterType> <kills> <perDay>
                    Rounds r = new Rounds();
                    r.map = in(f[1]);
                    r.npcKind = in(f[2]);
                    r.huntMap = in(f[3]);
                    r.monsterType = in(f[4]);
                    r.kills = in(f[5]);
                    r.perDay = in(f[6]);
                    rounds.add(r);
                    break;
                }
                case "hazard": // hazard <mapId> <x> <y> <reach> <damage>
                    hazards.add(new int[] {in(f[1]), in(f[2]), in(f[3]), in(f[4]), in(f[5])});
                    break;
                case "prompt": // prompt <npcKind> <action> <form> <text...>
                    prompts.add(new String[] {f[1], f[2], f[3], rest(line, 4)});
                    break;
                case "standing": { // standing <character> <rank> <stamina> <maxTier> <skillPoints>
                    Character c = characters.get(f[1]);
                    c.rank = in(f[2]);
                    c.stamina = in(f[3]);
                    c.maxTier = in(f[4]);
                    c.skillPoints = in(f[5]);
                    break;
                }
                case "upgrade": // upgrade <pointsA> <pointsB> <pointsC> <goldA> <goldB> <goldC> <percent>
                    upgradeGrades.add(new int[] {in(f[1]), in(f[2]), in(f[3]), in(f[4]), in(f[5]), in(f[6]), in(f[7])});
                    break;
                case "material": // material <itemType> <points> <mergeGold>
                    materials.put(in(f[1]), new int[] {in(f[2]), in(f[3])});
                    break;
                case "mergetier": // mergetier <tier>, one line per type of the merge chain, from type 0
                    mergeTiers.add(in(f[1]));
                    break;
                case "npc": {
                    Npc n = new Npc();
                    n.map = in(f[1]);
                    n.kind = (byte) in(f[2]);
                    n.x = sh(f[3]);
                    n.y = sh(f[4]);
                    n.name = rest(line, 5);
                    npcs.add(n);
                    break;
                }
                case "quest": { // quest <stage> <npcKind> <mapId> <step...>
                    Quest q = new Quest();
                    q.npc = in(f[2]);
                    q.map = in(f[3]);
                    for (int k = 4; k < f.length; k++) {
                        q.steps.add(f[k]);
                    }
                    q.steps.add("return");
                    quests.put(in(f[1]), q);
                    break;
                }
                case "questof":
                    characters.get(f[1]).questStage = in(f[2]);
                    break;
                case "menu": { // menu <npcKind> <action> <text|text...>; the row is (action, texts...)
                    List<String> row = new ArrayList<>();
                    row.add(f[2]);
                    for (String t : rest(line, 3).split("\\|")) {
                        row.add(t.trim());
                    }
                    menuRows(in(f[1])).add(row.toArray(new String[0]));
                    break;
                }
                case "gather": { // gather <tool> <mapId> <x> <y> <itemType> <count>
                    int[] g = new int[6];
                    for (int k = 0; k < 6; k++) {
                        g[k] = in(f[k + 1]);
                    }
                    gathers.add(g);
                    break;
                }
                case "event": // event <seconds> <mapId>...
                    for (int i = 2; i < f.length; i++) {
                        events.put(in(f[i]), in(f[1]));
                    }
                    break;
                case "raid": { // raid <heraldKind> <hallMap> <arenaMap> <startSeconds> <arenaSeconds>
                    raid = new Raid();
                    raid.heraldKind = in(f[1]);
                    raid.hall = in(f[2]);
                    raid.arena = in(f[3]);
                    raid.startSeconds = in(f[4]);
                    raid.arenaSeconds = in(f[5]);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown keyword " + f[0]);
            }
        }

        /** Part Q: the rows of the NPC kind's menu, each (action, row name, answers...). */
        List<String[]> menuRows(int kind) {
            return menus.computeIfAbsent(kind, k -> new ArrayList<>());
        }

        Npc npc(int map, int kind) {
            for (Npc n : npcs) {
                if (n.map == map && n.kind == kind) {
                    return n;
                }
            }
            return null;
        }

        /** MSG_NPC_MENUS: b kinds (the highest + 1), each b rows, each (b texts, each utf). */
        Out menus() {
            int kinds = 0;
            for (int k : menus.keySet()) {
                kinds = Math.max(kinds, k + 1);
            }
            Out o = new Out().b(kinds);
            for (int k = 0; k < kinds; k++) {
                List<String[]> rows = menus.containsKey(k) ? menus.get(k) : new ArrayList<String[]>();
                o.b(rows.size());
                for (String[] row : rows) {
                    o.b(row.length - 1);
                    for (int i = 1; i < row.length; i++) {
                        o.utf(row[i]);
                    }
                }
            }
            return o;
        }

        String setting(String name, String dflt) {
            String v = settings.get(name);
            return v != null ? v : dflt;
        }

        int intSetting(String name, int dflt) {
            return Integer.parseInt(setting(name, String.valueOf(dflt)));
        }

        String text(String name) {
            String v = texts.get(name);
            return v != null ? v : name;
        }

        /** The daily quest the NPC of the kind gives on the map, when that NPC is there. */
        DailyQuest dailyQuest(int map, int kind) {
            for (DailyQuest q : dailyQuests) {
                for (Npc n : npcs) {
                    if (q.map == map && q.npcKind == kind && n.map == map && n.kind == kind) {
                        return q;
                    }
                }
            }
            return null;
        }

        /** Part R: the rounds the NPC of the kind gives on the map, when that NPC is there. */
        Rounds rounds(int map, int kind) {
            for (Rounds r : rounds) {
                if (r.map == map && r.npcKind == kind && npc(map, kind) != null) {
                    return r;
                }
            }
            return null;
        }

        Character findCharacter(String name) {
            for (Account a : accounts.values()) {
                for (Character c : a.characters) {
                    if (c.name.equals(name)) {
                        return c;
                    }
                }
            }
            return null;
        }

        Character playerById(int id) {
            for (Character c : others) {
                if (c.id == id) {
                    return c;
                }
            }
            for (Session s : sessions) {
                if (s.me != null && s.me.id == id) {
                    return s.me;
                }
            }
            return null;
        }

        /** A new character as the "start" line describes it: map, x, y, hp, mp, gold. */
        Character newCharacter(String name, int cls, int look) {
            Character c = new Character();
            c.id = nextCharacterId++;
            c.name = name;
            c.cls = (byte) cls;
            c.gender = (byte) cls;
            c.head = (short) look;
            c.classText = text("class" + cls);
            c.map = in(start[0]);
            c.x = sh(start[1]);
            c.y = sh(start[2]);
            c.hp = c.maxHp = in(start[3]);
            c.mp = c.maxMp = in(start[4]);
            c.gold = in(start[5]);
            c.inventory = new Slot[intSetting("inventorySize", 20)];
            characters.put(name, c);
            return c;
        }

        Out staticData() {
            int mapCount = 0;
            for (int id : maps.keySet()) {
                mapCount = Math.max(mapCount, id + 1);
            }
            Out o = new Out().b(mapCount);
            for (int i = 0; i < mapCount; i++) {
                MapDef m = maps.get(i);
                o.utf(m != null ? m.name : "").b(m != null ? m.kind : 0).b(m != null ? m.gates.size() : 0);
                for (short[] g : m != null ? m.gates : new ArrayList<short[]>()) {
                    o.s(g[0]).s(g[1]).s(g[2]);
                }
            }
            int typeCount = 0;
            for (int id : monsterTypes.keySet()) {
                typeCount = Math.max(typeCount, id + 1);
            }
            o.s(typeCount);
            for (int i = 0; i < typeCount; i++) {
                MonsterType t = monsterTypes.get(i);
                o.utf(t != null ? t.name : "").s(t != null ? t.level : 0);
            }
            o.s(itemTypes.size());
            for (ItemType t : itemTypes.values()) {
                o.s(t.id).b(t.category).b(t.subtype).utf(t.name).utf(t.name).b(t.tier).s(t.base).s(t.alt).bool(t.hidden);
            }
            o.s(skills.size());
            for (Skill s : skills.values()) {
                o.s(s.id).b(s.kind).utf(s.title).b(s.levels.size());
                for (SkillLevel l : s.levels) {
                    o.s(l.id).i(l.mpCost).i(l.cooldownMs).s(l.playerLevel);
                }
            }
            o.b(levels.size());
            for (long[] l : levels) {
                o.l(l[0]).i((int) l[1]);
            }
            o.s(options.size()); // item options (AbilityTable.definitions)
            for (String[] op : options) {
                o.s(Integer.parseInt(op[0])).utf(op[2]).b(Integer.parseInt(op[1]));
            }
            return o;
        }

        /** The smith's rules (MSG_UPGRADE_RULES): grades, material points and merge gold by type, merge tiers. */
        Out upgradeRules() {
            Out o = new Out().b(upgradeGrades.size());
            for (int[] g : upgradeGrades) {
                o.s(g[0]).s(g[1]).s(g[2]).i(g[3]).i(g[4]).i(g[5]).b(g[6]);
            }
            int types = 0;
            for (int t : materials.keySet()) {
                types = Math.max(types, t + 1);
            }
            o.b(types);
            for (int t = 0; t < types; t++) {
                int[] m = materials.get(t);
                o.s(m == null ? 0 : m[0]).i(m == null ? 0 : m[1]);
            }
            o.b(mergeTiers.size());
            for (int tier : mergeTiers) {
                o.b(tier);
            }
            return o;
        }

        Out myCharacter(Character c) {
            Out o = new Out().i(c.id).utf(c.name).b(c.gender).b(c.cls).s(c.level).l(c.exp).i(c.hp).i(c.maxHp)
                    .i(c.mp).i(c.maxMp).i(c.gold).b(c.team).i(c.party).s(intSetting("carryLimit", 100));
            o.b(c.skills.size());
            for (short s : c.skills) {
                o.s(s);
            }
            o.b(c.inventory.length);
            for (Slot s : c.inventory) {
                if (s == null) {
                    o.s(-1);
                } else {
                    o.s(s.type).i(s.count).b(s.grade);
                }
            }
            for (Slot s : c.equipment) {
                if (s == null) {
                    o.s(-1);
                } else {
                    o.s(s.type).b(s.grade);
                }
            }
            return o;
        }

        Out map(int id, Session self) {
            MapDef m = maps.get(id);
            Character me = self.me;
            int cols = m.rows.isEmpty() ? 0 : m.rows.get(0).length();
            Out o = new Out().s(m.id).b(m.zone).b(m.background).s(cols).s(m.rows.size());
            for (String row : m.rows) {
                for (int i = 0; i < cols; i++) {
                    o.b(i < row.length() ? row.charAt(i) - '0' : 0);
                }
            }
            if (me.x == 0 && me.y == 0) {
                me.x = m.startX;
                me.y = m.startY;
            }
            o.s(me.x).s(me.y);
            o.b(m.gates.size());
            for (short[] g : m.gates) {
                o.s(g[0]).s(g[1]).s(g[2]);
            }
            List<Monster> mobs = new ArrayList<>();
            for (Monster x : monsters) {
                if (x.map == id) {
                    mobs.add(x);
                }
            }
            o.b(mobs.size());
            for (Monster x : mobs) {
                o.raw(monster(x).bytes());
            }
            List<Ground> items = new ArrayList<>();
            synchronized (this) {
                for (Ground g : ground) {
                    if (g.map == id) {
                        items.add(g);
                    }
                }
            }
            o.s(items.size());
            for (Ground g : items) {
                o.s(g.id).s(g.type).s(g.x).s(g.y);
            }
            List<Character> players = new ArrayList<>();
            for (Character c : others) {
                if (c.map == id) {
                    players.add(c);
                }
            }
            for (Session s : sessions) {
                if (s != self && s.me != null && s.me.map == id) {
                    players.add(s.me);
                }
            }
            o.b(players.size());
            for (Character c : players) {
                o.raw(player(c).bytes());
            }
            List<Npc> here = new ArrayList<>();
            for (Npc n : npcs) {
                if (n.map == id) {
                    here.add(n);
                }
            }
            o.b(here.size());
            for (Npc n : here) {
                o.b(n.kind).utf(n.name).s(n.x).s(n.y);
            }
            return o;
        }

        Out monster(Monster m) {
            return new Out().b(m.id).s(m.type).s(m.x).s(m.y).i(m.hp).i(m.maxHp).b(m.hp > 0 ? 2 : 0).b(m.rank).bool(m.locked); // the client takes states 0 and 1 as dead or dying
        }

        Monster monster(int map, int id) {
            for (Monster m : monsters) {
                if (m.map == map && m.id == id) {
                    return m;
                }
            }
            return null;
        }

        Out player(Character c) {
            return new Out().i(c.id).utf(c.name).s(c.x).s(c.y).i(c.hp).i(c.maxHp).s(c.level).b(c.team).i(c.party);
        }
    }
}
