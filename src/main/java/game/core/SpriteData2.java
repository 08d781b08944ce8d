package game.core;

import javax.microedition.lcdui.Image;

public final class SpriteData2 { // Generic sprite/animation metadata container
    // Basic sprite info
	public byte format = 0; // color / palette format code
	public byte[] palette; // palette color table
	public Image[] images; // decoded frame images (alternate resource)
	// Compressed component streams (used by single-part compressed format)
	public byte[][] tiles = new byte[4][];
	public byte[][] tileData; // multi-part compressed tile data
	public byte size; // number of sub-images or frames
	public byte kind; // sprite type code (object type, animation type)
	// Compressed header (4-byte ID/metadata)
	public byte[] header = new byte[4];
	// Additional properties
	public String label; // resource path / descriptive label
	public short count; // generic count value
	public SpriteData[] frames; // decompressed sprite/animation frame records
	// Derived / processed structures
	public Bounds[] parts; // per-part bounding boxes
	// Internal cache
	public byte flags = 0; // behaviour/option flags
	public byte[] payload; // extra serialized payload (optional)
    public int offset;
    /** Template id; the label is its name. */
    public short id;
}
