/*
 * Runs on a background thread and copies each shared stream into a new temporary zip file in the
 * given directory. Entries are named by position and last path segment. Each name is sorted into
 * the audio or image list by the resolver's MIME type, and the percentage done is published after
 * each entry. Any IOException ends the work and is reported through errorCode instead of being
 * thrown, with archiveFile still set if the temp file was created.
 */
package com.samsung.allshare.presenter.packaging;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;

import com.samsung.groupcast.utility.FileTools;
import com.samsung.groupcast.utility.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the shared pictures and audio into one zip archive in the request's directory, publishing
 * the percentage done after each item.
 */
public class PackagingTask extends AsyncTask<PackagingTask.PackagingRequest, Integer, PackagingTask.PackagingResult> {

	public enum ErrorCode {
		IO_ERROR
	}

	public static class PackagingRequest {
		private final File directory;
		private final ArrayList<Uri> uris;
		private final ContentResolver contentResolver;

		public PackagingRequest(File directory, ArrayList<Uri> uris, ContentResolver contentResolver) {
			this.directory = directory;
			this.uris = uris;
			this.contentResolver = contentResolver;
		}
	}

	/** errorCode stays null on success; images and audio hold the archive entry names. */
	public static class PackagingResult {
		public ErrorCode errorCode;
		public File archiveFile;
		public final ArrayList<String> images = new ArrayList<String>();
		public final ArrayList<String> audio = new ArrayList<String>();
	}

	@Override
	protected PackagingResult doInBackground(PackagingRequest... requests) {
		// Only the first request is used; any others passed to execute are ignored.
		final PackagingRequest request = requests[0];
		final PackagingResult result = new PackagingResult();
		try {
			result.archiveFile = File.createTempFile("presentation", ".zip", request.directory);
			final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(result.archiveFile));
			try {
				final int count = request.uris.size();
				final byte[] buffer = new byte[FileTools.SIZE_8K];
				for (int i = 0; i < count; i++) {
					final Uri uri = request.uris.get(i);
					// The index prefix keeps names unique: two streams both ending in photo.jpg
					// become 0_photo.jpg and 1_photo.jpg.
					final String name = i + "_" + uri.getLastPathSegment();
					final InputStream in = request.contentResolver.openInputStream(uri);
					try {
						zip.putNextEntry(new ZipEntry(name));
						int read;
						while ((read = in.read(buffer)) != -1) {
							zip.write(buffer, 0, read);
						}
						zip.closeEntry();
					} finally {
						IOUtils.close(in);
					}
					// Anything not typed audio/, including a null type, is listed as an image.
					final String type = request.contentResolver.getType(uri);
					(type != null && type.startsWith("audio/") ? result.audio : result.images).add(name);
					// Integer percent of items done: with 3 items it reports 33, 66, then 100.
					publishProgress(100 * (i + 1) / count);
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			result.errorCode = ErrorCode.IO_ERROR;
		}
		return result;
	}
}
