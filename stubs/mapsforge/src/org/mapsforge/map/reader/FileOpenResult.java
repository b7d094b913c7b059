/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.map.reader;

/**
 * Outcome of opening a map file: success, or failure with a message saying why.
 */
public final class FileOpenResult {
	static final FileOpenResult SUCCESS = new FileOpenResult(null);

	private final String errorMessage;

	/**
	 * A null message means success here, unlike mapsforge, which throws.
	 */
	FileOpenResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return this.errorMessage == null;
	}

	/** Null on success. */
	public String getErrorMessage() {
		return this.errorMessage;
	}
}
