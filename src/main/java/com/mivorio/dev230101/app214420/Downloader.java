/*
 * Opens an HTTP connection, refuses non-2xx responses and refused content types, then copies the
 * body into a file in chunks sized by the listener. The listener gets the total length first, then
 * the running byte count after each chunk, and stops the copy by returning true. The connection is
 * always disconnected, and the file is deleted unless every byte arrived.
 */
package com.mivorio.dev230101.app214420;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with an HTTP GET, reporting progress to a listener.
 */
final class Downloader {

	interface ProgressListener {
		int getBufferSize();

		/** Returns true once the download is cancelled, which stops it. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private Downloader() {
	}

	/**
	 * A response whose content type is one of unacceptableTypes is refused with an IOException.
	 * A cancelled or failed download leaves no partial file behind.
	 */
	static void download(String fromUri, File toFile, String acceptTypes, Collection<String> unacceptableTypes,
			ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptTypes != null) {
				connection.setRequestProperty("Accept", acceptTypes);
			}
			// getResponseCode sends the request, so the Accept header has to be set before it.
			int code = connection.getResponseCode();
			// Only 2xx passes; a 304 or a 404, for example, throws with the status text and the
			// address.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableTypes != null) {
				// Parameters after ";" are dropped, so "audio/mpeg; charset=x" is compared as
				// "audio/mpeg", ignoring case.
				String mimeType = contentType.split(";")[0].trim();
				for (String type : unacceptableTypes) {
					if (mimeType.equalsIgnoreCase(type)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			// The listener gets -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLengthLong());

			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[listener.getBufferSize()];
				long progressBytes = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (listener.onProgress(progressBytes)) {
						// Returning leaves complete false, so the finally below deletes the
						// partial file.
						return;
					}
				}
				complete = true;
			} finally {
				if (!complete) {
					//noinspection ResultOfMethodCallIgnored
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
