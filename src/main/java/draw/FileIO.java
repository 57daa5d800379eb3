/*
 * Declares name-based stream access to bundled assets and to readable and writable files, each
 * able to throw IOException.
 */
package draw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileIO {
	public InputStream readAsset(String filename) throws IOException;
	public InputStream readFile(String filename) throws IOException;

	public OutputStream writeFile(String filename) throws IOException;
}
