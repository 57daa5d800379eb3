/*
 * Renders the sound display with OpenGL ES 1.x, acting as its own renderer: each frame clears to
 * white, stretches the background texture over the world, draws the live ripples, and for the
 * first six seconds after construction overlays a shrinking splash disc and a fading logo.
 * addRipple queues a ring at the world centre under the _ripples lock, which drawRipple also takes
 * while it grows, fades and drops rings. onSurfaceChanged sets the world size and the _diagonal
 * that every ring is scaled against, and onSurfaceCreated reloads the textures that onPause
 * disposes.
 */
package draw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.obvedor.sensor.R;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 振動を表す波紋を描画するGLSurfaceView
 *
 */
public class RippleViewTexture extends GLSurfaceView implements GLSurfaceView.Renderer {
	
	/**
	 * Shared between addRipple and drawRipple; every access is synchronized on the list itself.
	 */
	private List<Ripple> _ripples = new ArrayList<Ripple>();

	private Texture _textureBack, _textureLogo;
	private TextureRegion _trBack, _trLogo;
	private GLGraphics _gg;
	private float	_diagonal;
	private float	_worldWidth;
	private float	_worldHeight;
	private SpriteBatcher _spriteBatcher;
	private long _startTime = System.currentTimeMillis();
	
	/** Laughに関する振動の色 */
	private static int ColRippleLaugh;
	/** Laugh以外に関する振動の色 */
	private static int ColRippleOther;
	/**
	 * Base world size in world units; onSurfaceChanged extends one axis so the world matches the
	 * view's aspect ratio.
	 */
	private static final float WorldWidth = 512;
	private static final float WorldHeight = 1024;
	private static final long SplashDuration = 5000;
	private static final long LogoFadeOut = 1000;

	private FloatBuffer	_splashCircle;
	
	/**
	 * 振動を表す波紋のクラス
	 *
	 */
	private class Ripple
	{
		/** 波紋の幅 */
		private float		RippleWidth;
		/** 波紋の広がる速度 */
		private float		RippleSpeed;
		/** 波紋の速度の減衰量 */
		private float		RippleAccel;
		/** 笑いのしきい値 */
		static final double	LaughThreshould = 0.5;
		private float		_r, _g, _b;
		private int			_a;
		private float		_x, _y;
		private float		_radius;
		private float		_accel;
		private FloatBuffer _buffer;
		/** 円を描画するときの分割数 */
		static final int Divide = 180;
		/**
		 * Ripple
		 * @param x Rippleの座標
		 * @param y Rippleの座標
		 * @param alpha Rippleの透明度
		 * @param laugh 笑い音判定のフラグ
		 * @param widthBase Rippleの幅の基準
		 */
		Ripple(int x, int y, int alpha, double laugh, short widthBase)
		{
			// Example: widthBase 16384 on a laugh gives a ratio of about 0.5 and 50 dp, which
			// becomes 100 px on a density-2 screen; a non-laugh ring is half that width.
			Resources r = getResources();
			// 最大音量を32767とし、それを基準に波紋の幅を決定
			float ratio = ((float)widthBase / Short.MAX_VALUE);
			// 振動の幅を設定する
			float w = (laugh >= LaughThreshould) ? 100.0f : 50.0f;
			float wd = ratio * w;
			float vd = r.getDimension(R.dimen.ripple_speed);
			float ad = r.getDimension(R.dimen.ripple_accel);
			// 画面密度に応じて変換
			RippleWidth = dpToPx(wd);
			// getDimension already returns pixels, so dividing by density turns speed and decay
			// back into dp-sized steps per frame.
			RippleSpeed = pxToDp(vd);
			RippleAccel = pxToDp(ad);
			if (laugh >= LaughThreshould)
			{
				_r = Color.red(ColRippleLaugh) / 255.0f;
				_g = Color.green(ColRippleLaugh) / 255.0f;
				_b = Color.blue(ColRippleLaugh) / 255.0f;
			}
			else
			{
				_r = Color.red(ColRippleOther) / 255.0f;
				_g = Color.green(ColRippleOther) / 255.0f;
				_b = Color.blue(ColRippleOther) / 255.0f;
			}
			_a = alpha;
			_x = x;
			_y = y;
			_radius = 1;
			_accel = RippleSpeed;
			// 181 angle steps, each with an inner and an outer vertex of two 4-byte floats: 181 ×
			// 2 × 2 × 4 = 2896 bytes.
			ByteBuffer bb = ByteBuffer.allocateDirect((Divide + 1) * 2 * 2 * 4);
			bb.order(ByteOrder.nativeOrder());
			_buffer = bb.asFloatBuffer();
			for (int i = 0; i < Divide + 1; i++)
			{
				// The step is π/90, two degrees, so i = 180 reaches 2π and closes the ring.
				double rad = Math.PI / (Divide / 2) * i;
				// 円の内側の頂点
				double tempx = _diagonal / 2.0f * Math.sin(rad);
				double tempy = _diagonal / 2.0f * Math.cos(rad);
				_buffer.put(i * 4, (float)tempx);
				_buffer.put(i * 4 + 1, (float)tempy);
				// 円の外側の頂点
				float tempRadius = _diagonal / 2.0f + RippleWidth;
				tempx = tempRadius * Math.sin(rad);
				tempy = tempRadius * Math.cos(rad);
				_buffer.put(i * 4 + 2, (float)tempx);
				_buffer.put(i * 4 + 3, (float)tempy);
			}
			_buffer.position(0);
		}
		/**
		 * Rippleの描画を行う
		 * @param gl GL10
		 * @param deltaTime 描画経過時間
		 * @return 波紋が画面上にあれば true, 波紋の半径が大きくなりすぎて画面外になったときは false
		 */
		boolean draw(GL10 gl, long deltaTime)
		{
			// Each frame the radius grows by the current speed; the ring is dropped once its
			// diameter passes the world diagonal.
			_radius += _accel;
			if (_radius * 2 > _diagonal) return false;
            float ratio = _accel / (_diagonal / 2.0f);
            // Fade per frame is proportional to speed: with a 512×1024 world (half diagonal about
            // 572) and speed 10, sub is 4, so while the speed stays at 10 alpha falls from 255 to
            // 0 within about 64 frames.
            int sub = (int)(ratio * 255.0f);
            if (sub < 1) sub = 1;
            int alpha = _a - sub;
            if (alpha < 0) alpha = 0;
            if (alpha == 0) return false;
            _a = alpha;
            // Speed decays by RippleAccel each frame but never below 1, so the ring keeps
            // expanding until it leaves the world or fades out.
            _accel = ((_accel - RippleAccel) < 1.0) ? 1.0f : (_accel - RippleAccel);
            gl.glPushMatrix();
            gl.glColor4f(_r, _g, _b, _a / 255.0f);
            gl.glTranslatef(_x, _y, 0);
            gl.glScalef(_radius / (_diagonal / 2.0f), _radius / (_diagonal / 2.0f), 0);
            gl.glLineWidth(RippleWidth);
            _buffer.position(0);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _buffer);
            // capacity()/2 gives 362 vertices of two floats each, alternating inner and outer
            // points to form the strip.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, _buffer.capacity() / 2);
            gl.glPopMatrix();
			return true;
		}
	}
	
	/**
	 * RippleViewTexture
	 * @param context コンテキスト
	 * @param attrs AttributeSet
	 */
	public RippleViewTexture(Context context, AttributeSet attrs)
	{
		// Ring colours are static, so each construction reloads them for all instances; any
		// exception here is swallowed.
		super(context, attrs);
		try
		{
			setRenderer(this);
			Resources r = getResources();
			ColRippleLaugh = r.getColor(R.color.ripple_laugh);
			ColRippleOther = r.getColor(R.color.ripple_normal);
			_gg = new GLGraphics(this);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * 波紋を描画する
	 * @param gl GL10
	 */
	private void drawRipple(GL10 gl)
	{
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		synchronized (_ripples)
		{
			// After a removal the index steps back so the element that slid into slot i is not
			// skipped.
			for (int i = 0; i < _ripples.size(); i++)
			{
				Ripple r = _ripples.get(i);
				if (!r.draw(gl, 0))
				{
					_ripples.remove(r);
					i--;
				}
			}
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	/**
	 * 波紋を追加する
	 * @param isLaugh 笑い音かのフラグ
	 * @param widthBase 波紋の幅の基準
	 */
	public void addRipple(boolean isLaugh, short widthBase)
	{
		Ripple r = new Ripple((int)_worldWidth / 2, (int)_worldHeight / 2, 255, (isLaugh) ? 1 : 0, widthBase);
		synchronized (_ripples)
		{
			_ripples.add(r);
		}
	}
	
	/**
	 * dpをpxに変換する
	 * @param dimen dp
	 * @return px
	 */
	private float dpToPx(float dimen)
	{
		// Density を求める。
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float density = metrics.density;
		return dimen * density;
	}
	
	/**
	 * pxをdpに変換
	 * @param dimen px
	 * @return dp
	 */
	private float pxToDp(float dimen)
	{
		// Density を求める。
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final float density = metrics.density;
		return dimen / density;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Textures belong to the GL context; they are released here and rebuilt in
		// onSurfaceCreated.
		if (_textureBack != null)
		{
			_textureBack.dispose();
			_textureBack = null;
		}
		if (_textureLogo != null)
		{
			_textureLogo.dispose();
			_textureLogo = null;
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		_gg.setGL(gl);
		_spriteBatcher = new SpriteBatcher(_gg, 5, true, true);
		try
		{
			InputStream is = getContext().getAssets().open("back.bmp");
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			_textureBack = new Texture(_gg, bmp);
			_trBack = new TextureRegion(_textureBack, 0.0f, 0.0f, _textureBack.width, _textureBack.height);
			is = getContext().getAssets().open("logo.png");
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			_textureLogo = new Texture(_gg, bmp);
			_trLogo = new TextureRegion(_textureLogo, 0.0f, 0.0f, _textureLogo.width, _textureLogo.height);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		float viewRatio = (float)width / height;
		float worldRatio = WorldWidth / WorldHeight;
		_worldWidth = WorldWidth;
		_worldHeight = WorldHeight;
		// Example: a 1080×1920 view has ratio 0.5625, above 0.5, so the width stays 512 and the
		// height becomes 512 × 1920/1080 ≈ 910; a 720×1600 view instead keeps height 1024 and gets
		// width 460.8.
		if (viewRatio < worldRatio)
		{
			_worldWidth = WorldHeight * ((float)width / height);
		}
		else
		{
			_worldHeight = WorldWidth * ((float)height / width);
		}
		gl.glOrthof(0.0f, _worldWidth, 0.0f, _worldHeight, 1.0f, -1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		_diagonal = (float)Math.sqrt(_worldWidth * _worldWidth + _worldHeight * _worldHeight);
		// 中心点と円周上の181点
		ByteBuffer bb = ByteBuffer.allocateDirect(2 * (181 + 1) * 4);
		bb.order(ByteOrder.nativeOrder());
		_splashCircle = bb.asFloatBuffer();
		_splashCircle.put(0.0f);
		_splashCircle.put(0.0f);
		for (int i = 0; i < 181; i++)
		{
			double rad = i * (Math.PI / 90.0);
			double tempx = _diagonal / 2.0f * Math.sin(rad);
			double tempy = _diagonal / 2.0f * Math.cos(rad);
			_splashCircle.put((float)tempx);
			_splashCircle.put((float)tempy);
		}
		_splashCircle.position(0);
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
		final int col = Color.WHITE;
		gl.glClearColor(Color.red(col) / 255.0f, Color.green(col) / 255.0f, Color.blue(col) / 255.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		_spriteBatcher.defaultBlendFactor();
		_spriteBatcher.beginBatch(_textureBack);
		_spriteBatcher.drawSprite(_worldWidth / 2.0f, _worldHeight / 2.0f, _worldWidth, _worldHeight, _trBack, 1.0f);
		_spriteBatcher.endBatch();
		drawRipple(gl);
		gl.glEnable(GL10.GL_BLEND);
		// Splash部
		long splashTime = System.currentTimeMillis() - _startTime;
		if (splashTime <= SplashDuration + LogoFadeOut)
		{
			if (splashTime <= SplashDuration)
			{
				// The disc shrinks linearly from the full half-diagonal to nothing over 5000 ms;
				// at 2500 ms it is drawn at half scale.
				float ratio = 1.0f - (float)splashTime / SplashDuration;
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glPushMatrix();
				gl.glColor4f(1.0f, 168.0f / 255.0f, 0.0f, 1.0f);
				gl.glTranslatef(_worldWidth / 2.0f, _worldHeight / 2.0f, 0);
				gl.glScalef(ratio, ratio, 0);
				_splashCircle.position(0);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, _splashCircle);
				gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, _splashCircle.capacity() / 2);
				gl.glPopMatrix();
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			}
			if (splashTime <= SplashDuration + LogoFadeOut)
			{
				float alpha;
				if (splashTime < SplashDuration)
				{
					alpha = 1.0f;
				}
				else
				{
					// After the disc is gone the logo fades over LogoFadeOut: at 5500 ms alpha is
					// 0.5, at 6000 ms it is 0.
					alpha = 1.0f - (float)(splashTime - SplashDuration) / LogoFadeOut;
				}
				float logoHeight = _worldHeight * 0.1f;
				// The logo is 10% of the world height, with its width kept in the image's aspect
				// ratio.
				float logoWidth = (float)_textureLogo.width / _textureLogo.height * logoHeight;
				// Additive blending with source alpha and one lightens whatever lies under the
				// logo.
				_spriteBatcher.setBlendFactor(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
				_spriteBatcher.beginBatch(_textureLogo);
				_spriteBatcher.drawSprite(_worldWidth / 2.0f, _worldHeight * 0.51f, logoWidth, logoHeight, _trLogo, alpha);
				_spriteBatcher.endBatch();
			}
		}
	}
}
