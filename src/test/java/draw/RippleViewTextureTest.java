/*
 * Drives RippleViewTexture directly with GlRenderer's GL10 on a 1080 × 1920 surface and checks the
 * order of draw calls in a frame, the colours and fading of ripples, and that pause deletes both
 * textures. createSurface runs before each test, so both textures exist when a test starts. colour
 * is also used by SensorDrawActivityTest to look for ripples in the recorded frames.
 */
package draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvedor.sensor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GlRenderer;

@RunWith(RobolectricTestRunner.class)
public class RippleViewTextureTest {

	private Context _context = RuntimeEnvironment.getApplication();
	private RippleViewTexture _view = new RippleViewTexture(_context, null);
	private GlRenderer _gl = new GlRenderer(0);

	@Before
	public void createSurface()
	{
		_view.onSurfaceCreated(_gl.gl, null);
		_view.onSurfaceChanged(_gl.gl, 1080, 1920);
	}

	/** How the GL stand-in names a ripple drawn in the colour resource id */
	public static String colour(int id)
	{
		// Masks off the alpha byte to match GlRenderer's six hex digits: a colour 0xFF3366CC gives
		// "ripple #3366CC".
		return String.format("ripple #%06X", RuntimeEnvironment.getApplication().getColor(id) & 0xFFFFFF);
	}

	@Test
	public void drawsTheBackgroundThenTheSplashDiscAndTheLogo()
	{
		_view.onDrawFrame(_gl.gl);
		assertEquals(3, _gl.frame.size());
		// Texture 1 is drawn first and texture 2 last, with the splash disc between them.
		assertEquals("texture 1", _gl.frame.get(0));
		assertTrue(_gl.frame.get(1).startsWith("splash scale"));
		assertEquals("texture 2", _gl.frame.get(2));
	}

	@Test
	public void drawsRipplesInTheirColoursUntilTheyLeaveTheScreen()
	{
		_view.addRipple(true, (short)32767);
		_view.addRipple(false, (short)16384);
		_view.onDrawFrame(_gl.gl);
		// Ripples come after the background, in the order added, and both show alpha 0.98 after
		// one frame although their amplitudes differ.
		assertTrue(_gl.frame.get(1), _gl.frame.get(1).startsWith(colour(R.color.ripple_laugh) + " alpha 0.98"));
		assertTrue(_gl.frame.get(2), _gl.frame.get(2).startsWith(colour(R.color.ripple_normal) + " alpha 0.98"));
		// 255 more frames are enough for both ripples to leave the screen.
		for (int i = 0; i < 255; i++) _view.onDrawFrame(_gl.gl);
		// only the background, the splash disc and the logo are left
		assertEquals(3, _gl.frame.size());
	}

	@Test
	public void pauseDeletesBothTextures()
	{
		assertEquals(2, _gl.textures.size());
		_view.onPause();
		assertTrue(_gl.textures.isEmpty());
	}
}
