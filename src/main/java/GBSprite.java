/**
 * Public fields for one sprite's position, tile, flags, size, visibility, offsets and flips.
 */
public final class GBSprite
{
 public boolean TFchanged = true;

 public int Ypos;
 public int Xpos;
 public int Tile;
 public int Flags;

 public int height;
 public int width;
 public boolean hidden;

 public int offsetX;
 public int offsetY;
	public boolean flipX, flipY;
}
