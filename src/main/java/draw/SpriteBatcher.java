/*
 * Collects quads that share one texture into a float array and draws them with one glDrawElements
 * call. beginBatch binds the texture and resets the counters, drawSprite appends four vertices per
 * sprite through putVertex, and endBatch copies the written part of the array into a direct
 * buffer, points the GL client arrays into it and draws. The index buffer is filled once in the
 * constructor and reused by every batch. GL10 is read from the shared GLGraphics at bind and draw
 * time, so setGL must have been called by then.
 */
package draw;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 同じテクスチャのスプライトをまとめて描画する
 *
 */
public class SpriteBatcher {

	private GLGraphics _gg;
	private boolean _hasColor;
	private boolean _hasTexCoords;
	/** 1頂点のfloat数: 座標2, 色4, テクスチャ座標2 */
	private int _vertexSize;
	private float[] _vertices;
	private int _bufferIndex;
	private int _numSprites;
	private FloatBuffer _vertexBuffer;
	private ShortBuffer _indexBuffer;
	private int _srcFactor, _dstFactor;

	/**
	 * SpriteBatcher
	 * @param gg GLGraphics
	 * @param maxSprites 1バッチのスプライトの最大数
	 * @param hasColor 頂点に色(アルファ)を持つか
	 * @param hasTexCoords 頂点にテクスチャ座標を持つか
	 */
	public SpriteBatcher(GLGraphics gg, int maxSprites, boolean hasColor, boolean hasTexCoords)
	{
		_gg = gg;
		_hasColor = hasColor;
		_hasTexCoords = hasTexCoords;
		// Floats per vertex: with colour and texture coordinates 2 + 4 + 2 = 8, so one sprite
		// takes 32 floats; with neither it is 2.
		_vertexSize = 2 + (hasColor ? 4 : 0) + (hasTexCoords ? 2 : 0);
		// At most maxSprites sprites fit between beginBatch and endBatch, since drawSprite never
		// checks the room left before putVertex writes.
		_vertices = new float[maxSprites * 4 * _vertexSize];
		// Four bytes per float; a direct buffer in native order is what the GL pointer calls read
		// from.
		ByteBuffer bb = ByteBuffer.allocateDirect(_vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		_vertexBuffer = bb.asFloatBuffer();
		// 1スプライトは4頂点の2つの三角形
		bb = ByteBuffer.allocateDirect(maxSprites * 6 * 2);
		bb.order(ByteOrder.nativeOrder());
		_indexBuffer = bb.asShortBuffer();
		// Each sprite's six indices reuse its four vertices: sprite 1 has base 4 and gives
		// triangles (4,5,6) and (6,7,4); the short values are read as unsigned by
		// GL_UNSIGNED_SHORT at draw time.
		for (int i = 0; i < maxSprites; i++)
		{
			short j = (short)(i * 4);
			_indexBuffer.put(new short[] { j, (short)(j + 1), (short)(j + 2), (short)(j + 2), (short)(j + 3), j });
		}
		// Each new batcher starts with ordinary alpha blending.
		defaultBlendFactor();
	}

	/**
	 * 通常の半透明合成にする
	 */
	public void defaultBlendFactor()
	{
		setBlendFactor(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * The factors are only stored here; endBatch passes them to glBlendFunc, so a change applies
	 * from the next endBatch and stays until changed again.
	 */
	public void setBlendFactor(int src, int dst)
	{
		_srcFactor = src;
		_dstFactor = dst;
	}

	/**
	 * Must come before drawSprite: it discards any sprites not yet drawn and binds the texture
	 * that endBatch will sample.
	 */
	public void beginBatch(Texture texture)
	{
		texture.bind();
		_numSprites = 0;
		_bufferIndex = 0;
	}

	/**
	 * スプライトを追加する
	 * @param x 中心のx座標
	 * @param y 中心のy座標
	 * @param width 幅
	 * @param height 高さ
	 * @param region テクスチャの範囲
	 * @param alpha 透明度
	 */
	public void drawSprite(float x, float y, float width, float height, TextureRegion region, float alpha)
	{
		// Half sizes so that x and y are the centre: width 10 at x 50 spans 45 to 55.
		float w = width / 2.0f;
		float h = height / 2.0f;
		// 画像の上端(v1)が世界座標の上側になる
		putVertex(x - w, y - h, alpha, region.u1, region.v2);
		putVertex(x + w, y - h, alpha, region.u2, region.v2);
		putVertex(x + w, y + h, alpha, region.u2, region.v1);
		putVertex(x - w, y + h, alpha, region.u1, region.v1);
		_numSprites++;
	}

	/**
	 * Writes one vertex in the layout fixed by the constructor; the colour is always white with
	 * only alpha varying, and u and v are dropped when texture coordinates are off.
	 */
	private void putVertex(float x, float y, float alpha, float u, float v)
	{
		_vertices[_bufferIndex++] = x;
		_vertices[_bufferIndex++] = y;
		if (_hasColor)
		{
			_vertices[_bufferIndex++] = 1.0f;
			_vertices[_bufferIndex++] = 1.0f;
			_vertices[_bufferIndex++] = 1.0f;
			_vertices[_bufferIndex++] = alpha;
		}
		if (_hasTexCoords)
		{
			_vertices[_bufferIndex++] = u;
			_vertices[_bufferIndex++] = v;
		}
	}

	/**
	 * バッチのスプライトを描画する
	 */
	public void endBatch()
	{
		GL10 gl = _gg.getGL();
		// Stride in bytes between vertices: 8 floats give 32.
		int stride = _vertexSize * 4;
		// clear resets position and limit so that only the _bufferIndex floats written in this
		// batch are copied.
		_vertexBuffer.clear();
		_vertexBuffer.put(_vertices, 0, _bufferIndex);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(_srcFactor, _dstFactor);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Each pointer call reads from the buffer's current position, so it is moved to each
		// attribute's float offset: 0 for position, 2 for colour, then 6 or 2 for texture
		// coordinates.
		_vertexBuffer.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, stride, _vertexBuffer);
		if (_hasColor)
		{
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			_vertexBuffer.position(2);
			gl.glColorPointer(4, GL10.GL_FLOAT, stride, _vertexBuffer);
		}
		if (_hasTexCoords)
		{
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			_vertexBuffer.position(_hasColor ? 6 : 2);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, stride, _vertexBuffer);
		}
		_indexBuffer.position(0);
		// Six indices per sprite; a batch with no sprites draws nothing.
		gl.glDrawElements(GL10.GL_TRIANGLES, _numSprites * 6, GL10.GL_UNSIGNED_SHORT, _indexBuffer);
		// 波紋は頂点の色もテクスチャも使わないので元に戻す
		if (_hasTexCoords) gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if (_hasColor) gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
