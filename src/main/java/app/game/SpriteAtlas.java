/*
 * Draws sprite frames from one of two sources. Most frames come from five sheet images, using a
 * frame table of image index, x, y, width and height read from stored data. A frame whose index or
 * coordinates do not fit the sheets is handled through a per-index cache. That cache is filled
 * from RMS storage, or by sending the index over the network and later receiving the bytes in
 * cacheImage. Before drawFrame or isFrameReady is called, frameTable must be loaded (through the
 * constructor or createDefault) and loadImages must have run, because the fit check dereferences
 * both. Cache entries carry a request time, used to throttle re-requests, and a last-draw time,
 * which pruneCache reads.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class SpriteAtlas {

    // Кеш загруженных изображений по индексу
    public static Hashtable cache = new Hashtable();

    // Пути к изображениям чанков спрайт-листа (шифрованные)
    private static String imagePathOne;
    private static String imagePathTwo;
    private static String imagePathThree;
    private static String imagePathFour;
    private static String imagePathFive;
    // Путь к таблице координат фреймов (шифрованный)
    private static String framesResourcePath;

    /**
     * Indexed by column 0 of frameTable. The field is null after releaseImages until loadImages
     * runs again.
     */
    private static Image[] images;

    // Таблица фреймов: [imageIndex][x][y][width][height]
    public static int[][] frameTable;

    public short x;
    public short y;
    public short width;
    public short height;

    static {
        initStrings();
    }

    /**
     * Each value is narrowed to short, so any argument outside -32768..32767 wraps.
     */
    public SpriteAtlas(int animId, int x, int y, int w, int h) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) w;
        this.height = (short) h;
    }

    // Конструктор, загружающий таблицу фреймов
    public SpriteAtlas() {
        // Fills the static frameTable, which all instances and the static draw methods share. The
        // new object holds no frame data of its own.
        loadFrames();
    }

    // Расшифровка строк — последние 2 байта — контрольная сумма, остальные XOR с ключом
    private static String decodeString(byte[] encoded) {
        // The input must hold at least two bytes. Its last two bytes form a big-endian 16-bit
        // checksum, and every byte before them becomes one decoded byte.
        int charCount = encoded.length - 2;
        byte[] decoded = new byte[charCount];
        byte[] password = {};

        for (int i = 0; i < charCount; i++) {
            // Each byte is XORed with a position mask (the low byte of i*13), XORed with one key
            // byte and then reduced by another key byte modulo 256. Both key indices are masked
            // with 15, so the key is read as 16 bytes. For i=2 the mask is 26 and the key indices
            // are 17&15=1 and 2.
            int step1 = (encoded[i] & 0xFF) ^ (i * 13 & 0xFF);
            int step2 = password[(i * 7 + 3) & 15] & 0xFF;
            int step3 = step1 ^ step2;
            int step4 = password[i & 15] & 0xFF;
            decoded[i] = (byte) ((step3 - step4) & 0xFF);
        }

        // A rolling hash with multiplier 31, cut to 16 bits after every step. For the decoded
        // bytes 1 and 2 the hash goes 1, then 31+2=33.
        int hash = 0;
        for (int i = 0; i < charCount; i++) {
            hash = (hash * 31 + (decoded[i] & 0xFF)) & 0xFFFF;
        }

        int low = encoded[charCount + 1] & 0xFF;
        int high = encoded[charCount] & 0xFF;
        int expected = (high << 8) | low;

        // A checksum mismatch yields an empty string instead of an exception, so the path fields
        // then hold "".
        if (hash != expected) {
            return "";
        }

        try {
            return new String(decoded, 0, charCount, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Рисует фрейм из спрайт-листа по индексу
    public static void drawFrame(ScaledGraphics g, int frameIndex, int x, int y, int flip, int anchor, int variant) {
        // The frame falls back to the cache when its index is past the table, or when any of x,
        // width, y or height is not smaller than the sheet's width or height. Each of these values
        // is compared on its own, not summed.
        if (frameIndex >= frameTable.length
                || frameTable[frameIndex][1] >= images[frameTable[frameIndex][0]].getWidth()
                || frameTable[frameIndex][3] >= images[frameTable[frameIndex][0]].getWidth()
                || frameTable[frameIndex][2] >= images[frameTable[frameIndex][0]].getHeight()
                || frameTable[frameIndex][4] >= images[frameTable[frameIndex][0]].getHeight()) {

            // Фрейм вне атласа — пробуем найти в кеше
            CachedImage cached = (CachedImage) cache.get(String.valueOf(frameIndex));
            // On a first miss, the entry is put into the cache before loading. Later calls then
            // find it and do not send a second request until a minute has passed. The RMS key is
            // the decimal frame index.
            if (cached == null) {
                // Нет в кеше — создаём запись и загружаем
                cached = new CachedImage();
                cache.put(String.valueOf(frameIndex), cached);
                cached.image = AppSettings.createImage(RMS.loadData(String.valueOf(frameIndex)));

                if (cached.image == null) {
                    // Не нашли в хранилище — запрашиваем с сервера
                    cached.lastUsed = System.currentTimeMillis();
                    Network.instance().sendIntA(frameIndex);
                }
            } else if (cached.image == null
                    && System.currentTimeMillis() - cached.lastUsed > 60000L) {
                // Изображение не загрузилось более минуты — запрашиваем повторно
                cached.lastUsed = System.currentTimeMillis();
                Network.instance().sendIntA(frameIndex);
            }

            if (cached != null) {
                if (cached.image != null) {
                    // An image taller than 35 pixels is split into three stacked rows, and variant
                    // picks one row. For a height of 48, rowHeight is 16 and variant 2 draws rows
                    // 32..47. The row is drawn with transform 0 and anchor 3.
                    if (cached.image.getHeight() > 35) {
                        // Изображение из трёх рядов — рисуем ряд variant
                        int frameWidth = cached.image.getWidth();
                        int rowHeight = cached.image.getHeight() / 3;
                        g.drawImageRegion(
                                cached.image, 0, variant * rowHeight, frameWidth, rowHeight, 0, x, y, 3);
                    } else {
                        // Простой фрейм
                        g.drawImageRegion(
                                cached.image, 0, 0, cached.image.getWidth(), cached.image.getHeight(), 0, x, y, 3);
                    }
                }
                // Updated on every draw attempt, even while the image is still missing. pruneCache
                // therefore removes only entries that no draw has touched for three minutes.
                cached.createdAt = System.currentTimeMillis();
            }
        } else {
            // Фрейм внутри атласа — рисуем напрямую из загруженных спрайтов
            g.drawImageRegion(
                    images[frameTable[frameIndex][0]],
                    frameTable[frameIndex][1],
                    frameTable[frameIndex][2],
                    frameTable[frameIndex][3],
                    frameTable[frameIndex][4],
                    0,
                    x,
                    y,
                    3);
        }
    }

    // Возвращает высоту фрейма из таблицы
    public static int getFrameHeight(int frameIndex) {
        // Reads column 4 directly, so frameIndex must lie within frameTable.
        return frameTable[frameIndex][4];
    }

    // Загружает таблицу фреймов из ресурса
    private static void loadFrames() {
        try {
            DataInputStream in =
                    new DataInputStream(
                            new ByteArrayInputStream(RMS.loadData(framesResourcePath)));
            // Layout: a big-endian short count, then five values per frame (an unsigned byte for
            // the image index and four signed shorts). Any exception is swallowed. Rows that were
            // allocated but not yet read stay zero.
            short count = in.readShort();
            frameTable = new int[count][5];

            for (int i = 0; i < count; i++) {
                frameTable[i][0] = in.readUnsignedByte();
                frameTable[i][1] = in.readShort();
                frameTable[i][2] = in.readShort();
                frameTable[i][3] = in.readShort();
                frameTable[i][4] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    // Загружает все изображения спрайт-листа
    public static void loadImages() {
        // The old sheets are dropped and collection is requested before the new sheets load, so
        // both sets are not held in memory at once.
        images = null;
        System.gc();

        Image r0 = GameCanvas.loadImage(imagePathOne);
        Image r1 = GameCanvas.loadImage(imagePathTwo);
        Image r2 = GameCanvas.loadImage(imagePathThree);
        Image r3 = GameCanvas.loadImage(imagePathFour);
        Image r4 = GameCanvas.loadImage(imagePathFive);
        // The array order sets the image index that frameTable column 0 refers to, from 0 to 4.
        images = new Image[] {r0, r1, r2, r3, r4};

        // Создаём полупрозрачный пиксель 1x1 (результат не используется)
        int[] p = new int[] {-2013265920};
        Image.createRGBImage(p, 1, 1, true);
    }

    // Удаляет устаревшие записи из кеша (старше 3 минут)
    public static void pruneCache() {
        try {
            // Removes every entry whose last draw attempt is more than 180000 ms (three minutes)
            // old. Any exception ends the sweep without a report.
            Enumeration en = cache.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                CachedImage entry = (CachedImage) cache.get(key);
                if (System.currentTimeMillis() - entry.createdAt > 180000L) {
                    cache.remove(key);
                }
            }
        } catch (Exception e) {
        }
    }

    // Создаёт экземпляр, который загружает таблицу фреймов
    public static void createDefault() {
        // Creating the instance loads frameTable.
        SpriteAtlas sheet = new SpriteAtlas();
    }

    private static void initStrings() {
        // The five paths map in order to sheet indices 0..4 in loadImages. The class's static
        // initializer runs this before any static member is used.
        imagePathOne = decodeString(new byte[] {});
        imagePathTwo = decodeString(new byte[] {});
        imagePathThree = decodeString(new byte[] {});
        imagePathFour = decodeString(new byte[] {});
        imagePathFive = decodeString(new byte[] {});
        framesResourcePath = decodeString(new byte[] {});
    }

    // Рисует фрейм с заданным поворотом и якорем
    public static void drawFrame(ScaledGraphics g, int frameIndex, int x, int y, int flip, int anchor) {
        // Uses the same fit test and cache handling as the variant overload. It differs in two
        // ways: it always draws the whole cached image, with no row split, and it passes the
        // caller's flip and anchor for both cached and sheet frames.
        if (frameIndex >= frameTable.length
                || frameTable[frameIndex][1] >= images[frameTable[frameIndex][0]].getWidth()
                || frameTable[frameIndex][3] >= images[frameTable[frameIndex][0]].getWidth()
                || frameTable[frameIndex][2] >= images[frameTable[frameIndex][0]].getHeight()
                || frameTable[frameIndex][4] >= images[frameTable[frameIndex][0]].getHeight()) {

            CachedImage cached = (CachedImage) cache.get(String.valueOf(frameIndex));
            if (cached == null) {
                cached = new CachedImage();
                cache.put(String.valueOf(frameIndex), cached);
                cached.image = AppSettings.createImage(RMS.loadData(String.valueOf(frameIndex)));
                if (cached.image == null) {
                    cached.lastUsed = System.currentTimeMillis();
                    Network.instance().sendIntA(frameIndex);
                }
            } else if (cached.image == null
                    && System.currentTimeMillis() - cached.lastUsed > 60000L) {
                cached.lastUsed = System.currentTimeMillis();
                Network.instance().sendIntA(frameIndex);
            }

            if (cached != null) {
                if (cached.image != null) {
                    g.drawImageRegion(
                            cached.image, 0, 0,
                            cached.image.getWidth(),
                            cached.image.getHeight(),
                            flip, x, y, anchor);
                }
                cached.createdAt = System.currentTimeMillis();
            }
        } else {
            g.drawImageRegion(
                    images[frameTable[frameIndex][0]],
                    frameTable[frameIndex][1],
                    frameTable[frameIndex][2],
                    frameTable[frameIndex][3],
                    frameTable[frameIndex][4],
                    flip, x, y, anchor);
        }
    }

    // Освобождает загруженные изображения
    public static void releaseImages() {
        // drawFrame and isFrameReady dereference images, so loadImages must run again before they
        // are called.
        images = null;
        System.gc();
    }

    // Проверяет готовность фрейма
    public static boolean isFrameReady(int frameIndex) {
        // Returns true for frames that fit the sheets and for cache entries that have an image. A
        // first miss returns false even if the RMS load just succeeded, so a locally stored frame
        // reports ready only on the second call. Unlike drawFrame, this method does not update
        // createdAt.
        if (frameIndex >= frameTable.length
                || frameTable[frameIndex][1] >= images[frameTable[frameIndex][0]].getWidth()
                || frameTable[frameIndex][3] >= images[frameTable[frameIndex][0]].getWidth()
                || frameTable[frameIndex][2] >= images[frameTable[frameIndex][0]].getHeight()
                || frameTable[frameIndex][4] >= images[frameTable[frameIndex][0]].getHeight()) {

            CachedImage cached = (CachedImage) cache.get(String.valueOf(frameIndex));
            if (cached == null) {
                cached = new CachedImage();
                cache.put(String.valueOf(frameIndex), cached);
                cached.image = AppSettings.createImage(RMS.loadData(String.valueOf(frameIndex)));
                if (cached.image == null) {
                    cached.lastUsed = System.currentTimeMillis();
                    Network.instance().sendIntA(frameIndex);
                }
                return false;
            }

            if (cached.image != null) {
                return true;
            }

            if (cached.image == null
                    && System.currentTimeMillis() - cached.lastUsed > 60000L) {
                cached.lastUsed = System.currentTimeMillis();
                Network.instance().sendIntA(frameIndex);
            }
            return false;
        }
        return true;
    }

    // Кеширует изображение
    public static void cacheImage(int frameIndex, byte[] data) {
        // Creates the entry if it is absent, for example after pruning, and replaces any existing
        // image. The request and draw timestamps are left unchanged.
        CachedImage cached = (CachedImage) cache.get(String.valueOf(frameIndex));
        if (cached == null) {
            cached = new CachedImage();
            cache.put(String.valueOf(frameIndex), cached);
        }
        cached.image = AppSettings.createImage(data);
        // The data is saved to RMS unless formatVersion is 1. A later first miss can then load it
        // from storage without a network request.
        if (GameMidlet.formatVersion != 1) {
            RMS.saveData(String.valueOf(frameIndex), data);
        }
    }
}
