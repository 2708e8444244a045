package com.milavan.app;

import java.io.IOException;
import java.io.InputStream;

// Supplies an input stream on demand.
public interface StreamOpener {
	InputStream open() throws IOException;
}
