package com.milavan.app;

import java.io.IOException;
import java.io.InputStream;

// Opens a stream for a path through one of DeviceFilesPlugin's two openers,
// chosen by mode.
public final class PathStreamSource implements StreamOpener {
	public final String path;
	public final int mode;

	public PathStreamSource(String path, int mode) {
		this.path = path;
		this.mode = mode;
	}

	@Override
	public InputStream open() throws IOException {
		// Only mode 0 uses decodeBase64Stream; any other value, not just 1, goes to fetchPlain.
		switch (mode) {
			case 0: return DeviceFilesPlugin.decodeBase64Stream(path);
			default: return DeviceFilesPlugin.fetchPlain(path);
		}
	}
}
