/*
 * Static file helpers that write a stream or UTF-8 text to a file, copy files, and derive a file
 * name or media type from a path. writeReportToTempFile turns a report key into a temp-file prefix
 * and then hands off to the stream write, which leaves the byte copying to StreamUtils.
 */
package com.zalvavel.httpclient.utils;

import com.zalvavel.httpclient.HttpMediaType;
import com.zalvavel.httpclient.MediaType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class FileUtils {

	public static File writeReportToTempFile(InputStream report, String reportKey, MediaType mediaType) throws IOException {
		// Colons and slashes become underscores and ".xml" is dropped, so "db:reports/a.xml" gives
		// the prefix "db_reports_a". File.createTempFile throws IllegalArgumentException if the
		// prefix ends up shorter than three characters.
		String prefix = reportKey.replace(":", "_");
		prefix = prefix.replace("/", "_");
		prefix = prefix.replace(".xml", "");
		// The media type's URL-parameter form becomes the extension after the dot.
		File tempFile = File.createTempFile(prefix, "." + mediaType.asUrlParameter());
		write(report, tempFile);
		
		return tempFile;
	}
	
	public static void write(InputStream input, File targetFile) throws IOException {
		BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile));
		StreamUtils.write(input, output);
	}
	
	public static void write(String content, File file) throws IOException {
		OutputStream outputStream = new FileOutputStream(file);
        // Fixing UTF-8 keeps the file bytes independent of the platform's default charset.
        Writer writer = new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));
        try {
        	writer.write(content);
        } finally {
        	writer.close();
        }
	}

	public static void copyFile(File in, File out) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(in, out);
	}

	public static String getFileName(String path) {
		// Taking the later of the two separators handles both Unix and Windows paths, so
		// "C:\dir/a.txt" gives "a.txt". With no separator the index is -1 and the whole path is
		// returned.
		int index = Math.max(path.lastIndexOf("/"), path.lastIndexOf("\\"));
		String fileName = path.substring(index + 1, path.length());
		return fileName;
	}
	
	public static HttpMediaType getFileContentType(String fileName) {
		HttpMediaType mediaType = null;
		
		// The text after the last dot is uppercased and matched to an enum constant name. A name
		// with no dot, or an extension that matches no constant, leaves the result null.
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex != -1) {
			String extension = fileName.substring(dotIndex + 1);
			try {
				mediaType = HttpMediaType.valueOf(extension.toUpperCase());
			} catch (IllegalArgumentException e) {
				// noop 
			}
		}
		
		return mediaType;
	}
}
