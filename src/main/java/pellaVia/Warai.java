/*
 * Wraps a native scorer: the constructor passes the feature parameters, UBM and SVM model paths,
 * supervector width and sample count to native create, which returns an error code and a handle.
 * getSvm sends 16-bit samples through that handle for a score, and release frees it and zeroes the
 * handle so later getSvm calls return 0.0.
 */
package pellaVia;

public class Warai {

	// GMM-UBM Parameters
	private final static int DEFAULT_UBM_ROW = 78;// スーパーベクトル幅

	static {
		System.loadLibrary("Warai");
	}

	private int _sampleNum;// サンプル数
	private float _sec;// 秒数
	private int _mapSection;// スーパーベクトル
	private long _pointer;// C++で作成したカスタムクラスのポインタ

	public int getSampleNum() {
		return _sampleNum;
	}

	public int getMapSection() {
		return _mapSection;
	}

	public float getSecond() {
		return _sec;
	}

	/**
	 * コンストラクタ parameterが指定されている場合
	 * 
	 * @throws MapException
	 * @throws MfccException
	 * @throws SvmException
	 */
	public Warai(MfccParam mp, String ubmFilePath, String svmModelFilePath,
			float sec, int mapSection) throws MfccException, MapException,
			SvmException {
		// Samples per scored block: at the default 16000 Hz and sec 1.5 this gives 24000; any
		// fraction is truncated.
		_sampleNum = (int) (mp.samplingrate * sec);// サンプル数
		_sec = sec;// 秒数
		_mapSection = mapSection;// スーパーベクトル

		// jniのコンストラクタ呼び出し
		long[] results = create(mp, ubmFilePath, _mapSection, svmModelFilePath,
				_sampleNum);
		// results[0] is the error code and results[1] the handle, which is kept only when the code
		// is 0.
		int error = (int) results[0];
		if (error != 0) {
			switch (error) {
				case -12:/* メモリ確保失敗 */
				case -11:/* ubmファイル不正 */
					throw new MapException(error);
				case -21: /* svmModelファイル不正 */
					throw new SvmException(error);
				default:
					throw new MfccException(error);
			}
		}
		_pointer = results[1];
	}

	/**
	 * コンストラクタ オーバーロード parameterが指定されていない場合
	 * 
	 * @throws SvmException
	 * @throws MapException
	 * @throws MfccException
	 */
	public Warai(String ubmFilePath, String svmModelFilePath, float sec)
			throws MfccException, MapException, SvmException {
		this(new MfccParam(), ubmFilePath, svmModelFilePath, sec,
				DEFAULT_UBM_ROW);// MfccParamだけ自動生成する
	}

	/**
	 * ポイント消去処理
	 */
	public void release() {
		// Zeroing after the native release stops a second call, such as from finalize, from
		// freeing the handle twice.
		if (_pointer != 0) {
			release(_pointer);
			_pointer = 0;
		}
	}

	/**
	 * ネイティブ側のインスタンスを解放する
	 */
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	/**
	 * svm値を返す
	 * 
	 * @param src
	 *            録音サンプルデータ
	 */
	public double getSvm(short[] src) {
		return (_pointer != 0 ? getSvm(_pointer, src) : 0.0);
	}

	/**
	 * ポイントのクラスインスタンス生成処理
	 */
	private static native long[] create(MfccParam mp, String ubmFilePath,
			int mapSection, String svmModelFilePath, int sampleNum);

	/**
	 * ポイントのクラスインスタンス消去処理
	 */
	private static native void release(long pointer);

	/**
	 * JNI SVM値取得
	 * 
	 */
	private static native double getSvm(long pointer, short[] src);
}
