package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Tileset
public final class TileSet {
	/**
	 * Every tile is unpacked into the shared buffer, so a tile's width times height must not
	 * exceed this. For example, 64 x 64 = 4096.
	 */
	public static int bufferSize = 4096;
	private int paletteCount; // Number of palettes
	private int rowBytes; // Width of tile sheet in bytes
	private int rowCount; // Height of tile sheet in rows
	private short tileCount; // Number of tiles the tileset object holds
	private short[] tileX; // Left X coordinate of the tiles in the tile sheet, in pixels
	private short[] tileY; // Top Y coordinate of the tiles in the tile sheet, in rows
	private short[] tileWidth; // Tile width in pixels
	private short[] tileHeight; // Tile height in pixels
	private byte[] tilePalette; // 16-colour palette block index for each tile
	private byte[] pixelData; // Packed graphics data for the tiles of the tileset (two 4-bit pixels per byte)
	private short[][] palettes; // Colours -- outer array dimension corresponds to different palettes
							// Each inner array holds 4444 ARGB colours
	private static TileSet[] cache = new TileSet[20];
	private static short[] pixelBuffer = new short[bufferSize];
	private static boolean[] cacheUsed = new boolean[20];
	
	// Constructor
	private TileSet() {}

	// Draw tile
	// @x,y		Drawing location coordinates
	// @tile	Tile data that has the following bitwise structure:
	//			bit 31 = Horizontal flip, with offset by the tile size
	//			bit 30 = Vertical flip, with offset by the tile size
	//			bit 15 = Toggles horizontal flip
	//			bit 14 = Toggles vertical flip
	//			bits 12-13 = Rotation angle
	//			bits 0-11 = Tile index
	// @paletteIndex index of palette used for drawing
	// @alpha	Alpha value put into the top 4 bits of each non-transparent pixel
	public final void drawTile(Graphics g, int x, int y, int tile, int paletteIndex, int extra, int alpha) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g); // Direct graphics object
		int flags = 0;
		// XOR: setting both bits 31 and 15 cancels the flip.
		if (((((tile >> 31) & 1) ^ ((tile >> 15) & 1)) == 1)) // Bits 31 and 15 toggle horizontal flip
			flags = DirectGraphics.FLIP_HORIZONTAL;
		if (((((tile >> 30) & 1) ^ ((tile >> 14) & 1)) == 1))
			flags |= DirectGraphics.FLIP_VERTICAL;
		int buffIndex = 0;
		int rot = tile;
		tile &= 0x00000FFF; // Lower 12 bits are the tile index
		// Load pixels into buffer
		int paletteBase = tilePalette[tile] << 4; // Offset of the tile's 16-colour palette block
		short alphaBits = (short) (alpha << 12); // Alpha in the top 4 bits
		// An even x is held in the high nibble and an odd x in the low nibble. An odd tileX starts
		// halfway through a byte, and an odd remainder ends halfway through one. For example,
		// tileX 3 and width 4 give pixel 3 from the low nibble of byte 1, pixels 4-5 from byte 2,
		// and pixel 6 from the high nibble of byte 3.
		int startExtra = tileX[tile] % 2 == 1? 1 : 0;
		int endExtra = (tileWidth[tile] - (tileX[tile] % 2)) % 2 == 1? 1 : 0;
		int byteEnd = tileWidth[tile] / 2;
		int byteStart = tileX[tile] / 2;
		if (startExtra==1 && endExtra==0)
			byteEnd++;
		for(int j = tileY[tile]; j < tileY[tile] + tileHeight[tile]; j++) {
		    
		    int i=0;
		    if (startExtra==1) {
		    	pixelBuffer[buffIndex] = palettes[paletteIndex][paletteBase
			       + (pixelData[j * rowBytes + byteStart] & 0x0F)];
			    // Colour value 0 gets no alpha and stays fully transparent.
			    if (pixelBuffer[buffIndex] != 0)
			    	pixelBuffer[buffIndex] |= alphaBits;
			    buffIndex++;
			    i++;
			}
		    
			for( ; i < byteEnd; i ++) {
				byte b = pixelData[j * rowBytes + i + byteStart];
				pixelBuffer[buffIndex] = palettes[paletteIndex][paletteBase
				                                              + ((b >> 4) & 0x0F)];
				if (pixelBuffer[buffIndex] != 0)
					pixelBuffer[buffIndex] |= alphaBits;
				buffIndex++;
				pixelBuffer[buffIndex] = palettes[paletteIndex][paletteBase
				                                              + (b & 0x0F)];
				if (pixelBuffer[buffIndex] != 0)
					pixelBuffer[buffIndex] |= alphaBits;
				buffIndex++;
			}
			
			if (endExtra==1) {
			    pixelBuffer[buffIndex] = palettes[paletteIndex][paletteBase
				   + ((pixelData[j * rowBytes + i + byteStart] >> 4) & 0x0F)];
			    if (pixelBuffer[buffIndex] != 0)
			    	pixelBuffer[buffIndex] |= alphaBits;
			    buffIndex++;
			}
		}

		// Determine rotation and offset
		int offsetX = tileWidth[tile];
		int offsetY = tileHeight[tile];
		switch (rot & 0x00003000) { // Rotation bits 12-13
			case 0x00000000:
				// No rotation
				break;
			case 0x00001000:
				// +90 degrees
				flags |= 0x0000005A; // 0101 1010
				// A quarter turn swaps the size used for the flip offsets below.
				offsetX = tileHeight[tile];
				offsetY = tileWidth[tile];
				break;
			case 0x00002000:
				// +180 degrees
				flags |= 0x000000B4; // 1011 0100
				break;
			case 0x00003000:
				// +270 degrees
				flags |= 0x0000010E; // 0001 0000 1110
				offsetX = tileHeight[tile];
				offsetY = tileWidth[tile];
				break;
		}

		// Offset for flipping when drawn
		if ((rot & 0x80000000) != 0) // Flip horizontally if bit 31 is set
			x -= offsetX;
		if ((rot & 0x40000000) != 0) // Flip vertically if bit 30 is set
			y -= offsetY;
		// Draw tile with transparency and rotation if needed
		dg.drawPixels(pixelBuffer, true, 0, tileWidth[tile], x, y, tileWidth[tile],
				tileHeight[tile], flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}
	
	// Clear usage flags
	public static final void clearUsage() {
		// Slot 0 is never cleared or evicted.
		for (int i = 1; i < cacheUsed.length; i++)
			cacheUsed[i] = false;
	}
	
	public static final void evictUnused() {
		// Release unused cached tile sets; slot 6 is always kept
		for (int i = 1; i < cacheUsed.length; i++) {
			// Slot 6 is never evicted, even when unused.
			if (cacheUsed[i] == false && cache[i] != null && i != 6) {
				cache[i].release();
				cache[i] = null;
			}
		}
	}
	
	// Deallocate memory
	public final void release() {
		tileX = null;
		tileY = null;
		tileWidth = null;
		tileHeight = null;
		tilePalette = null;
		pixelData = null;
		for (int i = 0; i < paletteCount; i++)
			palettes[i] = null;
		palettes = null;
	}
	
	// Get tile width
	public final int getTileWidth(int index) {
		return tileWidth[index];
	}
	
	// Get tile height
	public final int getTileHeight(int index) {
		return tileHeight[index];
	}
	
	// Get palette count
	public final int getPaletteCount() {
		return paletteCount;
	}
	
	// Mark tileset as used
	public static final void markUsed(int id) {
		cacheUsed[id] = true;
	}
	
	// Load tile set
	// @param	id		Tile set identifier
	public static final TileSet load(int id) {
		// Check if tile set is already in cache and load it instead
		if (cache[id] != null) {
			// A cache hit also marks the set as used for this round of evictUnused.
			cacheUsed[id] = true;
			return cache[id];
		}
		TileSet tileSet = new TileSet();
		try {
			InputStream in; 	// Object for reading
	
			// Open the resource and skip its first byte
			GameMIDlet.readByte(in = GameMIDlet.openResource("/res/t.bin", id));
	
			// Read tile count
			tileSet.tileCount = GameMIDlet.readShort(in);
			tileSet.tileX = new short[tileSet.tileCount];
			tileSet.tileY = new short[tileSet.tileCount];
			tileSet.tileWidth = new short[tileSet.tileCount];
			tileSet.tileHeight = new short[tileSet.tileCount];
			tileSet.tilePalette = new byte[tileSet.tileCount];
	
			// Read tile location & dimensions data
			for (int i = 0; i < tileSet.tileCount; i++) {
				// Palette to use
				tileSet.tilePalette[i] = GameMIDlet.readByte(in);

				// X location
				tileSet.tileX[i] = GameMIDlet.readShort(in);

				// Y location
				tileSet.tileY[i] = GameMIDlet.readShort(in);

				// Subimage dimensions
				tileSet.tileWidth[i] = GameMIDlet.readByte(in);
				// readByte is signed, so -56 is corrected to 200; the range is 0-255.
				if (tileSet.tileWidth[i] < 0)
					tileSet.tileWidth[i] += 0x100;
				tileSet.tileHeight[i] = GameMIDlet.readByte(in);
				if (tileSet.tileHeight[i] < 0)
					tileSet.tileHeight[i] += 0x100;
			}

			// Read palette count
			tileSet.paletteCount = GameMIDlet.readByte(in);

			// Read number of 16-colour blocks per palette
			byte colorCount = GameMIDlet.readByte(in);
			// Each palette holds 16 colours per block read here.
			tileSet.palettes = new short[tileSet.paletteCount][colorCount << 4];

			// Read palettes
			for (int i = 0; i < tileSet.paletteCount; i++)
				for (int ii = 0; ii < (colorCount << 4); ii++)
					// Read palette colour
					tileSet.palettes[i][ii] = GameMIDlet.readShort(in);

			// Read graphics data dimensions
			tileSet.rowBytes = GameMIDlet.readShort(in); // in pixels
			tileSet.rowCount = GameMIDlet.readShort(in); // in rows

			// Change to width in bytes (two pixels per byte)
			tileSet.rowBytes /= 2;

			// Read graphics (palette indices)
			tileSet.pixelData = new byte[tileSet.rowBytes * tileSet.rowCount];

			// Read bytes
			in.read(tileSet.pixelData);
			
			// Save loaded tile set
			cache[id] = tileSet;
			cacheUsed[id] = true;

			// Close stream
			in.close();
		} catch (Exception e) {
			// Return the partly loaded tile set on errors
		}
		
		return tileSet;
	}
}
