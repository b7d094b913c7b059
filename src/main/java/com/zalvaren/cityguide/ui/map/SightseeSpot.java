/*
 * Holds the data of one sightseeing spot: its location, title, address, item id and spot type. It
 * is parcelable, so it can travel in Android bundles and intents. CREATOR rebuilds a spot through
 * the parcel constructor, which reads fields in the order writeToParcel wrote them.
 */
package com.zalvaren.cityguide.ui.map;

import android.os.Parcel;
import android.os.Parcelable;

import org.mapsforge.core.model.GeoPoint;

public class SightseeSpot implements Parcelable {

	public enum SpotType {
		ItemSpot, GuideSpot, WaySpot, StreetSpot
	}
	public GeoPoint location;
	public String title;
	public String address;
	public int itemId;
	public SpotType type;

	public static final Parcelable.Creator<SightseeSpot> CREATOR = new Parcelable.Creator<SightseeSpot>() {

		@Override
		public SightseeSpot createFromParcel(Parcel p) {
			return new SightseeSpot(p);
		}

		@Override
		public SightseeSpot[] newArray(int size) {
			return new SightseeSpot[size];
		}
	};

	public SightseeSpot(GeoPoint sightseeLocation, String sightseeTitle, String sightseeAddress, int sightseeItemId,
			SpotType sightseeType) {
		location = sightseeLocation;
		title = sightseeTitle;
		address = sightseeAddress;
		itemId = sightseeItemId;
		type = sightseeType;
	}

	public SightseeSpot(Parcel parcel) {
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// The location is flattened to its two microdegree ints, and readFromParcel must read
		// fields in exactly this order.
		p.writeInt(location.latitudeE6);
		p.writeInt(location.longitudeE6);
		p.writeString(title);
		p.writeString(address);
		p.writeInt(itemId);
		// The type travels as its ordinal, so reordering SpotType would change what previously
		// parceled values mean.
		p.writeInt(type.ordinal());
	}

	private void readFromParcel(Parcel p) {
		int lat = p.readInt();
		int lng = p.readInt();
		this.location = new GeoPoint(lat, lng);
		this.title = p.readString();
		this.address = p.readString();
		this.itemId = p.readInt();
		this.type = SpotType.values()[p.readInt()];
	}
}
