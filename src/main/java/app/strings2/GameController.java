package app.strings2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

// Static helpers: settings persistence, bot thread start-up and wait/notify utilities.
public class GameController {

    private static String clearLogPrefix;
    private static String setLogPrefix;
    private static String settingsRecordName;
    private static void initStrings() {
   	   clearLogPrefix = decodeString(new byte[]{});
   	   setLogPrefix = decodeString(new byte[]{});
   	   settingsRecordName = decodeString(new byte[]{});
   	   }

    // Decodes an encoded string; returns "" when the trailing checksum does not match.
    private static String decodeString(byte[] data) {
	   int o = data.length-2;
	   byte[] r = new byte[o];
   	   byte[] k = {};
   	   {int i=0;while(i<o) {r[i] = (byte)((((data[i]&0xFF)^(i*13&0xFF)^(k[(i*7+3)&0xF]&0xFF))-(k[i&0xF]&0xFF))&0xFF);i++;}}
   	   int h=0;for(int i=0;i<o;i++) h=(h*31+(r[i]&0xFF))&0xFFFF;
   	   if(h!=(((data[o]&0xFF)<<8)|(data[o+1]&0xFF))) return "";
   	   try { return new String(r,0,o,"UTF-8"); } catch(Exception e){ return ""; }
   	   }

	public static boolean botRunning = false;

	private static Object lock = new Object();
	private static String serverName = "";
	static {
		initStrings();
		new ItemList();
	}
	private static Thread botThread;

	private static void loadServerName() {
		try {
			if (SaveSlotScreen.selectedName != null && SaveSlotScreen.selectedName.length() > 0) {
				serverName = SaveSlotScreen.selectedName;
				return;
			}
			Player player = Player.getInstance();
			if (player != null && player.name != null && player.name.length() > 0) {
				SaveSlotScreen.selectedName = serverName = player.name;
			}
		} catch (Exception e) {}
	}

	public static boolean isEntityPresent(int code) {
		for (int i = 0; i < EffectTypes.slots.size(); i++) {
			Transition s = (Transition) EffectTypes.slots.elementAt(i);
			if (s != null && s.unitType.code == code) return true;
		}
		return false;
	}

	public static void setCurrentPlayer(Player c) {
		Player.getInstance().pendingTarget = null;
		Player.getInstance().resetState();
		Player.getInstance().pendingScreen = null;
		Player.active = true;
		Player.getInstance().owner = c;
	}

	public static void saveSettings() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeBoolean(Player.autoAttack);
			dos.writeInt(Player.autoAttackRange);
			dos.writeBoolean(Player.autoLoot);
			dos.writeInt(Player.autoLootRange);
			dos.writeBoolean(Player.autoRest);
			dos.writeInt(Player.autoRestThreshold);
			dos.writeBoolean(Player.autoBuy);
			dos.writeBoolean(Player.autoSell);
			dos.writeBoolean(Player.autoCraft);
			dos.writeInt(Player.craftLimit);
			dos.writeBoolean(Player.autoEquip);
			dos.writeInt(Player.equipLimit);
			dos.writeBoolean(Player.autoUse);
			dos.writeInt(Player.useLimit);
			dos.writeBoolean(Player.autoDrop);
			dos.writeInt(Player.dropLimit);
			dos.writeBoolean(Player.autoMove);
			dos.writeBoolean(Player.autoChat);
			dos.writeBoolean(Player.autoFollow);
			dos.writeBoolean(Player.autoGather);
			dos.writeBoolean(Player.autoRally);
			dos.writeBoolean(Player.autoRun);
			dos.writeBoolean(Player.autoScout);
			dos.writeBoolean(Player.autoTrade);
			dos.writeBoolean(Player.autoGuard);
			dos.writeBoolean(Player.autoHunt);
			dos.writeBoolean(Player.autoRepair);
			dos.writeBoolean(Player.autoSummon);
			dos.writeBoolean(Player.autoRecall);
			int count = 0;
			for (int j = 0; j < GameLoop.blockedIds.length; j++) {
				if (GameLoop.blockedIds[j] >= 0) count++;
			}
			dos.writeInt(count);
			for (int k = 0; k < GameLoop.blockedIds.length; k++) {
				if (GameLoop.blockedIds[k] >= 0) dos.writeShort(GameLoop.blockedIds[k]);
			}
			int dedCount = 0;
			for (int k = 0; k < GameLoop.dispatchServerCommand.length; k++) {
				if (GameLoop.dispatchServerCommand[k] >= 0) dedCount++;
			}
			dos.writeInt(dedCount);
			for (int k = 0; k < GameLoop.dispatchServerCommand.length; k++) {
				if (GameLoop.dispatchServerCommand[k] >= 0) dos.writeShort(GameLoop.dispatchServerCommand[k]);
			}
			dos.writeBoolean(Player.autoPotion);
			dos.writeBoolean(Player.autoScroll);
			dos.writeBoolean(Player.autoQuest);
			dos.writeBoolean(Player.autoTeleport);
			dos.writeBoolean(Player.autoBank);
			dos.writeBoolean(Player.autoMail);
			dos.writeBoolean(Player.autoAlert);
			dos.writeBoolean(Player.autoNotify);
			dos.flush();
			baos.flush();
			byte[] data = baos.toByteArray();
			RMS.write(settingsRecordName, data);
		} catch (Exception e) {}
	}

	public static void useSpecialItem() {
		EffectTypes.playEffect(26, 0, 0);
		WaitNotifier.waitDefault();
		if (EffectTypes.items != null) {
			for (int i = 0; i < EffectTypes.items.length; i++) {
				if (EffectTypes.items[i].type.code == 490) {
					PacketSender.getInstance().sendTwoBytesShort(
							EffectTypes.items[i].kind,
							EffectTypes.items[i].healthLimit, 1);
					WaitNotifier.waitDefault();
					EffectTypes.getRenderer().refreshLayout();
				}
			}
		}
	}

	static void startBot() {
		loadServerName();
		if (Actions.currentScreen != Actions.sessionManager) {
			Actions.instance.resetGame();
		}
		botRunning = true;
		if (botThread != null && botThread.isAlive()) {
			wakeWaiters();
			return;
		}
		botThread = new Thread(new KeepAliveTask());
		botThread.start();
	}

	public static Player findPlayerByName(String name) {
		for (int i = 0; i < EffectTypes.players.size(); i++) {
			Player p = (Player) EffectTypes.players.elementAt(i);
			if (p.name.equals(name)) return p;
		}
		return null;
	}

	public static void checkAndStartBot() {
		if (GameLoop.currentScreen == null || !Player.autoRun) {
			if (!GameLoop.autoPlay) {
				Actions.instance.resume();
				return;
			}
		}
		startBot();
	}

	public static String getServerName() {
		if (SaveSlotScreen.selectedName != null && SaveSlotScreen.selectedName.length() > 0) return SaveSlotScreen.selectedName;
		return serverName;
	}

	public static boolean logMessage(boolean force, String msg, String prefix) {
		if (force) {
			RMS.setFlag(prefix, -1);
			GameLoop.log(clearLogPrefix + msg);
		} else {
			RMS.setFlag(prefix, 1);
			GameLoop.log(setLogPrefix + msg);
		}
		return !force;
	}

	// Discard everything written to stdout/stderr and switch off java.util.logging
	public static void silenceOutput() {
		try {
			OutputStream sink = new OutputStream() {
				@Override
				public void write(int b) {}
				@Override
				public void write(byte[] b, int off, int len) {}
			};
			PrintStream ps = new PrintStream(sink);
			System.setOut(ps);
			System.setErr(ps);
		} catch (Throwable t) {}
		try { LogManager.getLogManager().reset(); Logger.getLogger("").setLevel(Level.OFF); } catch (Throwable t) {}
	}

	public static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {}
	}

	public static int parseIntOrDefault(String str) {
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return -1;
		}
	}

	public static void wakeWaiters() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static void waitQuietly(long ms) {
		synchronized (lock) {
			try {
				lock.wait(ms);
			} catch (Exception e) {}
		}
	}

	public static void loadSettings() {
		if (RMS.read(settingsRecordName) != null) {
			byte[] data = RMS.read(settingsRecordName);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				Player.autoAttack = dis.readBoolean();
				Player.autoAttackRange = dis.readInt();
				Player.autoLoot = dis.readBoolean();
				Player.autoLootRange = dis.readInt();
				Player.autoRest = dis.readBoolean();
				Player.autoRestThreshold = dis.readInt();
				Player.autoBuy = dis.readBoolean();
				Player.autoSell = dis.readBoolean();
				Player.autoCraft = dis.readBoolean();
				Player.craftLimit = dis.readInt();
				Player.autoEquip = dis.readBoolean();
				Player.equipLimit = dis.readInt();
				Player.autoUse = dis.readBoolean();
				Player.useLimit = dis.readInt();
				Player.autoDrop = dis.readBoolean();
				Player.dropLimit = dis.readInt();
				Player.autoMove = dis.readBoolean();
				Player.autoChat = dis.readBoolean();
				Player.autoFollow = dis.readBoolean();
				Player.autoGather = dis.readBoolean();
				Player.autoRally = dis.readBoolean();
				Player.autoRun = dis.readBoolean();
				Player.autoScout = dis.readBoolean();
				Player.autoTrade = dis.readBoolean();
				Player.autoGuard = dis.readBoolean();
				Player.autoHunt = dis.readBoolean();
				Player.autoRepair = dis.readBoolean();
				Player.autoSummon = dis.readBoolean();
				Player.autoRecall = dis.readBoolean();
				int blockedCount = dis.readInt();
				if (GameLoop.blockedIds.length < blockedCount) {
					GameLoop.blockedIds = new short[10 * (blockedCount / 10 + 1)];
				}
				for (int m = 0; m < blockedCount; m++) {
					GameLoop.blockedIds[m] = dis.readShort();
				}
				for (int m = blockedCount; m < GameLoop.blockedIds.length; m++) {
					GameLoop.blockedIds[m] = -1;
				}
				int dedCount = dis.readInt();
				if (GameLoop.dispatchServerCommand.length < dedCount) {
					GameLoop.dispatchServerCommand = new short[10 * (dedCount / 10 + 1)];
				}
				for (int m = 0; m < dedCount; m++) {
					GameLoop.dispatchServerCommand[m] = dis.readShort();
				}
				for (int m = dedCount; m < GameLoop.dispatchServerCommand.length; m++) {
					GameLoop.dispatchServerCommand[m] = -1;
				}
				Player.autoPotion = dis.readBoolean();
				Player.autoScroll = dis.readBoolean();
				Player.autoQuest = dis.readBoolean();
				Player.autoTeleport = dis.readBoolean();
				Player.autoBank = dis.readBoolean();
				// the last flags may be missing from the record
				try { Player.autoMail = dis.readBoolean(); } catch (EOFException e) { Player.autoMail = false; }
				try { Player.autoAlert = dis.readBoolean(); Player.autoNotify = dis.readBoolean(); } catch (EOFException e) { Player.autoAlert = false; Player.autoNotify = false; }
				bais.close();
				dis.close();
			} catch (Exception e) {}
		}
	}

}
