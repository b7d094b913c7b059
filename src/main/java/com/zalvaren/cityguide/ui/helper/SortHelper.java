package com.zalvaren.cityguide.ui.helper;

import android.location.Location;
import android.util.SparseArray;

import com.zalvaren.cityguide.data.GenericItem;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Tour;
import com.zalvaren.cityguide.data.guide.GenericGuideItem;
import com.zalvaren.cityguide.ui.map.MapHelper;

import java.util.Comparator;
import java.util.HashMap;

import org.mapsforge.core.model.GeoPoint;

/**
 * Factory methods for comparators used to sort item lists by name, distance, date or rating.
 */
public abstract class SortHelper {

    public static Comparator<GenericItem> newItemAlphabeticComparator(){

        return new Comparator<GenericItem>() {

			@Override
			public int compare(GenericItem item1, GenericItem item2) {
				// When either name is null the two items count as equal. That breaks transitivity
				// when the list mixes named and unnamed items.
				if (item1.getName() != null && item2.getName() != null) {
					return item1.getName().compareToIgnoreCase(item2.getName());
				}
				else {
					return 0;
				}		
			}
        };
    }

    /**
     * Every comparator keeps its own distance cache for the life of the sort, keyed by title,
     * coordinates and parent name. The size is only a capacity hint, and the location is read from
     * every time a distance is computed. Items must be Item instances, or the casts fail.
     */
    public static Comparator<GenericItem> newItemDistanceComparator(int size, final Location loc){
        //build map for caching
        final HashMap<String, Double> map = new HashMap<String, Double>(size);

        return new Comparator<GenericItem>() {
            @Override
            public int compare(GenericItem item1, GenericItem item2) {
                //the parent name is shared and only overwritten when item2 has one
                String parentName = "";
                if (((Item)item1).parent!=null && ((Item)item1).parent.getName()!=null)
                    parentName = ((Item)item1).parent.getName();

                String item1_key = ((Item)item1).title + "," + ((Item)item1).location_lat + "," + ((Item)item1).location_lon + "," + parentName;

                // parentName still holds item1's parent when item2 has none, so item2's key can
                // take on item1's parent name. The key for the same item can then depend on which
                // item it is compared with.
                if (((Item)item2).parent!=null && ((Item)item2).parent.getName()!=null)
                    parentName = ((Item)item2).parent.getName();

                String item2_key = ((Item)item2).title + "," + ((Item)item2).location_lat + "," + ((Item)item2).location_lon + "," + parentName;

                double distanceToItem1 = getDistanceToItem(item1_key,((Item)item1).location_lat, ((Item)item1).location_lon, map, loc);
                double distanceToItem2 = getDistanceToItem(item2_key,((Item)item2).location_lat, ((Item)item2).location_lon, map, loc);

                // The difference is cut down to an int, so items less than a metre apart compare
                // as equal. Distances of Double.MAX_VALUE are clamped to Integer.MAX_VALUE or
                // Integer.MIN_VALUE.
                return (int) (distanceToItem1 - distanceToItem2);
            }
        };
    }

    /**
     * Sorted by Date and then Title, or if date is null by just Title
     * @return Comparator
     */
    public static Comparator<GenericItem> newItemDateAlphaComparator() {

        return new Comparator<GenericItem>() {

            @Override
            public int compare(GenericItem item1, GenericItem item2) {
                int order = 0;
                // Dates are compared only when both are present. Otherwise, and on equal dates,
                // the titles decide.
                if (((Item)item1).duration_from !=null && ((Item)item2).duration_from !=null) {
                    if (((Item)item1).duration_from.after(((Item)item2).duration_from)) {
                        order = 1;
                    }
                    else if (((Item)item1).duration_from.before(((Item)item2).duration_from)) {
                        order = -1;
                    }
                }
                if (order != 0) {
                    return order;
                } else {
                    //same date fallback to alphabetically
                    return compareTitle((Item)item1, (Item)item2);
                }
            }

            private int compareTitle(Item item1, Item item2) {
                if (item1.title != null && item2.title != null) {
                    return item1.title.compareToIgnoreCase(item2.title);
                }
                else {
                    return 0;
                }
            }
        };
    }

    public static Comparator<Item> newItemAlphaDateComparator() {

        return new Comparator<Item>() {

            @Override
            public int compare(Item item1, Item item2) {
                int order = compareTitle(item1, item2);
                if (order == 0) {
                    // Dates only break ties between equal titles, or titles that are skipped
                    // because one of them is null.
                    if (item1.duration_from !=null && item2.duration_from !=null) {
                        if (item1.duration_from.after(item2.duration_from)) {
                            order = 1;
                        }
                        else if (item1.duration_from.before(item2.duration_from)) {
                            order = -1;
                        }
                   }
                }
                return order;
            }

            private int compareTitle(Item item1, Item item2) {
                if (item1.title != null && item2.title != null) {
                    return item1.title.compareToIgnoreCase(item2.title);
                }
                else {
                    return 0;
                }
            }
        };
    }

    public static Comparator<Item> newItemRatingComparator(final boolean topDown){

        return new Comparator<Item>() {
            @Override
            public int compare(Item item1, Item item2) {
                // Plain subtraction of ints. It overflows only for ratings near the int limits.
                if (topDown) {
                    //reverse for correct order TopDown
                    return item2.rating - item1.rating;
                }
                else {
                    return item1.rating - item2.rating;
                }
            }
        };
    }


    public static Comparator<GenericGuideItem> newGuideItemAlphabeticComparator(){

        return new Comparator<GenericGuideItem>() {
            @Override
            public int compare(GenericGuideItem lhs, GenericGuideItem rhs) {
                if (lhs.getName() !=null && rhs.getName()!=null) {
                    return lhs.getName().compareToIgnoreCase(rhs.getName());
                } else {
                    return 0;
                }
            }
        };
    }

    /**
     * The cache is keyed by item id, so items with the same id share one distance.
     */
    public static Comparator<GenericGuideItem> newGuideItemDistanceComparator(int size, final Location loc) {
        //build map for caching
        final SparseArray<Double> map = new SparseArray<Double>(size); 
        return new Comparator<GenericGuideItem>() {
            @Override
            public int compare(GenericGuideItem item1, GenericGuideItem item2) {
                double distanceToItem1 = getDistanceToItem(item1, map, loc);
                double distanceToItem2 = getDistanceToItem(item2, map, loc);
                
                // Truncated to int just like the Item distance comparator, with the same loss of
                // precision below one metre and the same clamping for Double.MAX_VALUE.
                return (int)(distanceToItem1 - distanceToItem2);
            }
        };
    }
            
    /**
     * Falls back to the id as text when there is no name. Example: id 42 gives "42".
     */
    protected static String getGuideItemKey(GenericGuideItem gi){
        String item_key = gi.getName();
        if (item_key == null) {
            item_key = "" + gi.getId(); //if no name use id as string
        }
        return item_key;
    }

    /*
        Sort TourItem alphabetically
     */

    public static Comparator<Tour> newTourItemAlphabeticComparator(){

        return new Comparator<Tour>() {
            @Override
            public int compare(Tour lhs, Tour rhs) {
                if (lhs.title !=null && rhs.title!=null) {
                    return lhs.title.compareToIgnoreCase(rhs.title);
                } else {
                    return 0;
                }
            }
        };
    }

    private static double getDistanceToItem(final GenericGuideItem item, SparseArray<Double> map, Location loc) {
        double distance = 0;
        //if Item does not yet exists in cache map, do calculation
        if (map.get(item.getId())== null) {
            // Invalid or unreadable coordinates get Double.MAX_VALUE, so those items sort after
            // every valid one.
            GeoPoint point = MapHelper.convertStringToGeoPoint(item.getLatitude(), item.getLongitude());

            if (MapHelper.isValidPoint(point))
                distance = (MapHelper.sphericalDistanceInMeters(point.getLongitude(), point.getLatitude(), loc.getLongitude(), loc.getLatitude()));
            else {
                //if invalid Geopoint, show item at end
                distance = Double.MAX_VALUE;
            }
            map.put(item.getId(), distance);

            return distance;
        }
        else {
            return map.get(item.getId());
        }
    }

    private static double getDistanceToItem(final String item_key,final String lat,final String lng, HashMap<String, Double> map, Location loc) {
        double distance = 0;
        //if Item does not yet exists in cache map, do calculation
        if (map.get(item_key)== null) {
            GeoPoint point = MapHelper.convertStringToGeoPoint(lat,lng);

            if (MapHelper.isValidPoint(point))
                distance = (MapHelper.sphericalDistanceInMeters(point.getLongitude(), point.getLatitude(), loc.getLongitude(), loc.getLatitude()));
            else {
                //if invalid Geopoint, show item at end
                distance = Double.MAX_VALUE;
            }
            map.put(item_key, distance);

            return distance;
        }
        else {
            return map.get(item_key);
        }
    }


    /**
     * Natural order: runs of digits are compared by their numeric value, so "Item 2" sorts before
     * "Item 10". Spaces and leading zeros are skipped. Other characters are compared by code
     * value, so case matters. Names must not be null.
     */
    public static Comparator<GenericGuideItem> newGuideItemHumanAlphabeticComparator() {
        return new Comparator<GenericGuideItem>() {

            /*
             * Compare string s1 and s2.
             */
            public int compare(GenericGuideItem g1, GenericGuideItem g2) {
                String s1 = g1.getName();
                String s2 = g2.getName();
                int i = 0, j = 0, compare = 0, nz1 = 0, nz2 = 0;
                char ch1, ch2;

                while (true) {
                    // Reset the zero counters.
                    nz1 = nz2 = 0;

                    ch1 = charAt(s1, i); // Get char fron string 1
                    ch2 = charAt(s2, j); // Get char fron string 2

                    // Ignore all spaces and zeros.
                    // -------------------------------------------
                    // Spaces are less important than other chars.
                    // Leading zeros are also less important than other
                    // chars, as can be seen from their file order.
                    // Leading zeros on a fraction part are more
                    // important than trailing zeroes (which are more important
                    // than spaces.)
                    while (Character.isSpaceChar(ch1) || ch1 == '0') {
                        if (ch1 == '0') {
                            nz1++;
                        } else {
                            // Only count consecutive zeros.
                            nz1 = 0;
                        }
                        ch1 = charAt(s1, ++i);
                    }

                    while (Character.isSpaceChar(ch2) || ch2 == '0') {
                        if (ch2 == '0') {
                            nz2++;
                        } else {
                            // Only count consecutive zeros.
                            nz2 = 0;
                        }
                        ch2 = charAt(s2, ++j);
                    }

                    // Processing the string beginning with numbers
                    // ------------------------------------------------------------
                    // Process the two strings beginning with a number. When we get
                    // here, leading zeros have been scanned past. To find out the
                    // length of each number, take all the remaining digits of the
                    // string, then scan where they stop.
                    if (Character.isDigit(ch1) && Character.isDigit(ch2)) {
                        // Compare the two digits at the start of each string.
                        // The longer string of digits is the greater number
                        // if the strings are the same length, the number whose
                        // first digit is the greater is the greater number
                        if ((compare = compareRight(s1.substring(i),
                                                    s2.substring(j))) != 0) {
                            return compare;
                        }
                    }

                    // If we've found the end of both strings, return the "leading" comparison.
                    if (ch1 == '\0' && ch2 == '\0') {
                        // When the strings are otherwise equal, the one with more skipped zeros
                        // just before the end sorts later. Example: "a00" comes after "a0".
                        return nz1 - nz2; // Return the equality.
                    }

                    // Compare 2 chars,
                    // -----------------------------------------------------------------
                    // Upper and lower case chars are treated as different
                    if (ch1 < ch2) {
                        return -1;
                    } else if (ch1 > ch2) {
                        return +1;
                    }

                    ++i;
                    ++j;
                }
            }


            /*
             * Compare the numbers at the start of s1 and s2.
             *
             * Characters are taken from both strings until a non-numeric one is found;
             * the longer number wins, otherwise the first differing digit decides.
             */
            int compareRight(String s1, String s2) {
                // bias remembers the first differing digit. It decides only when both numbers have
                // the same length, so "123" comes before "124", and "99" comes before "100".
                int bias = 0, indexInString = 0;
                char ch1, ch2;

                while (true) {
                    ch1 = charAt(s1, indexInString);
                    ch2 = charAt(s2, indexInString);

                    // If neither char is a digit stop
                    if (!Character.isDigit(ch1) && !Character.isDigit(ch2)) {
                        return bias;
                    }
                    // If the number in string1 ends first it is shorter, return -1
                    // else the number in string2 is shorter, return 1
                    else if (!Character.isDigit(ch1)) {
                        return -1;
                    } else if (!Character.isDigit(ch2)) {
                        return +1;
                    }
                    // Both chars are digits
                    else if (ch1 < ch2) {
                        if (bias == 0) {
                            bias = -1;
                        }
                    }
                    // If number in string1 is greater than number in string2 return 1
                    else if (ch1 > ch2) {
                        if (bias == 0) {
                            bias = +1;
                        }
                    } else if (ch1 == '\0' && ch2 == '\0') {
                        return bias;
                    }
                    indexInString++;
                }
            }

            /*
             * Utility method for calling str[index] without generate an StringIndexoutOfBounds exception. It return \0 in this case.
             *
             */
            char charAt(String str, int index) {
                // Returns '\0' past the end, which marks the end of the string. A real NUL
                // character inside a name looks the same.
                if (index >= str.length()) {
                    return '\0';
                }
                return str.charAt(index);
            }

        };
    }



}
