/*
 * Lists the category kinds a guide category can carry, each bound to an Android string resource id
 * for its display title, which getTitle returns. GuideCategory stores this enum through
 * ENUM_INTEGER, so the database keeps each constant's ordinal, its position in this list, and not
 * its name.
 */
package com.zalvaren.cityguide.data.guide;

import com.zalvaren.cityguide.R;

public enum CategoryType {
	/**
	 * Order matters here: adding a constant anywhere but after tennis shifts the ordinal of every
	 * later constant, and category rows already stored would then decode to a different kind.
	 */
	streets(R.string.streets),
	
	emergency(R.string.emergency),
	useful(R.string.useful),
	transport(R.string.transport),
	
	pharmacy(R.string.pharmacy),
	hospital(R.string.hospital),
	police(R.string.police),
	bank_atm(R.string.bank_atm),
	hairdresser(R.string.hairdresser),
	post(R.string.post),
	telephone(R.string.telephone),
	toilets(R.string.toilets),
	laudry(R.string.laundry),
	dry_cleaning(R.string.dry_cleaning),	
	car(R.string.car),
	train(R.string.train),
	bus(R.string.bus),
	bicycle_rental(R.string.bicycle_rental),
	parking(R.string.parking),
	fuel(R.string.fuel),
	taxi(R.string.taxi),
	car_repair(R.string.car_repair),	
	going_out(R.string.going_out),
	cafe(R.string.cafe),
	fast_food(R.string.fastfood),
	bar(R.string.bar),
	party(R.string.party),
		
	culture(R.string.culture),
	cinema(R.string.cinema),
	art(R.string.art),
	museum(R.string.museum),
	theatre(R.string.theatre),
	restaurant(R.string.restaurant),
	restaurant_all(R.string.all),
	restaurant_regional(R.string.regional),
	restaurant_american(R.string.american),
	restaurant_italian(R.string.italian),
	restaurant_japanese(R.string.japanese),
	restaurant_mexican(R.string.mexican),
	restaurant_pizza(R.string.pizza),
	restaurant_thai(R.string.thai),
	restaurant_turkish(R.string.turkish),
		
	tourism(R.string.tourism),
	sightseeing(R.string.sightseeing),
	information(R.string.information),
	hotel(R.string.hotel),
	hostel(R.string.hostel),
		
	shoping(R.string.shopping),	
	bakery(R.string.bakery),
	beverages(R.string.beverages),
	books(R.string.books),
	chemist(R.string.chemist),
	electronics(R.string.electronics),
	fashion(R.string.fashion),
	flowers(R.string.florist),
	mall(R.string.mall),	
	kiosk(R.string.kiosk),
	optician(R.string.optician),
	sports(R.string.sports),
	supermarket(R.string.supermarket),
	video_rental(R.string.video_rental),
	newspaper(R.string.newspaper),
	
	
	leisure(R.string.leisure),
	park(R.string.park),
	playgorund(R.string.playground),
	
	basketball(R.string.basketball),
	golf(R.string.golf),
	mini_golf(R.string.golf),	
	soccer(R.string.soccer),
	swimming(R.string.swimming),
	tennis(R.string.tennis);
	
	/**
	 * Holds a string resource id, not text, so it must be resolved against a Context, for example
	 * with getString(kind.getTitle()).
	 */
	private final int mTitle;
	
	CategoryType(int title) {	
		mTitle = title;					
	}
	
	public int getTitle() {
		return mTitle;
	}
}
