package com.zalvaren.cityguide.ui.map;

import com.zalvaren.cityguide.util.Unit;

import java.util.Locale;

import org.mapsforge.core.model.GeoPoint;

/**
 * Distance and coordinate helpers for the map screens and lists.
 * <p>
 * A point counts as valid when its latitude lies within -90..90 and its longitude within
 * -180..180 degrees, and it is not exactly 0,0: the data marks missing coordinates that way, and
 * no place of a city guide lies at 0,0 in the Atlantic.
 */
public final class MapHelper {

	/** Radius of the sphere for distances: the WGS84 equatorial radius, as the map uses. */
	public static final double EARTH_RADIUS_METERS = 6378137d;

	/**
	 * The international mile, exactly 1.609344 km.
	 */
	private static final double KILOMETERS_PER_MILE = 1.609344;
	private static final double FEET_PER_MILE = 5280;

	/** What {@link #convertStringToGeoPoint(String, String)} returns for unusable input. */
	private static final GeoPoint NO_POSITION = new GeoPoint(0, 0);

	private MapHelper() {
	}

	/**
	 * Great-circle distance between two points by the haversine formula, on a sphere with
	 * {@link #EARTH_RADIUS_METERS}. Arguments are in degrees, longitude before latitude.
	 */
	public static double sphericalDistanceInMeters(double lon1, double lat1, double lon2, double lat2) {
		// E.g. one degree of latitude comes to about 111.3 km with this radius.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double sinHalfLat = Math.sin(dLat / 2);
		double sinHalfLon = Math.sin(dLon / 2);
		double a = sinHalfLat * sinHalfLat
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sinHalfLon * sinHalfLon;
		// rounding can push a a hair above 1 for antipodal points
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0, 1 - a)));
		return EARTH_RADIUS_METERS * c;
	}

	public static double kilometersToMiles(double kilometers) {
		// E.g. 5 km gives about 3.11 mi.
		return kilometers / KILOMETERS_PER_MILE;
	}

	/**
	 * Parses decimal degrees such as "45.0412" (surrounding blanks allowed). Never returns null
	 * and never throws: null, unparsable, non-finite or out-of-range input gives a point at 0,0,
	 * which {@link #isValidPoint(GeoPoint)} rejects and which lies outside every city map.
	 */
	public static GeoPoint convertStringToGeoPoint(String lat, String lon) {
		double latitude = parseDegrees(lat);
		double longitude = parseDegrees(lon);
		// Each coordinate is checked on its own, so one bad value discards the whole pair.
		if (Double.isNaN(latitude) || Double.isNaN(longitude) || !isInRange(latitude, longitude)) {
			return NO_POSITION;
		}
		return new GeoPoint(latitude, longitude);
	}

	/** NaN for anything that is not a finite number. */
	private static double parseDegrees(String value) {
		if (value == null) {
			return Double.NaN;
		}
		try {
			double degrees = Double.parseDouble(value.trim());
			// parseDouble accepts "Infinity", which is turned into NaN here.
			return Double.isInfinite(degrees) ? Double.NaN : degrees;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private static boolean isInRange(double latitude, double longitude) {
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
	}

	/**
	 * False for null, for coordinates out of range and for exactly 0,0 (see the class comment).
	 */
	public static boolean isValidPoint(GeoPoint point) {
		if (point == null) {
			return false;
		}
		// Compares the stored microdegree integers rather than the doubles.
		if (point.latitudeE6 == 0 && point.longitudeE6 == 0) {
			return false;
		}
		return isInRange(point.getLatitude(), point.getLongitude());
	}

	/**
	 * The distance as display text in the default locale: for Kilometers "850 m" below one
	 * kilometre, else "1.2 km"; for Miles "300 ft" below a tenth of a mile (to 10 ft), else
	 * "0.5 mi". Empty when either point is not valid. A null unit counts as Kilometers.
	 */
	public static String getDistanceBetweenPoints(GeoPoint from, GeoPoint to, Unit unit) {
		if (!isValidPoint(from) || !isValidPoint(to)) {
			return "";
		}
		double meters = sphericalDistanceInMeters(from.getLongitude(), from.getLatitude(), to.getLongitude(),
				to.getLatitude());
		// Any unit other than Miles, null included, falls through to metres and kilometres.
		if (unit == Unit.Miles) {
			double miles = kilometersToMiles(meters / 1000);
			if (miles < 0.1) {
				// Rounded to the nearest 10 ft: 0.05 mi is 264 ft and shows as "260 ft".
				long feet = Math.round(miles * FEET_PER_MILE / 10) * 10;
				return String.format(Locale.getDefault(), "%d ft", feet);
			}
			return String.format(Locale.getDefault(), "%.1f mi", miles);
		}
		long roundedMeters = Math.round(meters);
		// The test uses the rounded value, so 999.6 m shows as "1.0 km", not "1000 m".
		if (roundedMeters < 1000) {
			return String.format(Locale.getDefault(), "%d m", roundedMeters);
		}
		// The decimal separator follows the default locale, e.g. "1,2 km" under German.
		return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
	}
}
