/*
 * Plain data record for a UI element, holding its size, colour, kind, text, title, parts list, id
 * and order. The constructor first sets defaults, then overwrites each of them from its arguments,
 * and stamps createdAt with the current time in milliseconds.
 */
package app.strings2;

public final class Widget {
    public short width;
    public short height;
    public int color;
    public byte kind;
    public String text;
    public String title;
    public ItemList parts;
    public int id;
    public int order;
    public long createdAt;

    public Widget(String text, byte kind, short width, short height, int color, String title, ItemList parts, int id, int order) {
        this.text = "";
        this.color = -1;
        this.title = "";
        this.parts = new ItemList();
        this.id = -1;
        this.order = -1;
        this.text = text;
        this.width = width;
        this.height = height;
        this.color = color;
        this.title = title;
        this.parts = parts;
        this.id = id;
        this.order = order;
        this.createdAt = System.currentTimeMillis();
        this.kind = kind;
    }
}
