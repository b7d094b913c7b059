/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.map.reader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.mapsforge.core.model.BoundingBox;

/**
 * Reads the header of a mapsforge binary map file (version 3). Only the header is read and
 * checked; the stand-in renders no tile data, so the sub-files are not opened.
 */
public class MapDatabase {
	private static final String MAGIC = "mapsforge binary OSM";
	private static final int SUPPORTED_FILE_VERSION = 3;
	private static final String SUPPORTED_PROJECTION = "Mercator";
	/** Smallest possible remaining header: the fixed fields, empty strings and one zoom interval. */
	private static final int HEADER_SIZE_MIN = 64;
	private static final int HEADER_SIZE_MAX = 1000000;
	private static final int FLAG_START_POSITION = 0x40;
	private static final int FLAG_START_ZOOM_LEVEL = 0x20;
	private static final int FLAG_LANGUAGE_PREFERENCE = 0x10;
	private static final int FLAG_COMMENT = 0x08;
	private static final int FLAG_CREATED_BY = 0x04;
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private MapFileInfo mapFileInfo;

	/**
	 * Reads and checks the header of the given file. An already open file is closed first, also
	 * when the new one fails to open.
	 */
	public FileOpenResult openFile(File mapFile) {
		closeFile();
		if (mapFile == null) {
			return FileOpenResult.failure("map file must not be null");
		}
		if (!mapFile.isFile()) {
			return FileOpenResult.failure("not a file: " + mapFile);
		}
		if (!mapFile.canRead()) {
			return FileOpenResult.failure("cannot read file: " + mapFile);
		}
		InputStream in = null;
		try {
			in = new FileInputStream(mapFile);
			DataInputStream data = new DataInputStream(in);
			byte[] magic = new byte[MAGIC.length()];
			data.readFully(magic);
			if (!MAGIC.equals(new String(magic, UTF_8))) {
				return FileOpenResult.failure("invalid magic byte: " + new String(magic, UTF_8));
			}
			int headerSize = data.readInt();
			if (headerSize < HEADER_SIZE_MIN || headerSize > HEADER_SIZE_MAX) {
				return FileOpenResult.failure("invalid remaining header size: " + headerSize);
			}
			byte[] header = new byte[headerSize];
			data.readFully(header);
			return readHeader(ByteBuffer.wrap(header), mapFile.length());
		} catch (IOException e) {
			return FileOpenResult.failure("cannot read header: " + e);
		} catch (BufferUnderflowException e) {
			return FileOpenResult.failure("header is shorter than its fields");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	private FileOpenResult readHeader(ByteBuffer header, long actualFileSize) {
		int fileVersion = header.getInt();
		if (fileVersion != SUPPORTED_FILE_VERSION) {
			return FileOpenResult.failure("unsupported file version: " + fileVersion);
		}
		long fileSize = header.getLong();
		if (fileSize != actualFileSize) {
			return FileOpenResult.failure("file size in header (" + fileSize + ") differs from actual size ("
					+ actualFileSize + ")");
		}
		long mapDate = header.getLong();
		if (mapDate < 0) {
			return FileOpenResult.failure("invalid map date: " + mapDate);
		}
		int minLatitudeE6 = header.getInt();
		int minLongitudeE6 = header.getInt();
		int maxLatitudeE6 = header.getInt();
		int maxLongitudeE6 = header.getInt();
		if (minLatitudeE6 < -90000000 || maxLatitudeE6 > 90000000 || minLongitudeE6 < -180000000
				|| maxLongitudeE6 > 180000000 || minLatitudeE6 > maxLatitudeE6 || minLongitudeE6 > maxLongitudeE6) {
			return FileOpenResult.failure("invalid bounding box: " + minLatitudeE6 + ", " + minLongitudeE6 + ", "
					+ maxLatitudeE6 + ", " + maxLongitudeE6);
		}
		int tileSize = header.getShort();
		if (tileSize <= 0) {
			return FileOpenResult.failure("invalid tile size: " + tileSize);
		}
		String projection = readString(header);
		if (!SUPPORTED_PROJECTION.equals(projection)) {
			return FileOpenResult.failure("unsupported projection: " + projection);
		}
		int flags = header.get() & 0xff;
		if ((flags & FLAG_START_POSITION) != 0) {
			header.getInt();
			header.getInt();
		}
		if ((flags & FLAG_START_ZOOM_LEVEL) != 0) {
			header.get();
		}
		if ((flags & FLAG_LANGUAGE_PREFERENCE) != 0) {
			readString(header);
		}
		if ((flags & FLAG_COMMENT) != 0) {
			readString(header);
		}
		if ((flags & FLAG_CREATED_BY) != 0) {
			readString(header);
		}
		FileOpenResult tags = skipTags(header, "POI");
		if (tags != null) {
			return tags;
		}
		tags = skipTags(header, "way");
		if (tags != null) {
			return tags;
		}
		int zoomIntervals = header.get() & 0xff;
		if (zoomIntervals < 1) {
			return FileOpenResult.failure("no zoom interval");
		}
		for (int i = 0; i < zoomIntervals; i++) {
			int baseZoom = header.get();
			int minZoom = header.get();
			int maxZoom = header.get();
			long start = header.getLong();
			long size = header.getLong();
			if (minZoom < 0 || minZoom > baseZoom || baseZoom > maxZoom) {
				return FileOpenResult.failure("invalid zoom interval " + i + ": " + baseZoom + ", " + minZoom + ", "
						+ maxZoom);
			}
			if (start < 0 || size < 0 || start + size > fileSize) {
				return FileOpenResult.failure("sub-file " + i + " lies outside the file");
			}
		}
		if (header.hasRemaining()) {
			return FileOpenResult.failure("header has " + header.remaining() + " unread bytes");
		}
		this.mapFileInfo = new MapFileInfo(new BoundingBox(minLatitudeE6, minLongitudeE6, maxLatitudeE6,
				maxLongitudeE6));
		return FileOpenResult.SUCCESS;
	}

	private static FileOpenResult skipTags(ByteBuffer header, String kind) {
		int count = header.getShort();
		if (count < 0) {
			return FileOpenResult.failure("invalid number of " + kind + " tags: " + count);
		}
		for (int i = 0; i < count; i++) {
			readString(header);
		}
		return null;
	}

	/**
	 * A string is its UTF-8 length as an unsigned variable-byte number (7 bits per byte, low
	 * group first, high bit set on every byte but the last), followed by the UTF-8 bytes.
	 */
	private static String readString(ByteBuffer buffer) {
		long length = 0;
		int shift = 0;
		while (true) {
			int b = buffer.get() & 0xff;
			length |= (long) (b & 0x7f) << shift;
			if ((b & 0x80) == 0) {
				break;
			}
			shift += 7;
			if (shift > 28) {
				throw new BufferUnderflowException();
			}
		}
		if (length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] bytes = new byte[(int) length];
		buffer.get(bytes);
		return new String(bytes, UTF_8);
	}

	public void closeFile() {
		this.mapFileInfo = null;
	}

	public boolean hasOpenFile() {
		return this.mapFileInfo != null;
	}

	/**
	 * @throws IllegalStateException when no map file is open
	 */
	public MapFileInfo getMapFileInfo() {
		if (this.mapFileInfo == null) {
			throw new IllegalStateException("no map file is open");
		}
		return this.mapFileInfo;
	}
}
