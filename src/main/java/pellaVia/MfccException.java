/*
 * Wraps a nonzero code from native create and maps it to a message naming the parameter check that
 * failed; Warai throws it for every code except -11, -12 and -21.
 */
package pellaVia;

public class MfccException extends Exception {

	private int _errorCode;

	public MfccException(int errorCode) {
		this._errorCode = errorCode;
	}
	
	public long getErrorCode(){
		return _errorCode;
	}
	
	@Override
	public String toString() {
		String strErr;
		switch (_errorCode) {
			case -1: /* samplingRateの値が正しくない */
				strErr = "samplingRate <= 0";
				break;
			case -2: /* sectionの値が正しくない */
				strErr = "section  <= 0";
				break;
			case -3: /* intervalの値が正しくない */
				strErr = "interval <= 0";
				break;
			case -4: /* channelNumの値が正しくない */
				strErr = "chNum    <= 0";
				break;
			case -5: /* cepNumの値が正しくない */
				strErr = "cepNum   <= 0";
				break;
			case -6: /* calcDataTypeの値が正しくない */
				// -6 means the flags asked for both energy kinds at once.
				strErr = "(calcDataType & (CALC_ENERGY | CALC_ENERGY_RAW)) == (CALC_ENERGY | CALC_ENERGY_RAW)";
				break;
			case 0: /* メモリ確保失敗 */
				strErr = "メモリが確保できなかった";
				break;
			default:
				strErr = "予期せぬエラー";
				break;
		}
		return strErr;
	}
}
