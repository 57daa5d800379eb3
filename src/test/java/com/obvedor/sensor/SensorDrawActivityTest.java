/*
 * Runs SensorDrawActivity under Robolectric with Microphone feeding every AudioRecord and
 * GlRenderer recording the draw calls, and checks launch, refusal of the microphone, ripple
 * colours, pause and resume, and an error from the model. Each test must call launch, since
 * stopRecording pauses the controller that launch sets. Several checks poll with sleeps because
 * the activity reads the microphone and builds _warai while the test thread runs.
 */
package com.obvedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static draw.RippleViewTextureTest.colour;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioRecord;
import android.os.Looper;

import draw.RippleViewTexture;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import pellaVia.WaraiTest;
import standin.GlRenderer;
import standin.Microphone;

@RunWith(RobolectricTestRunner.class)
public class SensorDrawActivityTest {

	private Microphone _mic;
	/** The AudioRecords that the microphone was read through */
	private final List<AudioRecord> _records = new CopyOnWriteArrayList<AudioRecord>();
	private ActivityController<SensorDrawActivity> _controller;

	private SensorDrawActivity launch(short[] sound, boolean allowed)
	{
		_mic = new Microphone(sound);
		// Every AudioRecord the activity creates reads the same Microphone and is remembered, so
		// the pause test can check the first one's state.
		ShadowAudioRecord.setSourceProvider(record -> { _records.add(record); return _mic; });
		// Without the grant the activity has no microphone permission, which lets a test deliver
		// the refusal itself.
		if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		_controller = Robolectric.buildActivity(SensorDrawActivity.class).setup();
		return _controller.get();
	}

	@After
	public void stopRecording()
	{
		// Pausing after each test stops the microphone from being read on into the next one.
		_controller.pause();
	}

	private void waitUntilPlayedMore(long played) throws InterruptedException
	{
		// Polls up to 50 × 50 ms, about 2.5 s, for the microphone to be read past the given count.
		for (int i = 0; i < 50 && _mic.played() <= played; i++) Thread.sleep(50);
		assertTrue(_mic.played() > played);
	}

	/** The dialog on screen once the main looper has run what was posted to it */
	private AlertDialog dialog() throws InterruptedException
	{
		// Runs the main looper each round too, because the dialog is shown from work posted there.
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void launchCopiesTheModelsBuildsWaraiAndRecords() throws Exception
	{
		SensorDrawActivity activity = launch(new short[0], true);
		assertTrue(activity.findViewById(R.id.rippleViewTexture) instanceof RippleViewTexture);
		assertTrue(new File(activity.getFilesDir(), "svm_model.ini").length() > 0);
		assertTrue(new File(activity.getFilesDir(), "ubm_param.ini").length() > 0);
		// _warai is private, so it is read by reflection, and polled because it is set after setup
		// returns.
		Field warai = SensorDrawActivity.class.getDeclaredField("_warai");
		warai.setAccessible(true);
		for (int i = 0; i < 50 && warai.get(activity) == null; i++) Thread.sleep(50);
		assertNotNull(warai.get(activity));
		waitUntilPlayedMore(0);
	}

	@Test
	public void refusedMicrophoneShowsTheDialogWhoseOkCloses() throws Exception
	{
		SensorDrawActivity activity = launch(new short[0], false);
		// -1 is PackageManager.PERMISSION_DENIED.
		activity.onRequestPermissionsResult(11110, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { -1 });
		AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.notallowed), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// Zero samples played means the microphone was never read.
		assertEquals(0, _mic.played());
	}

	/** What the ripple view draws over about two seconds of sound */
	private String drawnRipples(short[] sound) throws InterruptedException
	{
		RippleViewTexture view = (RippleViewTexture)launch(sound, true).findViewById(R.id.rippleViewTexture);
		// printEvery 0 prints no frames.
		GlRenderer gl = new GlRenderer(0);
		view.onSurfaceCreated(gl.gl, null);
		view.onSurfaceChanged(gl.gl, 1080, 1920);
		StringBuilder drawn = new StringBuilder();
		// Sixty frames 33 ms apart cover about two seconds, and every frame's calls are appended,
		// so a colour drawn in any frame is found.
		for (int i = 0; i < 60; i++)
		{
			Thread.sleep(33);
			view.onDrawFrame(gl.gl);
			drawn.append(gl.frame);
		}
		return drawn.toString();
	}

	@Test
	public void laughterGivesRipplesInTheLaughColour() throws Exception
	{
		// 32000 samples at 16000 Hz is two seconds of the laugh pattern.
		assertTrue(drawnRipples(WaraiTest.laugh(32000)).contains(colour(R.color.ripple_laugh)));
	}

	@Test
	public void silenceGivesNoRippleInTheLaughColour() throws Exception
	{
		String drawn = drawnRipples(new short[0]);
		assertTrue(drawn.contains(colour(R.color.ripple_normal)));
		assertFalse(drawn.contains(colour(R.color.ripple_laugh)));
	}

	@Test
	public void pauseStopsRecordingReleasesTheMicrophoneAndResumeStartsItAgain() throws Exception
	{
		launch(new short[0], true);
		waitUntilPlayedMore(0);
		_controller.pause();
		// Pause releases the AudioRecord, so its state is uninitialized.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, _records.get(0).getState());
		long played = _mic.played();
		// 400 ms with the count unchanged shows that reading has stopped and not just slowed.
		Thread.sleep(400);
		assertEquals(played, _mic.played());
		_controller.resume();
		waitUntilPlayedMore(played);
	}

	@Test
	public void anEngineThatRefusesItsModelShowsItsMessage() throws Exception
	{
		// a folder where the model file is copied to: the copy fails and libsvm can't read it
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "svm_model.ini").mkdirs();
		SensorDrawActivity activity = launch(new short[0], true);
		AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		// The same message that SvmException gives for an unreadable model in WaraiTest.
		assertEquals("SvmModelファイルが不正", shadowOf(dialog).getMessage().toString());
	}
}
