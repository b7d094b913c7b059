/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.map.reader;

/**
 * Outcome of opening a map file: success, or failure with a message saying why.
 */
public final class FileOpenResult {
	/** The result of every successful open. */
	public static final FileOpenResult SUCCESS = new FileOpenResult(null);

	private final String errorMessage;

	private FileOpenResult(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	static FileOpenResult failure(String errorMessage) {
		return new FileOpenResult(errorMessage);
	}

	public boolean isSuccess() {
		return this.errorMessage == null;
	}

	/** Null on success. */
	public String getErrorMessage() {
		return this.errorMessage;
	}

	@Override
	public String toString() {
		return isSuccess() ? "FileOpenResult[success]" : "FileOpenResult[" + this.errorMessage + "]";
	}
}
