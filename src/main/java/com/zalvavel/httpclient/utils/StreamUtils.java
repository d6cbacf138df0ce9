package com.zalvavel.httpclient.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class StreamUtils {

	/**
	 * Copies every byte of the input to the output, then closes both streams, also when the copy
	 * fails.
	 */
	public static void write(InputStream input, OutputStream output) throws IOException {
		try (InputStream in = input; OutputStream out = output) {
			IOUtils.copy(in, out);
		}
	}
}
