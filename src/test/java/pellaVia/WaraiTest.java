/*
 * Checks the Warai laughter scorer against the model files in src/main/assets: a synthetic laugh
 * scores above zero, a quiet hum below, and a released scorer returns 0. It also checks that
 * conflicting MFCC flags, a UBM of the wrong size and an unreadable SVM model each raise their own
 * exception type with its code and message. laugh is also the sound that SensorDrawActivityTest
 * plays.
 */
package pellaVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric, as the activity's tests: the JVM loads libWarai into one class loader only.
@RunWith(RobolectricTestRunner.class)
public class WaraiTest {

	static final String UBM = "src/main/assets/ubm_param.ini";
	static final String SVM = "src/main/assets/svm_model.ini";

	/** A loud voiced "ha ha ha": 150 ms bursts of a 150 Hz tone every 250 ms */
	public static short[] laugh(int length)
	{
		short[] s = new short[length];
		// At 16000 Hz, 4000 samples are 250 ms and the first 2400 of them (150 ms) carry a 150 Hz
		// sine of amplitude 12000, the rest silence; 12720 samples give three bursts and part of a
		// fourth.
		for (int i = 0; i < length; i++) s[i] = (short)((i % 4000 < 2400) ? 12000 * Math.sin(2 * Math.PI * 150 * i / 16000) : 0);
		return s;
	}

	@Test
	public void scoresLaughterAboveZeroAndAQuietHumBelowUntilReleased() throws Exception
	{
		Warai warai = new Warai(UBM, SVM, 0.795f);
		short[] hum = new short[12720];
		// A 100 Hz sine of amplitude 300, far quieter than the laugh.
		for (int i = 0; i < hum.length; i++) hum[i] = (short)(300 * Math.sin(2 * Math.PI * 100 * i / 16000));
		assertTrue(warai.getSvm(laugh(12720)) > 0);
		assertTrue(warai.getSvm(hum) < 0);
		warai.release();
		// After release, getSvm returns exactly 0.
		assertEquals(0.0, warai.getSvm(laugh(12720)), 0.0);
	}

	@Test
	public void refusesBadParametersAndModelFiles() throws Exception
	{
		MfccParam mp = new MfccParam();
		// Both energy flags at once are refused, with code -6.
		mp.calcDataType = MfccParam.CALC_ENERGY | MfccParam.CALC_ENERGY_RAW;
		try
		{
			new Warai(mp, UBM, SVM, 0.795f, 78);
			fail();
		}
		catch (MfccException e)
		{
			assertEquals(-6, e.getErrorCode());
			assertEquals("(calcDataType & (CALC_ENERGY | CALC_ENERGY_RAW)) == (CALC_ENERGY | CALC_ENERGY_RAW)", e.toString());
		}
		// a UBM of 13 values a frame does not fit the 39 that MfccParam's defaults give
		File broken = File.createTempFile("broken", ".ini");
		Files.writeString(broken.toPath(), "1 13\n1 0 0 0 0 0 0 0 0 0 0 0 0 0 1 1 1 1 1 1 1 1 1 1 1 1 1\n");
		try
		{
			new Warai(broken.getPath(), SVM, 0.795f);
			fail();
		}
		catch (MapException e)
		{
			assertEquals(-11, e.getErrorCode());
			assertEquals("ubmファイルが不正", e.toString());
		}
		try
		{
			// The same broken file, now given as the SVM model.
			new Warai(UBM, broken.getPath(), 0.795f);
			fail();
		}
		catch (SvmException e)
		{
			assertEquals(-21, e.getErrorCode());
			assertEquals("SvmModelファイルが不正", e.toString());
		}
	}
}
