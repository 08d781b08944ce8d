package game.core;

/**
 * A monster on the current map, as the server describes it (the world keeps them in
 * {@link AbilityTable#combatants}). The same class carries the monster templates
 * ({@link #templates}, indexed by {@link #typeId}: id, name and level of the kind).
 */
public final class Combatant {
   /** Monster templates by template id; filled from the server's static data. */
   public static Combatant[] templates = new Combatant[0];

   /** Map id of this monster (the byte the attack and target packets carry); template id for a template. */
   public int id;
   /** Template (kind) of this monster. */
   public int typeId;
   /** Template name and level. */
   public String name;
   public int level;
   /** Position on the map in pixels (the monster's feet). */
   public int pixelX;
   public int pixelY;
   public int health;
   /** Maximum health. */
   public int power;
   /** 0 and 1: dead or dying; 8 on a type-202 monster: finished. */
   public int state;
   /** 0 normal, 1 elite (10 times the level's health), 2 boss (100 times), 3 not to be attacked. */
   public int rank;
   /** A monster the bot handles first and keeps clear of otherwise. */
   public boolean locked;
   /** Frames left for a short-lived effect shown above a player. */
   public int ticks;

   public Combatant() {
   }

   /**
    * The server's monster record: id, five flags, template, health, maximum health, two values,
    * position, state, rank, and two more flags (the first one marks a monster to handle first).
    */
   public Combatant(short id, boolean flagA, boolean flagB, boolean flagC, boolean flagD, boolean flagE,
         int typeId, int health, int power, int valueA, int valueB, short x, short y, byte state, byte rank,
         boolean locked, boolean flagF) {
      this.id = id;
      this.typeId = typeId;
      this.health = health;
      this.power = power;
      this.pixelX = x;
      this.pixelY = y;
      this.state = state;
      this.rank = rank;
      this.locked = locked;
   }

   /** The template of this monster's kind; a blank one (no name, level 0) when the server has not described it. */
   public final Combatant getTemplate() {
      Combatant template = this.typeId >= 0 && this.typeId < templates.length ? templates[this.typeId] : null;
      if (template == null) {
         template = new Combatant();
         template.id = this.typeId;
         template.name = "";
      }
      return template;
   }

   /** The monster on the map with the id, or null. */
   public static Combatant find(int id) {
      SyncVector list = AbilityTable.combatants;
      for (int i = 0; i < list.size(); i++) {
         Combatant c = (Combatant) list.elementAt(i);
         if (c != null && c.id == id) {
            return c;
         }
      }
      return null;
   }

   /** True while the local player is on a monster that is still alive. */
   public static boolean isBusy() {
      Player self = Player.getLocal();
      Combatant target;
      return self != null && (target = self.pickTarget) != null && target.health > 0 && target.state != 0 && target.state != 1
            && AbilityTable.combatants.contains(target);
   }

   /** Drops the local player's monster target and the pending monster list of the bot. */
   public static void reset() {
      Player self = Player.getLocal();
      if (self != null) {
         self.pickTarget = null;
      }
      AutoPlayer.pendingBlocks.removeAllElements();
   }
}
