/*
 * Stand-in for android.net.http.AndroidHttpClient, which the platform jar no longer holds: only
 * getUngzippedContent, the member that PassageCache calls. Built with the app.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/**
	 * The entity's content, unzipped when its Content-Encoding is gzip.
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (in != null && encoding != null && "gzip".equalsIgnoreCase(encoding.getValue().trim())) {
			return new GZIPInputStream(in);
		}
		return in;
	}
}
