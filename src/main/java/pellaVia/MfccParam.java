package pellaVia;

public class MfccParam {

	// Parameters
	public static final int CALC_MFCC = 0x0000;// デフォルト
	/**
	 * Flags are single bits combined with OR. Setting CALC_ENERGY and CALC_ENERGY_RAW together is
	 * rejected with MfccException code -6.
	 */
	public static final int CALC_ENERGY = 0x0001;// 静的エネルギー
	public static final int CALC_ENERGY_RAW = 0x0002;// MFCC非付与生エネルギー
	public static final int CALC_DELTA = 0x0004;// デルタ
	public static final int CALC_ACCEL = 0x0008;// 加速度
	public static final int CALC_DELTA_ACCEL = CALC_DELTA | CALC_ACCEL;

	public int samplingrate;// サンプリングレート[Hz]

	public float section;// フレーム幅[s]

	public float interval;// フレーム周期[s]

	public int channelNum;// Mel filter bank のチャンネル数

	public int cepNum;// ケプストラムの次数
	public int deltaWin;// デルタならびに加速度の窓
	public int calcDataType;// 計算データ種別 0x01:静的エネルギ，0x02:非MFCC化静的エネルギ，0x04:デルタ，0x08:加速度

	/**
	 * コンストラクター　パラメータ初期値設定
	 */
	public MfccParam() {
		samplingrate = 16000;// サンプリングレート[Hz]
		
		// At 16000 Hz, a 0.025 s frame is 400 samples and a 0.010 s period is 160 samples.
		section = 0.025f;// フレーム幅[s]
		
		interval = 0.010f;// フレーム周期[s]
		
		channelNum = 24;// Mel filter bank のチャンネル数
		
		cepNum = 12;// ケプストラムの次数
		deltaWin = 2;// デルタならびに加速度の窓
		// The default is 0x0D: delta, acceleration and static energy.
		calcDataType = (CALC_DELTA_ACCEL | CALC_ENERGY);// 計算データ種別 0x01:静的エネルギ，0x02:非MFCC化静的エネルギ，0x04:デルタ，0x08:加速度

	}
}
