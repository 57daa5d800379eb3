/*
 * Checks that SampleBuffer holds rate × milliseconds / 1000 samples, answers false from add until
 * it is full, and then keeps only the newest samples in arrival order.
 */
package com.obvedor.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SampleBufferTest {

	@Test
	public void fillsThenKeepsTheNewestSamplesInOrder()
	{
		// 1000 Hz for 5 ms: 5 samples
		SampleBuffer buffer = new SampleBuffer(1000, 5);
		assertFalse(buffer.add(new short[] { 1, 2 }));
		assertFalse(buffer.add(new short[] { 3, 4 }));
		// Six samples into five places: add turns true, the oldest sample (1) drops out and 2 to 6
		// remain.
		assertTrue(buffer.add(new short[] { 5, 6 }));
		assertArrayEquals(new short[] { 2, 3, 4, 5, 6 }, buffer.buffer());
		assertTrue(buffer.add(new short[] { 7, 8 }));
		assertArrayEquals(new short[] { 4, 5, 6, 7, 8 }, buffer.buffer());
	}
}
