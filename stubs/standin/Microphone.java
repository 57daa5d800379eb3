package standin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the device's microphone: plays 16000 Hz mono samples into AudioRecord through
 * ShadowAudioRecord.setSource, filling each read whole at the pace of a real microphone, then
 * silence.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource {

	public static final int RATE = 16000;
	private final short[] _samples;
	private long _played;
	private long _startTime;

	public Microphone(short[] samples)
	{
		_samples = samples;
	}

	/** A 16-bit PCM WAV file, converted to 16000 Hz mono if it is not. */
	public static Microphone fromWav(String path) throws Exception
	{
		AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
		if (!in.getFormat().matches(format)) in = AudioSystem.getAudioInputStream(format, in);
		byte[] bytes = in.readAllBytes();
		short[] samples = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		return new Microphone(samples);
	}

	public long millis()
	{
		return _samples.length * 1000L / RATE;
	}

	/** Samples read so far, silence included. */
	public synchronized long played()
	{
		return _played;
	}

	@Override
	public int readInShortArray(short[] data, int offset, int size, boolean isBlocking)
	{
		long due;
		synchronized (this)
		{
			if (_played == 0) _startTime = System.currentTimeMillis();
			for (int i = 0; i < size; i++, _played++)
			{
				data[offset + i] = (_played < _samples.length) ? _samples[(int)_played] : 0;
			}
			due = _startTime + _played * 1000 / RATE;
		}
		try
		{
			Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return size;
	}
}
