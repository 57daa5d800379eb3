/*
 * Runs the activity from start to end without asserting anything: a WAV file becomes the
 * microphone, the permission is granted or refused by -Dmic, and GlRenderer prints every 30th
 * frame. The loop draws a frame about every 33 ms, runs the main looper, and answers any dialog by
 * printing its title and message and pressing OK. It ends once the sound plus one second has
 * passed or the activity is finishing, prints "closed" or "paused", and pauses the controller.
 */
package com.obvedor.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import draw.RippleViewTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.GlRenderer;
import standin.Microphone;

/**
 * The start: runs SensorDrawActivity under Robolectric as a person would use it, with the WAV file
 * of -Dwav as the microphone (-Dmic=deny refuses it) and the GL stand-in as the screen:
 * mvn -q test -Dtest=SensorDrawStart -Dwav=FILE [-Dmic=deny]
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDrawStart {

	@Test
	public void run() throws Exception
	{
		Microphone mic = Microphone.fromWav(System.getProperty("wav"));
		ShadowAudioRecord.setSource(mic);
		// Any other value of -Dmic, or none, grants the permission.
		boolean deny = "deny".equals(System.getProperty("mic"));
		if (!deny) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ActivityController<SensorDrawActivity> controller = Robolectric.buildActivity(SensorDrawActivity.class).setup();
		SensorDrawActivity activity = controller.get();
		// the person's answer to the permission request
		if (deny) activity.onRequestPermissionsResult(11110, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { -1 });
		RippleViewTexture view = (RippleViewTexture)activity.findViewById(R.id.rippleViewTexture);
		GlRenderer gl = new GlRenderer(30);
		view.onSurfaceCreated(gl.gl, null);
		view.onSurfaceChanged(gl.gl, 1080, 1920);
		// A 3 s file runs the loop for up to 4 s.
		long end = System.currentTimeMillis() + mic.millis() + 1000;
		while (System.currentTimeMillis() < end && !activity.isFinishing())
		{
			view.onDrawFrame(gl.gl);
			shadowOf(Looper.getMainLooper()).idle();
			// A dialog shown from posted work is visible only after the looper has idled.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
			{
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(33);
		}
		System.out.println(activity.isFinishing() ? "closed" : "paused");
		// Pausing stops the recording before the test ends.
		controller.pause();
	}
}
