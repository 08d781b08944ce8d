/*
 * Plain record for one tree node: label, category, origin point, owner id, description,
 * attachments, its own index and its parent's index. The constructor copies every argument, so the
 * field initializers are always overwritten, and it stores the given attachments vector itself
 * rather than a copy.
 */
package game.core;

public final class TreeEntry {
   public String label = "";
   public byte category;
   public short originX;
   public short originY;
   public long createdAt;
   public int ownerId = -1;
   public String description = "";
   public SyncVector attachments = new SyncVector();
   public int entryIndex = -1;
   public int parentIndex = -1;

   public TreeEntry(String label, byte category, short originX, short originY, int ownerId, String description, SyncVector attachments, int entryIndex, int parentIndex) {
      this.label = label;
      this.originX = originX;
      this.originY = originY;
      this.ownerId = ownerId;
      this.description = description;
      this.attachments = attachments;
      this.entryIndex = entryIndex;
      this.parentIndex = parentIndex;
      // Stamped with wall-clock milliseconds at construction; the caller cannot supply it.
      this.createdAt = System.currentTimeMillis();
      this.category = category;
   }
}
