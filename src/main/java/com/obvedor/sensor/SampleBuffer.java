/*
 * Keeps a fixed-length sliding window of 16-bit samples: add appends chunks until the window
 * fills, then shifts older samples out so the window always ends with the newest chunk.
 */
package com.obvedor.sensor;

import java.util.Arrays;

public class SampleBuffer
{
	// バッファ本体
	private short[] _buffer;
	// バッファに格納されたデータの個数
	private int _count;
	// サンプリングレート
	private int _samplingrate;
	public int getSamplingrate() { return _samplingrate; }
	// 固定とする時間
	private long _mills;
	public long getMills() { return _mills; }

	public SampleBuffer(int samplingrate, long mills)
	{
		_mills = mills;
		_samplingrate = samplingrate;
		// Length is samplingrate × mills / 1000; for example 16000 Hz and 800 ms give 12800
		// samples.
		_buffer = new short[(int)(samplingrate * mills / 1000)];
	}
	
	/**
	 * バッファにデータを追加する
	 * @param buf データ
	 * @return バッファが満杯になったらtrue
	 */
	public boolean add(short[] buf)
	{
		if ((_count + buf.length) > _buffer.length)
		{
			// バッファが満杯になる場合
			// 送り込まれてきたのはバッファの後ろp
			int p = buf.length - (_buffer.length - _count);
			// バッファの古い部分に新しい部分を上書き
			int l = _buffer.length - p;
			// Example: length 10, count 8 and a chunk of 4 give p = 2, so the last 8 slots move
			// left by 2 and the chunk fills slots 6 to 9; count then stays at the length, so every
			// later add returns true.
			System.arraycopy(_buffer, p, _buffer, 0, l);
			// バッファの新しい部分に新しくきたデータを上書き
			System.arraycopy(buf, 0, _buffer, _buffer.length - buf.length, buf.length);
			_count = _buffer.length;
		}
		else
		{
			// バッファが満杯にならない場合
			System.arraycopy(buf, 0, _buffer, _count, buf.length);
			_count += buf.length;
		}
		return (_count == _buffer.length);
	}
	
	/**
	 * バッファをリセットし、データの個数も0とする
	 */
	public void reset()
	{
		// クリア
		_count = 0;
		Arrays.fill(_buffer, (short)0);
	}
	
	/**
	 * バッファ本体を返す
	 * @return バッファ本体
	 */
	public short[] buffer()
	{
		return _buffer;
	}
}
