package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GL renderer: a GL10 that draws nothing, hands out texture ids and keeps
 * what the current frame (from glClear on) was asked to draw: "texture N" for each sprite batch,
 * "splash scale S" for the splash disc, "ripple #RRGGBB alpha A scale S width W" for each ripple. Every
 * printEvery-th frame is printed (0: none).
 */
public class GlRenderer implements InvocationHandler {

	public final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
	/** What the current frame drew */
	public final List<String> frame = new ArrayList<String>();
	/** Texture ids handed out and not deleted */
	public final Set<Integer> textures = new TreeSet<Integer>();
	private final int _printEvery;
	private int _frames;
	private int _nextId = 1;
	private int _texture;
	private float[] _color = new float[4];
	private float _scale;
	private float _width;

	public GlRenderer(int printEvery)
	{
		_printEvery = printEvery;
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] a)
	{
		switch (method.getName())
		{
		case "glGenTextures":
			for (int i = 0; i < (Integer)a[0]; i++)
			{
				((int[])a[1])[(Integer)a[2] + i] = _nextId;
				textures.add(_nextId++);
			}
			break;
		case "glDeleteTextures":
			for (int i = 0; i < (Integer)a[0]; i++) textures.remove(((int[])a[1])[(Integer)a[2] + i]);
			break;
		case "glBindTexture":
			_texture = (Integer)a[1];
			break;
		case "glColor4f":
			for (int i = 0; i < 4; i++) _color[i] = (Float)a[i];
			break;
		case "glScalef":
			_scale = (Float)a[0];
			break;
		case "glLineWidth":
			_width = (Float)a[0];
			break;
		case "glClear":
			if (_printEvery > 0 && _frames > 0 && _frames % _printEvery == 0) System.out.println("frame " + _frames + ": " + frame);
			_frames++;
			frame.clear();
			break;
		case "glDrawElements":
			frame.add("texture " + _texture);
			break;
		case "glDrawArrays":
			if ((Integer)a[0] == GL10.GL_TRIANGLE_FAN) frame.add(String.format("splash scale %.2f", _scale));
			else frame.add(String.format("ripple #%02X%02X%02X alpha %.2f scale %.3f width %.1f", Math.round(_color[0] * 255), Math.round(_color[1] * 255), Math.round(_color[2] * 255), _color[3], _scale, _width));
			break;
		}
		return null;
	}
}
