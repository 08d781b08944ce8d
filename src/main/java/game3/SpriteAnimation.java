package game3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Sprite animation entity whose sheets and images are loaded on demand.
 */
public final class SpriteAnimation extends Entity {

    /**
     * Sheet id of this animation
     */
    private short sheetId;

    /**
     * ImageCacheEntry contains decoded image and timestamp
     */
    private ImageCacheEntry imageEntry;

    /**
     * Expire time of current entity
     */
    private long expireAt;

    /**
     * The entry of sheetTable for this animation's sheetId
     */
    private CachedSheet sheet;

    /**
     * Decoded images by sheet id
     */
    private static Hashtable imageTable = new Hashtable();

    /**
     * Parsed sheets by sheet id
     */
    private static Hashtable sheetTable = new Hashtable();

    /**
     * Record store name prefix for sheet images
     */
    private static String recordPrefix;

    static {
        initStrings();
    }

  /**
   * Used to determin if animation repeats forever.
   */
  private boolean reverse;
  /**
   * How many repeats left
   */

  private byte loops = 0;
  /**
   * Position and flip
   */
  private int x;
  private int y;
  private int flip;
  private int framePos;

  public SpriteAnimation() {
    expireAt = 0;
  }

  private static String decodeString(byte[] bytes) {
    int len = bytes.length - 2;
    byte decoded[] = new byte[len];
    byte[] y = {};
    for (int i = 0; i < len; i++) {
      decoded[i] = (byte) ((((bytes[i] & 0xff) ^ ((i * 13) & 0xff) ^ (y[(i * 7 + 3) & 15] & 0xff))
          - (y[i & 15] & 0xff)) & 0xff);
    }
    int sum = 0;
    for (int i = 0; i < len; i++) {
      sum = (sum * 31 + (decoded[i] & 0xff)) & 0xffff;
    }
    int st = ((bytes[len] & 0xff) << 8) | (bytes[len + 1] & 0xff);
    if (sum != st) {
      return "";
    }
    try {
      return new String(decoded, 0, len, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  private static void initStrings() {
    recordPrefix = decodeString(new byte[]{});
  }


  private CachedSheet currentSheet(){
    return this.sheet;
  }

  public static void storeImage(short id, byte[] record){
        ImageCacheEntry imageCache;

        if((imageCache = (ImageCacheEntry)imageTable.get(String.valueOf(id))) == null){
            // create new entry
            imageCache = new ImageCacheEntry();
            imageTable.put(String.valueOf(id), imageCache);
        }
        // build & write to RMS
        imageCache.image = ImageDecoder.decode(record);

        if(GameMidlet.saveVersion != 1){
           RMS.write(SpriteAnimation.recordPrefix.concat(String.valueOf(id)), record);
        }
  }

   /**
     * Create a new animation and add it to the active list.
     * @param sheetId Sheet of the animation
     * @param ticks Seconds the animation lasts (0 or less: no time limit)
     * @param loops Number of loops (negative: loop forever)
     */
    public static void spawn(short sheetId, int x, int y, byte loops, short ticks, int dir) {
        SpriteAnimation anim = new SpriteAnimation();
        anim.sheetId = sheetId;
        anim.x = x;
        anim.y = y;
        anim.loops = loops;
        if(anim.loops < 0)
            anim.reverse = true;
        else
            anim.reverse = false;
        if(ticks > 0)
            anim.expireAt = System.currentTimeMillis() + ticks * 1000;
        else
            anim.expireAt = -1;

        // flip
        anim.flip = dir;

        // add anim to activeList
        Entity.activeList.addElement(anim);

    }


    public static void loadSheet(short sheetId, byte[] record) {
        CachedSheet sheet = (CachedSheet) sheetTable.get(String.valueOf(sheetId));
        if (sheet == null || sheet.frameIndex == null) {
            sheet = new CachedSheet();
            sheet = parseSheet(sheetId, record);
            if (sheet != null) {
                sheetTable.put(String.valueOf(sheetId), sheet);
            }
        }

    }

    /**
     * Basic animation functionality, iterate through current frame index
     * @param g Graphics used for this animation.
     */
    @Override
    public final void draw(ScaledGraphics g) {
        if(imageEntry == null || imageEntry.image == null || currentSheet().frameIndex == null){
            // Dont paint (still waiting for image & sheet) //
        }
        else{
            // Loop through all parts within current frame //
            SpriteData part = currentSheet().parts[currentSheet().frameIndex[framePos]];
            for (int i = 0; i < part.xCoords.length; i++) {

              Bounds cell = currentSheet().cells[part.palette[i]];
              if (flip > 0 ) {
                  //go forward //
                  g.drawRegion(imageEntry.image, cell.height , cell.x, cell.y, cell.width, 0, (x + part.xCoords[i]) , y + part.yCoords[i] - 1, 20);
              }
              else {
                  // flipped //
                  g.drawRegion(imageEntry.image, cell.height , cell.x, cell.y, cell.width,  2 , (x - part.xCoords[i]) , y + part.yCoords[i] - 1, 24);
              }


            }
        }
    }

    /**
     * Determine if the next frame is to be animated, iterate if true, remove on
     * last frame. If sheet or image are missing, request them again after a while.
     */
    @Override
    public final void update() {
        try {
            this.sheet = (CachedSheet) sheetTable.get(String.valueOf(sheetId));
            if (this.sheet == null) {
                this.sheet = new CachedSheet();
                sheetTable.put(String.valueOf(sheetId), this.sheet);
                currentSheet().lastAccess = System.currentTimeMillis();
                PacketSender.getInstance().sendByteAndShort((byte) 1, sheetId);
            }
            else if (currentSheet().frameIndex == null && (System.currentTimeMillis() - currentSheet().lastAccess) > 3000) {
                // Check age and request idx again //
                currentSheet().lastAccess = System.currentTimeMillis();
                PacketSender.getInstance().sendByteAndShort((byte) 1, sheetId);
            }
            if(currentSheet().frameIndex != null){
                // Check image (one per sheetId) //
                imageEntry = (ImageCacheEntry)imageTable.get(String.valueOf(sheetId));
                if(imageEntry == null) {

                    // Try load from RMS //
                    imageEntry = new ImageCacheEntry();
                    imageTable.put(String.valueOf(sheetId), imageEntry);

                    // get data from RMS
                    imageEntry.image = ImageDecoder.decode(RMS.read(SpriteAnimation.recordPrefix + sheetId));

                    if(imageEntry.image == null){
                        imageEntry.lastUsed = System.currentTimeMillis();
                        PacketSender.getInstance().sendByteAndShort((byte) 0, sheetId);
                    }
                }
                else if(imageEntry.image == null && (System.currentTimeMillis() - imageEntry.lastUsed) > 6000){
                    imageEntry.lastUsed = System.currentTimeMillis();
                    PacketSender.getInstance().sendByteAndShort((byte) 0, sheetId);
                }
            }

            if(imageEntry == null || imageEntry.image == null || currentSheet().frameIndex == null){
                return;
            }

            // Animate //
            this.framePos++;
            if (this.framePos >= currentSheet().frameIndex.length) {
                // remove sprite from list or manage loops //

                if(expireAt != -1){
                    // still time, keep going
                    if(((expireAt - System.currentTimeMillis()) > 0)){
                        this.framePos = 0;
                    }
                    else{
                        // Time has expired, remove from list //
                        Entity.activeList.removeElement(this);
                    }
                }
                else{
                    // count down the remaining loops
                    if(!reverse){
                        --loops;
                        if (loops <= 0) {
                            // Remove from list //
                            Entity.activeList.removeElement(this);
                        }
                        else{
                            this.framePos = 0;
                        }
                    }
                    else{
                        // animation should repeat for ever
                        this.framePos = 0;
                    }
                }
            }

            imageEntry.created = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    /**
     * Delete images unused for more than a minute from the cache.
     */
    public static void purgeImages() {
        try {
            Enumeration e = imageTable.keys();
            while (e.hasMoreElements()) {
                String sheetId = (String) e.nextElement();
                ImageCacheEntry entry = (ImageCacheEntry) imageTable.get(sheetId);
                if ((System.currentTimeMillis() - entry.created) > 60000) {
                    imageTable.remove(sheetId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Delete sheets older than 10 minutes from the cache.
     */
    public static void purgeSheets() {
        try {
            Enumeration e = SpriteAnimation.sheetTable.keys();
            while (e.hasMoreElements()) {
                String sheetId = (String) e.nextElement();
                CachedSheet sheet = (CachedSheet) SpriteAnimation.sheetTable.get(sheetId);
                if ((System.currentTimeMillis() - sheet.loadedAt) > 600000) {
                    SpriteAnimation.sheetTable.remove(sheetId);
                }
            }
        } catch (Exception e) {
        }
  }


    /**
     * decode the response
     * @param record
     * @return
     */
    private static CachedSheet parseSheet(short sheetId, byte[] record){
        try{

            CachedSheet sheet = new CachedSheet();
            DataInputStream di = new DataInputStream(new ByteArrayInputStream(record));

            // decode cells
            sheet.cells = new Bounds[di.readByte()];
            for (int i = 0; i < sheet.cells.length; i++) {

                sheet.cells[i] = new Bounds();

                di.readByte(); // skipped byte
                sheet.cells[i].height = di.readUnsignedByte();
                sheet.cells[i].x = di.readUnsignedByte();
                sheet.cells[i].y = di.readUnsignedByte();
                sheet.cells[i].width = di.readUnsignedByte();
            }

            sheet.parts = new SpriteData[di.readShort()];
            for (int i = 0; i < sheet.parts.length; ++i) {
                sheet.parts[i] = new SpriteData();

                byte cParts = di.readByte();
                sheet.parts[i].xCoords = new short[cParts];
                sheet.parts[i].yCoords = new short[cParts];
                sheet.parts[i].palette = new byte[cParts];
                for (int j = 0; j < cParts; j++) {

                    sheet.parts[i].xCoords[j] = di.readShort(); // x //
                    sheet.parts[i].yCoords[j] = di.readShort(); // y //
                    sheet.parts[i].palette[j] = di.readByte();  // cell index //
                }
            }

            short cFrames = di.readShort(); // frame count //
            sheet.frameIndex = new short[cFrames];
            for (int i = 0; i < cFrames; i++) {

                sheet.frameIndex[i] = di.readShort();
            }
            return sheet;
        }catch(Exception e){
            return null;
        }
    }

}
