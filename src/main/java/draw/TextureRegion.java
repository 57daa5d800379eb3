package draw;

/**
 * テクスチャの一部分(テクスチャ座標)
 *
 */
public class TextureRegion {

	public final float u1, v1, u2, v2;

	/**
	 * TextureRegion
	 * @param texture テクスチャ
	 * @param x 左上のx座標(px)
	 * @param y 左上のy座標(px)
	 * @param width 幅(px)
	 * @param height 高さ(px)
	 */
	public TextureRegion(Texture texture, float x, float y, float width, float height)
	{
		u1 = x / texture.width;
		v1 = y / texture.height;
		u2 = u1 + width / texture.width;
		v2 = v1 + height / texture.height;
	}
}
