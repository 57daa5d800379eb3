package tools;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Recorder implements Runnable {

	/**
	 * 各サンプルレートの録音可不可チェックメソッド
	 * 
	 * @return 録音可能なサンプルレートの一覧
	 */
	public static List<Integer> getValidSampleRates() {
		List<Integer> list = new ArrayList<Integer>();
		// A rate is kept only when the minimum buffer query returns a positive size. Error results
		// are negative.
		int[] testRates = new int[] { 8000, 11025, 16000, 22050, 44100 };
		for (int rate : testRates) {

			// 最小のバッファサイズ
			int bufferSize = AudioRecord.getMinBufferSize(rate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			if (bufferSize > 0) {
				list.add(rate);
			}
		}
		return list;
	}

	/**
	 * 録音結果取得インターフェース
	 */
	public interface OnReadListener {
		public void onRead(short[] bBuffer);
	}

	private OnReadListener _readListener;// 録音結果取得インターフェース
	private AudioRecord _recorder;// android　SDKのAudioRecord
	private Thread _threadRead;// read専用スレッド
	private short[] _bBuffer;// 録音音声データ保持バッファ

	/**
	 * コンストラクタ
	 * 
	 * @param sampleRateInHz
	 *            サンプリングレート　8000-16000-44100などで自由に指定可
	 * @param readBufferMills
	 *            read_thread用バッファサイズ　100-1000ミリ秒など
	 * @param reader
	 *            録音結果取得インターフェース
	 */
	public Recorder(int sampleRateInHz, int readBufferMills,
			OnReadListener reader) {
		int recorderBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (recorderBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			throw new IllegalArgumentException("samplerate is not valid.");
		}
		// readBufferMills分(16bit)を保持できるバッファサイズを確保する
		int readbuffer = sampleRateInHz * readBufferMills / 1000 * 2;
		if (recorderBufferSize < readbuffer) {
			recorderBufferSize = readbuffer;
		}

		_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				sampleRateInHz, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recorderBufferSize);
		_readListener = reader;
		// readBufferMills分のshortバッファ
		_bBuffer = new short[sampleRateInHz * readBufferMills / 1000];
	}

	/**
	 * コンストラクタ readlistener無し
	 * 
	 * @param sampleRateInHz
	 *            サンプリングレート
	 * @param readBufferMills
	 *            read_thread用バッファサイズ
	 */
	public Recorder(int sampleRateInHz, int readBufferMills) {
		this(sampleRateInHz, readBufferMills, null);
	}

	/**
	 * 録音データ取得後のイベント設定処理
	 * 
	 * @param reader
	 *            録音結果取得インターフェース
	 */
	public void setOnReadListener(OnReadListener reader) {
		_readListener = reader;
	}

	/**
	 * 録音データ取得スレッド処理 録音停止=_recorder.stop()されたら処理終了
	 */
	@Override
	public void run() {

		// The loop ends once stop() takes the recorder out of the recording state. A read error or
		// exception also ends the thread.
		while (_recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			int result;
			try {
				result = _recorder.read(_bBuffer, 0, _bBuffer.length);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			switch (result) {
				case AudioRecord.ERROR_INVALID_OPERATION:
				case AudioRecord.ERROR_BAD_VALUE:
					Log.i("INFO", "read result = " + result);
					return;
			}
			// A full read passes the same buffer every time, overwritten by the next one, so a
			// listener must copy any data it keeps; a short read passes a copy of the samples read.
			// The listener runs on the read thread.
			if (_readListener != null) {
				_readListener.onRead(result < _bBuffer.length ? Arrays.copyOf(_bBuffer, Math.max(result, 0)) : _bBuffer);
			}
		}
		Log.i("INFO", "read thread end");
	}

	/**
	 * 録音停止 読み込みスレッドの終了を待つ
	 * 
	 */
	public void stop() {
		if (_recorder != null
				&& _recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			// Stopping first lets run() leave its loop, so the join can return.
			_recorder.stop();
			while (true) {
				// An interrupted join is retried until the read thread has finished.
				try {
					_threadRead.join();// run()の音声データ取得スレッドの終わりを待つ
					break;
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 録音停止後、AudioRecordを解放する 以後startは何もしない
	 */
	public void release() {
		stop();
		if (_recorder != null) {
			_recorder.release();
			_recorder = null;
		}
	}

	/**
	 * 録音開始
	 */
	public void start() {
		// Only a stopped recorder starts. Each start creates a new read thread.
		if (_recorder != null
				&& _recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
			_recorder.startRecording();
			_threadRead = new Thread(this);
			_threadRead.start();
		}
	}

}
