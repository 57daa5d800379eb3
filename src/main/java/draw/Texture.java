/*
 * Uploads a Bitmap into a newly generated GL texture with linear filtering and keeps its id and
 * pixel size. bind makes it the current 2D texture, which SpriteBatcher.beginBatch relies on, and
 * dispose deletes it. All three read the GL10 from GLGraphics, so it must be set before the
 * constructor runs.
 */
package draw;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Bitmapから作成したGLのテクスチャ
 *
 */
public class Texture {

	private GLGraphics _gg;
	private int _textureId;
	/** テクスチャの幅と高さ(px) */
	public int width;
	public int height;

	/**
	 * Texture
	 * @param gg GLGraphics
	 * @param bitmap テクスチャにする画像
	 */
	public Texture(GLGraphics gg, Bitmap bitmap)
	{
		_gg = gg;
		// The pixel size is what TextureRegion divides by to turn pixel positions into 0 to 1
		// texture coordinates.
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		GL10 gl = gg.getGL();
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		_textureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, _textureId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Leaves no texture bound, so bind must be called before drawing with this one.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	/**
	 * テクスチャをバインドする
	 */
	public void bind()
	{
		_gg.getGL().glBindTexture(GL10.GL_TEXTURE_2D, _textureId);
	}

	/**
	 * テクスチャを削除する
	 */
	public void dispose()
	{
		GL10 gl = _gg.getGL();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		gl.glDeleteTextures(1, new int[] { _textureId }, 0);
	}
}
