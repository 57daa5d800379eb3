package draw;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceViewと現在のサーフェスのGL10を保持する
 *
 */
public class GLGraphics {

	private GLSurfaceView _view;
	private GL10 _gl;

	/**
	 * GLGraphics
	 * @param view 描画先のGLSurfaceView
	 */
	public GLGraphics(GLSurfaceView view)
	{
		_view = view;
	}

	public GL10 getGL() { return _gl; }

	/**
	 * サーフェスが作成されたときのGL10を設定する
	 * @param gl GL10
	 */
	public void setGL(GL10 gl)
	{
		_gl = gl;
	}
}
