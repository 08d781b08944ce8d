/*
 * Maps each registered skill's short key to the skill in one static map, for lookup.
 */
package game3;

public final class CooldownRegistry {
   private static ObjectMap registry = new ObjectMap();

   public static void register(Skill skill) {
      registry.put(Short.valueOf(skill.key), skill);
   }

   public static Skill lookup(short key) {
      return (Skill)registry.get(Short.valueOf(key));
   }
}
