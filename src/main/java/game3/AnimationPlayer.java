/*
 * Loads an animation made of image cells from bytes stored in ImageCache.otherCache under the
 * animation id as a decimal string key, and asks the network for it when no cache entry exists
 * yet. The bytes are parsed into cell source rectangles, frames and a frame sequence. Each frame
 * holds two lists of cell placements split by layer. paintPrimary and paintAlternate draw the
 * current frame's two lists, while paintFrame and paintSequence draw a chosen frame and can mirror
 * it. advanceFrame moves through the sequence according to a mode derived from the timeout, and
 * every paint call goes through isReady, which keeps calling loadCache until parsing sets loaded.
 */
package game3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class AnimationPlayer {
	private static String ctorLogPrefix;
	private static String ctorLogInfix;
	private static String reloadLogPrefix;
	private static String reloadLogInfix;
	private static String cacheHitLogPrefix;
	private static String sizeLogInfix;
	private static String requestLogPrefix;
	private static String requestLogSuffix;
	private static String loadLogPrefix;
	private static String noDataLogPrefix;
	private static String noDataLogInfix;
	private static String loadErrorLogPrefix;
	private static String errorLogInfix;
	private static String parsedLogPrefix;
	private static String parsedLoadedInfix;
	private static String parsedFramesInfix;
	private static String parsedSequenceInfix;
	private static String parseErrorLogPrefix;
	private static String waitLogPrefix;
	private static String waitPresentInfix;
	private static String waitLengthInfix;

	/**
	 * Holds section-7 sequence values as decimal strings during parsing; like the other buf lists,
	 * it is converted to a table and then cleared.
	 */
	private ObjectList bufG = new ObjectList();
	
	/**
	 * Frame number drawn by paintPrimary and paintAlternate, taken from sequence at frameIndex by
	 * advanceFrame.
	 */
	private byte currentFrame;
	
	/**
	 * One ListPair per frame: keys holds layer-0 cell entries and values holds entries of every
	 * other layer.
	 */
	public ObjectList frames = new ObjectList();
	
	/**
	 * When true, parseData splits the sequence into sections separated by -1 and builds the byte
	 * tables from them.
	 */
	private boolean hasTables;
	
	private ObjectList bufM = new ObjectList();
	
	private ObjectList bufN = new ObjectList();
	
	/**
	 * Cell source rectangles, indexed by each CellEntry's cellIndex when drawing.
	 */
	private Renderer[] cells;
	
	public boolean looping;
	
	private ObjectList bufO = new ObjectList();
	
	private ObjectList bufP = new ObjectList();
	
	/**
	 * Position within sequence; advanceFrame increments it and wraps it back to 0.
	 */
	private byte frameIndex;
	
	/**
	 * Becomes true once parseData has read all three segments; isReady blocks drawing until then.
	 */
	public boolean loaded;
	
	/**
	 * Copied from sequence[0] when hasTables is set, and used to size the default gTable and
	 * rTable.
	 */
	public byte cellCount;
	
	public boolean finished;
	
	/**
	 * parseData fills only indexes 0, 1 and 3; index 2 stays null.
	 */
	private byte[][] segments = new byte[4][];
	
	/**
	 * Used as the cache key (as a string), as the network request value and for the image lookup.
	 */
	public short animId = 0;
	public byte[] sequence;
	public long totalTime;
	public byte[] qTable;
	public int duration;
	public byte[] mTable;
	public byte[] nTable;
	/**
	 * In mode 2 this holds an absolute deadline in milliseconds, not a length of time.
	 */
	public long timeout;
	public byte[] oTable;
	public byte[] pTable;
	/**
	 * Limits the waiting message in isReady to once every 1500 ms.
	 */
	private long lastCheckTime;
	public byte[] rTable;
	public byte[] gTable;
	public byte gapX;
	public byte rowStride;
	/**
	 * Play mode: 0 and 1 both wrap the sequence and set finished, 2 sets finished after the
	 * deadline, 3 pauses after each pass.
	 */
	private byte mode = 0;
	private ObjectList bufQ = new ObjectList();
	private boolean paused;
	/**
	 * Absolute time at which a pause started by setPaused(true) ends.
	 */
	private long nextSwitchTime;
	/**
	 * Four bytes read after the segments; the fourth is a copy of the third.
	 */
	private byte[] offsets = new byte[4];
	private ObjectList bufR = new ObjectList();

	static {
		// The message strings are filled in before any instance can use them.
		initStrings();
		new Bootstrap();
	}

	public AnimationPlayer() {
	}

	/**
	 * hasTables is assigned before loadCache because parseData reads it; mode stays 0 and timeout
	 * stays 0.
	 */
	public AnimationPlayer(short animId, boolean hasTables) {
		this.animId = animId;
		this.hasTables = hasTables;
		new StringBuilder(ctorLogPrefix).append(this.animId).append(ctorLogInfix).append(this.hasTables);
		// A null argument means loadCache uses cached bytes if any exist, otherwise it requests
		// them.
		loadCache(null);
	}
	
	/** Creates a player whose play mode follows the timeout: -1 pauses after each pass, 0 repeats, any other value plays until that many milliseconds from now. */
	public AnimationPlayer(short animId, long timeout, int duration, boolean looping) {
		this.animId = animId;
		this.timeout = timeout;
		this.duration = duration;
		this.looping = looping;
		// Loading happens before the mode is chosen; hasTables stays false here, so no tables are
		// built.
		loadCache(null);
		
		if (timeout == -1L) {
			mode = 3;
		} else if (timeout == 0L) {
			mode = 1;
		} else {
			// Changes the relative timeout into a deadline, e.g. a timeout of 5000 at time
			// 1,000,000 becomes 1,005,000.
			this.timeout += System.currentTimeMillis();
			mode = 2;
		}
	}
	
	/**
	 * Reads, in order: a byte cell count, five unsigned bytes per cell, a short frame count, then
	 * for each frame a byte entry count and per entry two shorts, a byte, a flipped byte and a
	 * layer byte; next an unsigned-byte sequence length and that many shorts, one skipped byte,
	 * three length-prefixed segments and three offset bytes. A null array changes nothing, and a
	 * read failure is caught and logged.
	 */
	private void parseData(byte[] data) {
		if (data == null) return;
		
		DataInputStream in = null;
		try {
			// Earlier frames and cells are dropped so that a new parse replaces them instead of
			// adding to them.
			this.frames.removeAllElements();
			this.cells = null;
			
			in = new DataInputStream(new ByteArrayInputStream(data));
			short numCells = in.readByte();
			this.cells = new Renderer[numCells];
			
			// Parse cells array
			for (int i = 0; i < numCells; i++) {
				this.cells[i] = new Renderer(
					in.readUnsignedByte(),
					in.readUnsignedByte(),
					in.readUnsignedByte(),
					in.readUnsignedByte(),
					in.readUnsignedByte()
				);
			}
			
			short frameCount = in.readShort();
			
			for (int i = 0; i < frameCount; i++) {
				byte keyEntryCount = in.readByte();
				
				ObjectList keysList = new ObjectList();
				ObjectList valuesList = new ObjectList();
				
				for (int j = 0; j < keyEntryCount; j++) {
					CellEntry entry = new CellEntry(
						in.readShort(),
						in.readShort(),
						in.readByte()
					);
					entry.flipped = in.readByte();
					entry.layer = in.readByte();
	
					// Layer 0 entries are drawn by paintPrimary and paintFrame; entries of every
					// other layer are drawn by paintAlternate and paintSequence.
					if (entry.layer == 0) {
						keysList.addElement(entry);
					} else {
						valuesList.addElement(entry);
					}
				}
				
				this.frames.addElement(new ListPair(keysList, valuesList));
			}
			
			// The count is an unsigned byte (0 to 255), but each entry is a short cut down to a
			// byte, so values outside -128 to 127 wrap around.
			short sequenceCount = (short) in.readUnsignedByte();
			this.sequence = new byte[sequenceCount];
	
			// each -1 in the sequence starts the next section
			int currentSection = 0;
			
			for (int i = 0; i < sequenceCount; i++) {
				this.sequence[i] = (byte) in.readShort();
	
				// Without tables, only the raw sequence is kept.
				if (hasTables) {
					if (currentSection == 2 && this.sequence[i] != -1) {
						bufQ.addElement(String.valueOf(this.sequence[i]));
					}
	
					if (currentSection == 3 && this.sequence[i] != -1) {
						bufM.addElement(String.valueOf(this.sequence[i]));
					}
	
					if (currentSection == 4 && this.sequence[i] != -1) {
						bufN.addElement(String.valueOf(this.sequence[i]));
					}
	
					if (currentSection == 5 && this.sequence[i] != -1) {
						bufO.addElement(String.valueOf(this.sequence[i]));
					}
	
					if (currentSection == 6 && this.sequence[i] != -1) {
						bufP.addElement(String.valueOf(this.sequence[i]));
					}
	
					if (currentSection == 7 && this.sequence[i] != -1) {
						bufG.addElement(String.valueOf(this.sequence[i]));
					}
	
					if (currentSection == 8 && this.sequence[i] != -1) {
						bufR.addElement(String.valueOf(this.sequence[i]));
					}
					
					if (sequence[i] == -1) {
						currentSection++;
					}
				}
			}
			
			if (hasTables) {
				// These fields come from fixed positions 0, 2 and 3 whatever the section markers
				// are: [4, -1, 2, 6, ...] gives cellCount 4, gapX 2 and rowStride 6.
				this.cellCount = sequence[0];
				
				gapX = sequence[2];
				rowStride = sequence[3];
				
				qTable = toByteArray(bufQ);
				mTable = toByteArray(bufM);
				nTable = toByteArray(bufN);
				oTable = toByteArray(bufO);
				pTable = toByteArray(bufP);
				
				gTable = toByteArray(bufG);
				
				// toByteArray never returns null, so an empty section 7 falls back to cellCount
				// zero bytes; rTable below follows the same rule.
				if (gTable == null || gTable.length == 0) {
					gTable = new byte[this.cellCount];
				}
				
				rTable = toByteArray(bufR);
				
				if (rTable == null || rTable.length == 0) {
					rTable = new byte[this.cellCount];
				}
				
				// Clearing the buffers stops a later parse on the same player from adding to the
				// old values.
				bufQ.removeAllElements();
				bufM.removeAllElements();
				bufN.removeAllElements();
				bufO.removeAllElements();
				bufP.removeAllElements();
				bufG.removeAllElements();
				bufR.removeAllElements();
			}
			
			// Skip 1 byte, then segment0 length, segment0 data, segment1 length, segment1 data, segment3 length, segment3 data
			in.readByte();
	
			byte segment0Length = in.readByte();
			// Lengths are signed bytes, so each segment holds at most 127 bytes.
			segments[0] = new byte[segment0Length];
			
			for (int i = 0; i < segment0Length; i++) {
				segments[0][i] = in.readByte();
			}
			
			byte segment1Length = in.readByte();
			segments[1] = new byte[segment1Length];
			
			for (int i = 0; i < segment1Length; i++) {
				segments[1][i] = in.readByte();
			}
			
			byte segment3Length = in.readByte();
			segments[3] = new byte[segment3Length];
			
			for (int i = 0; i < segment3Length; i++) {
				segments[3][i] = in.readByte();
			}
			
			// loaded is set before the offset bytes are read, so a failure after this point is
			// logged but loaded stays true.
			loaded = true;
			
			// These computed values last only if a later offset read fails; each successful read
			// at the lines below overwrites them.
			try {
				offsets[0] = (byte) (segments[0].length - 7);
				offsets[1] = (byte) (segments[1].length - 7);
				offsets[2] = (byte) (segments[3].length - 7);
				offsets[3] = (byte) (segments[3].length - 7);
			} catch (Exception ignored) {
			}
			
			offsets[0] = (byte) in.readByte();
			offsets[1] = (byte) in.readByte();
			offsets[2] = (byte) in.readByte();
			// The stream holds no fourth offset byte, so the third one is reused.
			offsets[3] = offsets[2];
			
			new StringBuilder(parsedLogPrefix).append(animId).append(parsedLoadedInfix).append(loaded).append(parsedFramesInfix)
					.append(this.frames.size()).append(parsedSequenceInfix).append(sequence != null ? sequence.length : 0);

		} catch (Exception e) {
			new StringBuilder(parseErrorLogPrefix).append(animId).append(errorLogInfix).append(e.getMessage());
		} finally {
			try { in.close(); } catch (Exception ignore) {}
		}
	}
	
	/**
	 * Reloads animation data from cache if it was not loaded during construction.
	 */
	public void reloadIfNeeded() {
		// Reloads only when loaded is false; len in the message is -1 when there is no cache entry
		// or it holds no data.
		if (!loaded) {
			Payload p = (Payload) ImageCache.otherCache.get(animId + "");
        	int len = (p != null && p.data != null) ? p.data.length : -1;
        	new StringBuilder(reloadLogPrefix).append(animId).append(reloadLogInfix).append(len);
			loadCache(null);
		}
	}

	/**
	 * A pause takes effect only when duration is positive, e.g. duration 800 at time 1,000,000
	 * pauses until 1,000,800. With duration 0 or less the player is always unpaused, so mode 3
	 * simply wraps.
	 */
	private void setPaused(boolean paused) {
		if (duration > 0) {
			this.paused = paused;
		
			if (this.paused) {
				this.nextSwitchTime = System.currentTimeMillis() + duration;
			}
		} else {
			this.paused = false;
		}
	}
	
	/**
	 * The elements are decimal strings made by String.valueOf on bytes, so Byte.parseByte always
	 * fits them; an empty list gives an empty array.
	 */
	private static byte[] toByteArray(ObjectList arr) {
		byte[] p = new byte[arr.size()];
		
		for (int i = 0; i < p.length; i++) {
			p[i] = Byte.parseByte(((String) arr.elementAt(i)));
		}
		
		return p;
	}
	
	/**
	 * Draws the layer-0 cells of the given frame and mirrors them when flip is 2 or 6. Any
	 * exception, such as a cellIndex outside cells, stops the remaining cells of that frame
	 * without further notice.
	 */
	public final void paintFrame(ScaledGraphics g, int x, int y, int frameNumber, int flip) {
		if (!isReady()) return;
		if (frameNumber >= frames.size()) {
			return;
		}
		
		ListPair pair = (ListPair) frames.elementAt(frameNumber);
		
		try {
			ObjectList keysList = pair.keys;
			
			for (int i = 0; i < keysList.size(); i++) {
				CellEntry cellEntry = (CellEntry) keysList.elementAt(i);
				Renderer renderer = cells[cellEntry.cellIndex];
				CachedImage2 img = ImageCache.getImage(animId);
				if (img == null || img.image == null) continue;

				int drawX = cellEntry.offsetX;
				int drawW = renderer.frameWidth;
				int drawH = renderer.frameHeight;
				int srcX = renderer.frameX;
				int srcY = renderer.frameY;
				int imgW = img.image.getWidth();
				int imgH = img.image.getHeight();
				
				// The source position goes back to 0 when it lies past the image, then the size is
				// cut to reach no further than the image edge: with imgW 100, srcX 90 and drawW
				// 20, drawW becomes 10.
				if (srcX > imgW) srcX = 0;
				if (srcY > imgH) srcY = 0;
				if (srcX + drawW > imgW) drawW = imgW - srcX;
				if (srcY + drawH > imgH) drawH = imgH - srcY;

				int cx = x + drawX;
				int cy = y + cellEntry.offsetY;
				// An entry with flipped equal to 1 is drawn with transform 2, and any other value
				// with 0.
				int drawFlip = (cellEntry.flipped == 1) ? 2 : 0;

				if (flip == 2 || flip == 6) { // mirrored drawing flips each cell and its offset
					drawFlip = (drawFlip == 2) ? 0 : 2;
					// The offset is mirrored about x, counting the cell width: offsetX 10 with
					// width 20 gives drawX -30, so the cell covers -30 to -10 instead of 10 to 30.
					drawX = -(drawX + drawW);
				}

				cx = x + drawX;
				g.drawRegion(img.image, srcX, srcY, drawW, drawH, drawFlip, cx, cy, 0);
			}
		} catch (Exception err) {
		}
	}
	
	/**
	 * Draws the layer-0 cells of currentFrame with no mirroring; it draws nothing while paused or
	 * before loading, and drawing errors are swallowed.
	 */
	public final void paintPrimary(ScaledGraphics g, int x, int y) {
		try {
			if (!isReady()) {
				return;
			}
			
			if (paused) return;
			
			if (currentFrame >= frames.size()){
				return;
			}
			
			ObjectList keysList = ((ListPair) frames.elementAt(currentFrame)).keys;
			
			for (int i = 0; i < keysList.size(); i++) {
				CellEntry cellEntry = (CellEntry) keysList.elementAt(i);
				Renderer renderer = cells[cellEntry.cellIndex];
				CachedImage2 img = ImageCache.getImage(animId);
				if (img == null || img.image == null) continue;

				int drawX = cellEntry.offsetX;
				int drawW = renderer.frameWidth;
				int drawH = renderer.frameHeight;
				int srcX = renderer.frameX;
				int srcY = renderer.frameY;
				int imgW = img.image.getWidth();
				int imgH = img.image.getHeight();
				
				if (srcX > imgW) srcX = 0;
				if (srcY > imgH) srcY = 0;
				if (srcX + drawW > imgW) drawW = imgW - srcX;
				if (srcY + drawH > imgH) drawH = imgH - srcY;

				int cx = x + drawX;
				int cy = y + cellEntry.offsetY;
				int drawFlip = (cellEntry.flipped == 1) ? 2 : 0;
				g.drawRegion(img.image, srcX, srcY, drawW, drawH, drawFlip, cx, cy, 0);
			}
		} catch (Exception err) {
		}
	}
	
	/**
	 * If the cache entry has data, that data replaces the bytes argument; every caller passes
	 * null. If no entry exists, an empty Payload is stored first and the request is sent, so later
	 * calls find that entry and do not send the request again.
	 */
	private void loadCache(byte[] bytes) {
		try {
			Payload p = (Payload) ImageCache.otherCache.get(animId + "");
			if (p != null && p.data != null) {
				bytes = p.data;
				new StringBuilder(cacheHitLogPrefix).append(animId).append(sizeLogInfix).append(bytes.length);
			}
			if (p == null) {
				p = new Payload();
				ImageCache.otherCache.put(animId + "", p);
				new StringBuilder(requestLogPrefix).append(animId).append(requestLogSuffix);
				Network.getInstance().sendShortValueG(animId);
				System.currentTimeMillis();
			}
			
			// While the entry is still an empty Payload, nothing is parsed and loaded stays false,
			// so isReady tries again on the next paint.
			if (bytes != null && bytes.length > 0) {
				new StringBuilder(loadLogPrefix).append(animId).append(sizeLogInfix).append(bytes.length);
				parseData(bytes);
			} else {
				new StringBuilder(noDataLogPrefix).append(animId).append(noDataLogInfix).append(p != null);
			}
		} catch (Exception ex) {
        	new StringBuilder(loadErrorLogPrefix).append(animId).append(errorLogInfix).append(ex.getMessage());
		}
	}
	
	/**
	 * Moves frameIndex forward and loads currentFrame from sequence, with the wrap behaviour set
	 * by mode; mode 2 keeps cycling after the deadline and only sets finished. While paused, a
	 * call does nothing until nextSwitchTime passes, and the call that ends the pause does not
	 * move to the next frame.
	 */
	public final void advanceFrame() {
		if (frames.size() > 0) {
			try {
				if (!paused) {
					switch (mode) {
						case 0:
							frameIndex++;
							
							if (frameIndex > sequence.length) {
								finished = true;
								frameIndex = 0;
							}
							
							currentFrame = sequence[frameIndex];
							break;
						case 1:
							frameIndex++;
							
							if (frameIndex > sequence.length) {
								frameIndex = 0;
								finished = true;
							}
							
							currentFrame = sequence[frameIndex];
							break;
						case 2:
							frameIndex++;
							
							if (timeout - System.currentTimeMillis() < 0L) {
								finished = true;
							}
							
							if (frameIndex > sequence.length) {
								frameIndex = 0;
							}
							
							currentFrame = sequence[frameIndex];
							break;
						case 3:
							frameIndex++;
							
							if (frameIndex > sequence.length) {
								frameIndex = 0;
				
								setPaused(true);
							}
							
							currentFrame = sequence[frameIndex];
							break;
					}
				} else {
					// With nextSwitchTime 1,005,000, a call at 1,004,999 returns early, and a call
					// at 1,005,001 ends the pause.
					if (nextSwitchTime - System.currentTimeMillis() >= 0L) {
						return;
					}
					
					setPaused(false);
				}
			} catch (Exception err) {
			}
		}
	}
	
	/**
	 * Uses the same mapping as the four-argument constructor, but the timeout is neither stored
	 * nor turned into a deadline, so mode 2 compares against the timeout field as it already
	 * stands.
	 */
	public final void setPlayMode(long timeout) {
		if (timeout == -1L) {
			mode = 3;
		} else if (timeout == 0L) {
			mode = 1;
		} else {
			mode = 2;
		}
	}
	
	/**
	 * Decodes an obfuscated string whose last two bytes hold a checksum.
	 *
	 * @param in         encoded byte array
	 * @return decoded String (empty string on checksum mismatch or error)
	 */
	private static String decodeString(byte[] in) {
	
	    int n = in.length - 2;
	
	     byte[] data = new byte[n];
	
	     byte[] polyBytes = {};
	
	    for (int i = 0; i < n; i++) {
	        data[i] = (byte)(
	            (in[i] & 0xFF ^ (i * 13) & 0xFF ^ polyBytes[(i * 7 + 3) & 15] & 0xFF)
	            - (polyBytes[i & 15] & 0xFF)
	            & 0xFF);
	    }
	
	    // A 16-bit rolling hash: for the decoded bytes [1, 2] the sum goes 1, then 1*31+2 = 33,
	    // which matches the trailing bytes 0x00 and 0x21.
	    int sum = 0;
	    for (int i = 0; i < n; i++) {
	        sum = (sum * 31 + (data[i] & 0xFF)) & 0xFFFF;
	    }
	    // The last two input bytes hold the expected hash, high byte first.
	    int stored = ((in[n] & 0xFF) << 8) | (in[n + 1] & 0xFF);
	    if (sum != stored) return "";
	
	    try {
	        return new String(data, 0, n, "UTF-8");
	
	    } catch (Exception e) {
	        return "";
	    }
	}
	
	/**
	 * Does the same as paintPrimary, but for the current frame's entries on layers other than 0.
	 */
	public final void paintAlternate(ScaledGraphics g, int x, int y) {
		try {
			if (!isReady()) {
				return;
			}
		
			if (paused) return;
		
			if (currentFrame >= frames.size()){
				return;
			}

			ObjectList valuesList = ((ListPair) frames.elementAt(currentFrame)).values;

			for (int i = 0; i < valuesList.size(); i++) {
				CellEntry cellEntry = (CellEntry) valuesList.elementAt(i);
				Renderer renderer = cells[cellEntry.cellIndex];
				CachedImage2 img = ImageCache.getImage(animId);
				if (img == null || img.image == null) continue;

				int drawX = cellEntry.offsetX;
				int drawW = renderer.frameWidth;
				int drawH = renderer.frameHeight;
				int srcX = renderer.frameX;
				int srcY = renderer.frameY;
				int imgW = img.image.getWidth();
				int imgH = img.image.getHeight();
				
				if (srcX > imgW) srcX = 0;
				if (srcY > imgH) srcY = 0;
				if (srcX + drawW > imgW) drawW = imgW - srcX;
				if (srcY + drawH > imgH) drawH = imgH - srcY;

				int cx = x + drawX;
				int cy = y + cellEntry.offsetY;
				int drawFlip = (cellEntry.flipped == 1) ? 2 : 0;
				g.drawRegion(img.image, srcX, srcY, drawW, drawH, drawFlip, cx, cy, 0);
			}
		} catch (Exception err) {
		}
	}
	
	/**
	 * Does the same as paintFrame, but for the chosen frame's entries on layers other than 0, with
	 * the same mirroring.
	 */
	public final void paintSequence(ScaledGraphics g, int x, int y, int frameNumber, int flip) {
		if (!isReady()) return;
		if (frameNumber >= frames.size()) {
			return;
		}

		ListPair pair = (ListPair) frames.elementAt(frameNumber);

		try {
			ObjectList valuesList1 = pair.values;

			for (int i = 0; i < valuesList1.size(); i++) {
				CellEntry cellEntry = (CellEntry) valuesList1.elementAt(i);
				Renderer renderer = cells[cellEntry.cellIndex];
				CachedImage2 img = ImageCache.getImage(animId);
				if (img == null || img.image == null) continue;

				int drawX = cellEntry.offsetX;
				int drawW = renderer.frameWidth;
				int drawH = renderer.frameHeight;
				int srcX = renderer.frameX;
				int srcY = renderer.frameY;
				int imgW = img.image.getWidth();
				int imgH = img.image.getHeight();
				
				if (srcX > imgW) srcX = 0;
				if (srcY > imgH) srcY = 0;
				if (srcX + drawW > imgW) drawW = imgW - srcX;
				if (srcY + drawH > imgH) drawH = imgH - srcY;

				int cx = x + drawX;
				int cy = y + cellEntry.offsetY;
				int drawFlip = (cellEntry.flipped == 1) ? 2 : 0;

				if (flip == 2 || flip == 6) { // mirrored drawing flips each cell and its offset
					drawFlip = (drawFlip == 2) ? 0 : 2;
					drawX = -(drawX + drawW);
				}

				cx = x + drawX;
				g.drawRegion(img.image, srcX, srcY, drawW, drawH, drawFlip, cx, cy, 0);
			}
		} catch (Exception err) {
		}
	}
	
	/**
	 * Returns true once loaded is set. Otherwise it calls loadCache on every call, so data that
	 * reaches the cache is parsed, yet it still returns false for that call even if this load
	 * succeeded.
	 */
	private boolean isReady() {
		if (loaded) return true;
		long now = System.currentTimeMillis();
		if ((now - lastCheckTime) > 1500) {
			lastCheckTime = now;
			Payload p = (Payload) ImageCache.otherCache.get(animId + "");
        	int len = (p != null && p.data != null) ? p.data.length : -1;
        	new StringBuilder(waitLogPrefix).append(animId).append(waitPresentInfix).append(p != null).append(waitLengthInfix)
        			.append(len);
		}
		loadCache(null);
		return false;
	}

	/**
	 * Called once from the static initializer to fill the message fields through decodeString.
	 */
	private static void initStrings() {
		ctorLogPrefix = decodeString(new byte[]{});
		ctorLogInfix = decodeString(new byte[]{});
		reloadLogPrefix = decodeString(new byte[]{});
		reloadLogInfix = decodeString(new byte[]{});
		cacheHitLogPrefix = decodeString(new byte[]{});
		sizeLogInfix = decodeString(new byte[]{});
		requestLogPrefix = decodeString(new byte[]{});
		requestLogSuffix = decodeString(new byte[]{});
		loadLogPrefix = decodeString(new byte[]{});
		noDataLogPrefix = decodeString(new byte[]{});
		noDataLogInfix = decodeString(new byte[]{});
		loadErrorLogPrefix = decodeString(new byte[]{});
		errorLogInfix = decodeString(new byte[]{});
		parsedLogPrefix = decodeString(new byte[]{});
		parsedLoadedInfix = decodeString(new byte[]{});
		parsedFramesInfix = decodeString(new byte[]{});
		parsedSequenceInfix = decodeString(new byte[]{});
		parseErrorLogPrefix = decodeString(new byte[]{});
		// 29 bytes: decodeString treats the last two as the checksum and the first 27 as text.
		byte[] encoded = new byte[29];
		encoded[0] = 7;
		encoded[1] = 74;
		encoded[2] = 40;
		encoded[3] = 108;
		encoded[4] = 56;
		encoded[5] = 50;
		encoded[6] = -29;
		encoded[7] = 22;
		encoded[8] = 74;
		encoded[9] = 106;
		encoded[10] = 97;
		encoded[11] = -19;
		encoded[13] = 102;
		encoded[14] = -62;
		encoded[15] = -57;
		encoded[16] = -52;
		encoded[17] = 89;
		encoded[18] = -44;
		encoded[19] = -76;
		encoded[20] = 58;
		encoded[21] = -108;
		encoded[22] = -74;
		encoded[23] = 105;
		encoded[24] = -1;
		encoded[25] = 116;
		encoded[26] = -57;
		encoded[27] = -96;
		encoded[28] = 121;
		waitLogPrefix = decodeString(encoded);
		waitPresentInfix = decodeString(new byte[]{});
		waitLengthInfix = decodeString(new byte[]{});
	}
	
}
