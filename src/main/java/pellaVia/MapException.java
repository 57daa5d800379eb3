/*
 * Wraps an error code from the native map step and turns it into a fixed message; Warai throws it
 * when native create returns -11 or -12.
 */
package pellaVia;

public class MapException extends Exception {

	private int _errorCode;

	public MapException(int result) {
		_errorCode = result;
	}

	public long getErrorCode() {
		return _errorCode;
	}

	@Override
	public String toString() {
		String strErr;
		switch (_errorCode) {
		case -2:/* MapRowが0以下 */
			strErr = "MapRowが0以下";
			break;
		case -11:/* ubmファイル不正 */
			strErr = "ubmファイルが不正";
			break;
		case -12:/* メモリ確保失敗 */
			strErr = "メモリが確保できなかった";
			break;
		default:
			strErr = "予期しないエラー";
			break;
		}
		return strErr;
	}
}
