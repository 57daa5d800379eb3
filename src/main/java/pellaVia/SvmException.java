/*
 * Holds a native error code; Warai throws it only for -21, and other codes print the generic
 * message.
 */
package pellaVia;

public class SvmException extends Exception {

	private int _errorCode;

	public SvmException(int result) {
		_errorCode = result;
	}

	public long getErrorCode() {
		return _errorCode;
	}

	@Override
	public String toString() {
		String strErr;
		switch (_errorCode) {
			case -21:/* svmModelファイル不正 */
				strErr = "SvmModelファイルが不正";
				break;
			default:
				strErr = "予期しないエラー";
				break;
		}
		return strErr;
	}

}
