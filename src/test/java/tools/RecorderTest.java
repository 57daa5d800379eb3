/*
 * Checks tools.Recorder under Robolectric: 16000 Hz is among its valid rates, it hands chunks of
 * rate × milliseconds / 1000 samples to its listener from start until stop, and a short read
 * delivers only the samples returned. The listener is given by setter in one test and by
 * constructor in the other.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.Microphone;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	@Test
	public void deliversChunksOfTheGivenLengthFromStartUntilStop() throws Exception
	{
		assertTrue(Recorder.getValidSampleRates().contains(16000));
		ShadowAudioRecord.setSource(new Microphone(new short[] { 1, 2, 3 }));
		final List<short[]> chunks = new CopyOnWriteArrayList<short[]>();
		// 16000 Hz × 200 ms gives chunks of 3200 samples.
		Recorder recorder = new Recorder(16000, 200);
		recorder.setOnReadListener(new Recorder.OnReadListener()
		{
			@Override
			public void onRead(short[] buf)
			{
				chunks.add(buf.clone());
			}
		});
		recorder.start();
		// 700 ms of reading at the microphone's pace gives at least two chunks.
		Thread.sleep(700);
		recorder.stop();
		int count = chunks.size();
		assertTrue(count >= 2);
		assertEquals(3200, chunks.get(0).length);
		// Microphone's three samples open the first chunk, and silence follows.
		assertEquals(3, chunks.get(0)[2]);
		// No chunk may arrive after stop.
		Thread.sleep(300);
		assertEquals(count, chunks.size());
	}

	@Test
	public void aShortReadDeliversOnlyTheSamplesRead() throws Exception
	{
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking)
			{
				// Each read returns one sample after 50 ms, so the chunk holds that one sample and
				// not 3200.
				try { Thread.sleep(50); } catch (InterruptedException e) { }
				data[offset] = 7;
				return 1;
			}
		});
		final List<short[]> chunks = new CopyOnWriteArrayList<short[]>();
		Recorder recorder = new Recorder(16000, 200, buf -> chunks.add(buf.clone()));
		recorder.start();
		Thread.sleep(200);
		recorder.stop();
		assertArrayEquals(new short[] { 7 }, chunks.get(0));
	}
}
