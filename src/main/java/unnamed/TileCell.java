/*
 * Plain holder for a grid cell's row, column, size and type.
 */
package unnamed;

public final class TileCell
{
	public int rowIndex;
	public int colIndex;
	public int tileSize;
	public int tileType;
}
