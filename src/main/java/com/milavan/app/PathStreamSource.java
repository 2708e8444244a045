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
		// Only mode 0 uses decodeDataStream; any other value, not just 1, goes to openUrlStream.
		switch (mode) {
			case 0: return DeviceFilesPlugin.decodeDataStream(path);
			default: return DeviceFilesPlugin.openUrlStream(path);
		}
	}
}
