/*
 * Defines the document content type. Its creator claims the document extension set and builds
 * items either from a local path, titled with the file name, or from JSON carrying ID and TITLE.
 */
package com.samsung.groupcast.session.model;

import com.samsung.groupcast.utility.FileTools;

import java.util.Collection;

import org.json.JSONObject;

public class DocumentItem extends ContentItem {
	public static final ContentItemCreator CONTENT_ITEM_CREATOR = new ContentItemCreator(ContentType.DOCUMENT) {
		@Override
		public Collection<String> getSupportedFileExtensions() {
			return ContentType.SUPPORTED_DOCUMENT_FILE_EXTENSIONS;
		}

		@Override
		public ContentItem createContentItemForLocalPath(String filePath) {
			return new DocumentItem(filePath);
		}

		@Override
		public ContentItem createContentItemFromJson(JSONObject json) {
			return new DocumentItem(json);
		}
	};

	public DocumentItem(String filePath) {
		// Gets a fresh random id, so each call yields a distinct item even for the same path.
		super(ContentType.DOCUMENT, FileTools.getFilename(filePath));
	}

	public DocumentItem(JSONObject json) {
		super(ContentType.DOCUMENT, json);
	}
}
