/*
 * Listens to microphone chunks from Recorder, keeps the last WARAI_SEC of 16 kHz audio in a
 * SampleBuffer, and once that window is full and the Warai classifier has loaded, scores every new
 * window and adds a ripple to the RippleViewTexture. onCreate copies the two model files from
 * assets into app storage, then builds Warai on a background thread that publishes it through the
 * volatile _warai field. Recording runs only while resumed and, on Android M and later, only after
 * RECORD_AUDIO has been granted.
 */
package com.obvedor.sensor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import draw.RippleViewTexture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import pellaVia.MapException;
import pellaVia.MfccException;
import pellaVia.SvmException;
import pellaVia.Warai;

import tools.Recorder;

public class SensorDrawActivity extends Activity implements Recorder.OnReadListener
{
	private final Object _lock = new Object();
	/**
	 * Stays null until initWarai succeeds; volatile so the thread calling onRead sees the instance
	 * published by the loader thread.
	 */
	private volatile Warai _warai;
	private static final String UBM_PARAM_FILENAME = "ubm_param.ini";
	private static final String SVM_MODEL_FILENAME = "svm_model.ini";
	// 笑い判定に使う音声の長さ(秒)
	private static final float WARAI_SEC = 0.795f;
	/** 録音を行うクラス */
	private Recorder _recorder;
	/** RippleView */
	private RippleViewTexture _rvTexture;
	private SampleBuffer _sampleBuffer;
	private final static int REQUESTPERMISSIONS = 11110;
	
	/**
	 * 開始
	 */
	private void start()
	{
		// Both onCreate and onResume can call start, so the previous recorder is released first to
		// leave at most one running.
		stop();
		_sampleBuffer = new SampleBuffer(16000, (long)(1000.0f * WARAI_SEC));
		_recorder = new Recorder(16000, 200, this);
		_recorder.start();
	}
	
	/**
	 * 停止
	 */
	private void stop()
	{
		if (_recorder != null)
		{
			_recorder.setOnReadListener(null);
			_recorder.stop();
			_recorder.release();
			_recorder = null;
		}
	}
	
	/**
	 * アセットフォルダからアプリ内にファイルをコピーする
	 * @param filename ファイル名
	 */
	private void copyAssetsFileToApp(String filename)
	{
		try
		{
			// アプリ内のファイルに対応するfileオブジェクトを作成
			File f = new File(getFilesDir(), filename);
			// アセットフォルダのファイルを読み込む
			InputStream is = getAssets().open(filename);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			// アプリ内のファイルに上述のファイルを書き込む
			FileOutputStream os = new FileOutputStream(f);
			os.write(buffer);
			os.close();
		}
		catch (Exception e)
		{
			// Failures are only printed, so initWarai still runs against whatever file is in app
			// storage.
			e.printStackTrace();
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_draw_activity);
		_rvTexture = findViewById(R.id.rippleViewTexture);
		// 学習用ファイルをアプリ内にコピーする
		copyAssetsFileToApp(SVM_MODEL_FILENAME);
		copyAssetsFileToApp(UBM_PARAM_FILENAME);
		// Warai初期化は別スレッドで行う
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				initWarai();
			}
		}).start();
		// マーシュマロ以降はユーザに利用許可を求める仕様がある
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				// 許可されていない場合
				requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUESTPERMISSIONS);
			}
			else
			{
				// 許可されている場合
				// 開始
				start();
			}
		}
		else
		{
			// 開始
			start();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults array is treated as a refusal; the request code is not checked.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
			// 許可された場合
			// 開始
			start();
		}
		else
		{
			// 許可されなかった場合
			// ダイアログを表示し、閉じられたら終了する
			new AlertDialog.Builder(SensorDrawActivity.this).setTitle(R.string.information).setMessage(R.string.notallowed).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{// キャンセルされたときもOKのときと同様の動作
					finish();
				}
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
				
			}).create().show();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onResume()
	{
		super.onResume();
		_rvTexture.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Without permission nothing starts here; onRequestPermissionsResult starts recording
			// once the user grants it.
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start();
		}
		else
		{
			start();
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (_rvTexture != null) _rvTexture.onPause();
		// 停止
		stop();
	}
	
	@Override
	public void onRead(short[] buf)
	{
		// バッファ満杯かどうか
		boolean isFill = _sampleBuffer.add(buf);
		// 学習用ファイルが読み込まれておりバッファが満杯の場合は判定を行う
		if ((_warai != null) && (isFill))
		{
			// 識別
			double svm = _warai.getSvm(_sampleBuffer.buffer());
			// 最大音量を取得する。画面上の振動の大きさの算出用
			int vmax = 0;
			for (short b : buf)
			{
				int v = Math.abs(b);
				if (v > vmax) vmax = v;
			}
			// Math.abs(-32768) is 32768, one above Short.MAX_VALUE, so it is clamped before the
			// cast to short.
			if (vmax > Short.MAX_VALUE) vmax = Short.MAX_VALUE;
			// 振動を加える
			_rvTexture.addRipple((svm > 0), (short)vmax);
		}
	}
	
	/**
	 * 学習用ファイルからWaraiを初期化する
	 */
	private void initWarai()
	{
		try
		{
			// アプリ内に保存したファイル(アセットに保存しているデータをコピーしたもの)を指定してWaraiクラスを初期化
			Warai warai = new Warai(getFilesDir() + "/" + UBM_PARAM_FILENAME, getFilesDir() + "/" + SVM_MODEL_FILENAME, WARAI_SEC);
			synchronized (_lock)
			{
				_warai = warai;
			}
		}
		catch (final MfccException | MapException | SvmException error)
		{
			// Dialogs must be built on the UI thread, and this method runs on the loader thread;
			// _warai stays null, so onRead never classifies.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					new AlertDialog.Builder(SensorDrawActivity.this).setTitle(R.string.error).setMessage(error.toString()).setCancelable(true).setPositiveButton(android.R.string.ok, null).create().show();
				}
			});
		}
	}
}
