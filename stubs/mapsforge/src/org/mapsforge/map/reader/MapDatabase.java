/*
 * Stand-in for the mapsforge map renderer, written for this project: it does only what the
 * project calls and is not the mapsforge library.
 */
package org.mapsforge.map.reader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.mapsforge.core.model.BoundingBox;

/**
 * Reads the bounding box and the start zoom level from the header of a mapsforge binary map file
 * (version 3): magic, remaining header size, file version, file size, map date, the box as four
 * ints, tile size, projection, flags, then the optional start position and start zoom level.
 */
public class MapDatabase {
	private static final String MAGIC = "mapsforge binary OSM";
	private static final int SUPPORTED_FILE_VERSION = 3;
	private static final int HEADER_START_POSITION = 0x40;
	private static final int HEADER_START_ZOOM_LEVEL = 0x20;

	private MapFileInfo mapFileInfo;

	/** Checks the file's magic and version and reads its bounding box. */
	public FileOpenResult openFile(File mapFile) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(mapFile));
			try {
				byte[] magic = new byte[MAGIC.length()];
				in.readFully(magic);
				if (!MAGIC.equals(new String(magic, "UTF-8"))) {
					return new FileOpenResult("invalid magic byte");
				}
				in.readInt(); // remaining header size
				int fileVersion = in.readInt();
				if (fileVersion != SUPPORTED_FILE_VERSION) {
					return new FileOpenResult("unsupported file version: " + fileVersion);
				}
				in.readLong(); // file size
				in.readLong(); // map date
				BoundingBox boundingBox = new BoundingBox(in.readInt(), in.readInt(), in.readInt(), in.readInt());
				in.readShort(); // tile size
				in.skipBytes(in.readUnsignedByte()); // projection, a short string
				byte flags = in.readByte();
				if ((flags & HEADER_START_POSITION) != 0) {
					in.readLong();
				}
				Byte startZoomLevel = (flags & HEADER_START_ZOOM_LEVEL) != 0 ? in.readByte() : null;
				this.mapFileInfo = new MapFileInfo(boundingBox, startZoomLevel);
				return FileOpenResult.SUCCESS;
			} finally {
				// Closed after the header, unlike mapsforge, which keeps the file open for tile
				// queries until closeFile.
				in.close();
			}
		} catch (IOException e) {
			return new FileOpenResult("cannot read header: " + e);
		}
	}

	/** The open map file's header, or null before a file was opened. */
	public MapFileInfo getMapFileInfo() {
		return this.mapFileInfo;
	}
}
