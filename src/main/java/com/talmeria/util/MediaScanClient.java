/*
 * Scans one file path with no MIME type once the media scanner connects, then disconnects when the
 * scan completes; connection must be assigned before the scanner calls back.
 */
package com.talmeria.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {

		private final String path;
		
		private final String mimeType;
		
		MediaScannerConnection connection;

		public MediaScanClient(String path) {
			this.path = path;
			this.mimeType = null;
		}

		@Override
		public final void onMediaScannerConnected() {
			connection.scanFile(path, mimeType);
		}

		@Override
		public final void onScanCompleted(String path, Uri uri) {
			connection.disconnect();
		}
	}
