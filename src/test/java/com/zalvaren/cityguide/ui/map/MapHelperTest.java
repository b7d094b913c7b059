/*
 * Checks the map helper's great-circle distances, unit conversion, parsing of strings to points,
 * point validity and the distance text for two points. Each test runs with the default locale set
 * to US, so numbers print with decimal points.
 */
package com.zalvaren.cityguide.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvaren.cityguide.util.Unit;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mapsforge.core.model.GeoPoint;

public class MapHelperTest {

	/**
	 * Base point for the distance text tests; the other points lie due north of it.
	 */
	private static final GeoPoint LAKEVIEW = new GeoPoint(45.04, 10.06);

	private Locale defaultLocale;

	@Before
	public void setUp() {
		defaultLocale = Locale.getDefault();
		// The locale is saved here and restored in tearDown so that other tests keep their own.
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(defaultLocale);
	}

	/** The point the given distance due north of Lakeview. */
	private static GeoPoint northOfLakeview(double meters) {
		// An arc of the given length along a meridian spans meters / radius radians, which are
		// converted to degrees and added to the latitude.
		return new GeoPoint(LAKEVIEW.getLatitude() + Math.toDegrees(meters / MapHelper.EARTH_RADIUS_METERS),
				LAKEVIEW.getLongitude());
	}

	@Test
	public void distancesAreGreatCircleMetresAndMilesConvert() {
		// one degree along a meridian is 1/360 of the circumference
		double oneDegree = 2 * Math.PI * 6378137 / 360;
		// Each point is given as longitude then latitude, so 10,45 to 10,46 is one degree of
		// latitude.
		assertEquals(oneDegree, MapHelper.sphericalDistanceInMeters(10, 45, 10, 46), 1e-6);
		// along the equator the same holds for longitude, and direction does not matter
		assertEquals(oneDegree, MapHelper.sphericalDistanceInMeters(11, 0, 10, 0), 1e-6);
		assertEquals(0, MapHelper.sphericalDistanceInMeters(10.06, 45.04, 10.06, 45.04), 0);
		// half way round the world
		assertEquals(Math.PI * 6378137, MapHelper.sphericalDistanceInMeters(0, 0, 180, 0), 1e-6);

		assertEquals(1, MapHelper.kilometersToMiles(1.609344), 1e-12);
		// 10 / 1.609344 is 6.21371..., within the 0.0001 tolerance.
		assertEquals(6.2137, MapHelper.kilometersToMiles(10), 1e-4);
	}

	@Test
	public void stringsBecomePointsAndBadInputGivesAnInvalidPoint() {
		GeoPoint point = MapHelper.convertStringToGeoPoint(" 45.0412 ", "10.0573");
		// E6 fields hold degrees times a million, and spaces around the number are ignored.
		assertEquals(45041200, point.latitudeE6);
		assertEquals(10057300, point.longitudeE6);
		assertTrue(MapHelper.isValidPoint(point));

		// Missing, empty, non-numeric, comma-decimal, NaN, infinite, out-of-range and huge inputs
		// each give a point that is not null but fails isValidPoint.
		String[][] bad = { { null, "10.0" }, { "45.0", null }, { "", "" }, { "north", "10.0" }, { "45,04", "10,06" },
				{ "NaN", "10.0" }, { "45.0", "Infinity" }, { "90.5", "10.0" }, { "45.0", "-180.01" }, { "1e10", "1e10" } };
		for (String[] input : bad) {
			GeoPoint converted = MapHelper.convertStringToGeoPoint(input[0], input[1]);
			assertNotNull(converted);
			assertFalse(input[0] + "," + input[1], MapHelper.isValidPoint(converted));
		}
	}

	@Test
	public void validPointsLieInRangeAndAreNotZeroZero() {
		assertTrue(MapHelper.isValidPoint(new GeoPoint(90.0, 180.0)));
		assertTrue(MapHelper.isValidPoint(new GeoPoint(-90.0, -180.0)));
		assertTrue(MapHelper.isValidPoint(new GeoPoint(0.0, 0.000001)));

		assertFalse(MapHelper.isValidPoint(null));
		// 0, 0 counts as no position.
		assertFalse(MapHelper.isValidPoint(new GeoPoint(0, 0)));
		// Integer arguments are microdegrees, so 90000001 is just beyond 90 degrees.
		assertFalse(MapHelper.isValidPoint(new GeoPoint(90000001, 0)));
		assertFalse(MapHelper.isValidPoint(new GeoPoint(0, -180000001)));
	}

	@Test
	public void distanceTextUsesMetresKilometresFeetAndMiles() {
		assertEquals("850 m", MapHelper.getDistanceBetweenPoints(LAKEVIEW, northOfLakeview(850), Unit.Kilometers));
		// 999.7 m appears as 1.0 km rather than in metres.
		assertEquals("1.0 km", MapHelper.getDistanceBetweenPoints(LAKEVIEW, northOfLakeview(999.7), Unit.Kilometers));
		assertEquals("1.2 km", MapHelper.getDistanceBetweenPoints(LAKEVIEW, northOfLakeview(1200), Unit.Kilometers));
		// With no unit, the text is metric.
		assertEquals("850 m", MapHelper.getDistanceBetweenPoints(LAKEVIEW, northOfLakeview(850), null));

		// 91.44 m is 300 ft, and 804.672 m is half a mile.
		assertEquals("300 ft", MapHelper.getDistanceBetweenPoints(LAKEVIEW, northOfLakeview(91.44), Unit.Miles));
		assertEquals("0.5 mi", MapHelper.getDistanceBetweenPoints(LAKEVIEW, northOfLakeview(804.672), Unit.Miles));

		// no distance for a missing position
		assertEquals("", MapHelper.getDistanceBetweenPoints(LAKEVIEW, new GeoPoint(0, 0), Unit.Kilometers));
		// A null start point also gives empty text.
		assertEquals("", MapHelper.getDistanceBetweenPoints(null, LAKEVIEW, Unit.Miles));
	}
}
