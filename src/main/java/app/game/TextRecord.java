/*
 * Plain data record for a piece of text, with a type, two flag words, a code, extra text, a data
 * list and two counters. The constructor copies every argument and stamps createdAt with the
 * wall-clock time of construction.
 */
package app.game;

public final class TextRecord {
    public String text;
    public long createdAt;
    public byte type;
    public short flagsB;
    public short flagsA;
    public int code;
    public String extra;
    public SyncVector data;
    public int countA;
    public int countB;

    public TextRecord(String text, byte type, short flagsB, short flagsA, int code,
                      String extra, SyncVector data, int countA, int countB) {
        this.text   = "";
        this.code   = -1;
        this.extra  = "";
        this.data   = new SyncVector();
        this.countA = -1;
        this.countB = -1;

        this.text   = text;
        this.flagsB = flagsB;
        this.flagsA = flagsA;
        this.code   = code;
        this.extra  = extra;
        // The caller's list is stored by reference, so later changes to it show up here.
        this.data   = data;
        this.countA = countA;
        this.countB = countB;

        this.createdAt = System.currentTimeMillis();
        this.type      = type;
    }
}
