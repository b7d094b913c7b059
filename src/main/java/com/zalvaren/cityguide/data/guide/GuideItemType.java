/*
 * Enumerates the concrete place types an item can have, each bound to an Android string resource
 * id for its title through getTitle. GuideItem stores this enum with ENUM_INTEGER, so the database
 * keeps each constant's ordinal. It shares many names with CategoryType but is a separate enum
 * with its own ordinals.
 */
package com.zalvaren.cityguide.data.guide;

import com.zalvaren.cityguide.R;

public enum GuideItemType {
	/**
	 * The same name has different ordinals in the two enums: pharmacy is 0 here but 4 in
	 * CategoryType, and bar is 22 here but 25 there, so converting one to the other has to go by
	 * name.
	 */
	pharmacy(R.string.emergency),
	hospital(R.string.hospital),
	police(R.string.police),
	bank_atm(R.string.bank_atm),
	hairdresser(R.string.hairdresser),
	post(R.string.post),
	telephone(R.string.telephone),
	toilets(R.string.toilets),
	/**
	 * laudry and the later laundry are separate constants with separate ordinals that resolve to
	 * the same title.
	 */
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
	restaurant(R.string.restaurant),	
	/**
	 * GuideStreet.getItemType returns this constant for every street.
	 */
	street(R.string.address),
	
	/**
	 * Several constants share one resource id, for example parking and parking_space, bag and
	 * bags, or art and gallery, so their titles read the same.
	 */
	poi(R.string.empty),
	bank(R.string.bank),
	bar(R.string.bar),
	cafe(R.string.cafe),
	car_wash(R.string.car_wash),
	car_rental(R.string.car_rental),
	childcare(R.string.empty),
	cinema(R.string.cinema),
	college(R.string.empty),
	courthouse(R.string.courthouse),
	driving_school(R.string.driving_school),
	doctors(R.string.doctors),
	fast_food(R.string.fastfood),
	fire_station(R.string.firestation),
	food_court(R.string.food_court),
	fountain(R.string.fountain),
	gallery(R.string.gallery),
	gym(R.string.gym),
	kindergarten(R.string.kindergarden),
	library(R.string.library),
	nightclub(R.string.nightclub),
	nursing_home(R.string.nursing_home),
	parking_space(R.string.parking),
	place_of_worship(R.string.place_of_worship),
	post_office(R.string.post_office),
	pub(R.string.pub),
	public_building(R.string.public_building),
	recycling(R.string.recycling),
	retirement_home(R.string.retirement_home),
	school(R.string.school),
	social_facility(R.string.empty),
	stripclub(R.string.stripclub),	
	studio(R.string.studio),
	swimming_pool(R.string.swimming),
	theatre(R.string.theatre),
	townhall(R.string.townhall),
	university(R.string.university),
	veterinary(R.string.veterinary),
	
	alcohol(R.string.licquor_store),
	antiques(R.string.antiques),
	art(R.string.gallery),
	bag(R.string.bag),
	bags(R.string.bag),
	bakery(R.string.bakery),
	bathroom_furnishing(R.string.bathroom_furnishing),
	beauty(R.string.beauty),
	beverages(R.string.beverages),
	bicycle(R.string.bicycles),
	books(R.string.books),
	butcher(R.string.butcher),
	car_shop(R.string.cars),
	chemist(R.string.chemist),
	clothes(R.string.fashion),
	clothes_repair(R.string.clothes_repair),
	coffee(R.string.coffee),
	computer(R.string.computer),
	confectionery(R.string.confectionery),
	convenience(R.string.convenience),
	dairy(R.string.dairy),
	department_store(R.string.department_store),
	doityourself(R.string.doityourself),
	dressmaker(R.string.dressmaker),
	electronics(R.string.electronics),
	fireworks(R.string.fireworks),
	florist(R.string.florist),
	furniture(R.string.furniture),
	garden_centre(R.string.garden_centre),
	gift(R.string.gifts),
	hardware(R.string.hardware),
	hearing_aids(R.string.hearing_aids),
	hifi(R.string.hifi),
	household(R.string.household),
	jewelry(R.string.jewellry),
	kids_stuff(R.string.kids_stuff),
	kiosk(R.string.kiosk),
	lamps(R.string.lamps),
	laundry(R.string.laundry),
	mall(R.string.mall),
	mobile_phone(R.string.mobile_phone),
	motorcycle(R.string.motorcycle),
	optician(R.string.optician),
	organic(R.string.organic_products),
	philately(R.string.philately),
	photo(R.string.photo),
	photo_studio(R.string.photo_studio),	
	print(R.string.print),
	real_estate(R.string.real_estate),
	second_hand(R.string.second_hand),
	sewing_accessories(R.string.sewing_accessories),
	shoe_repair(R.string.shoe_repair),
	shoes(R.string.shoes),
	solarium(R.string.solarium),
	sports(R.string.sports),	
	stationery(R.string.stationery),
	supermarket(R.string.supermarket),
	tea(R.string.tea),
	tobacco(R.string.tobacco),
	toys(R.string.toys),
	travel_agency(R.string.travel_agency),
	wool(R.string.wool),
	yarn(R.string.yarn),
	
	tenpin(R.string._10pin),
	american_football(R.string.american_football),
	archery(R.string.archery),
	athletics(R.string.athletics),
	badminton(R.string.badminton),
	basketball(R.string.basketball),
	beach_soccer(R.string.beachsoccer),
	/**
	 * beach_soccer and beachsoccer are both kept; each has its own ordinal but the same title.
	 */
	beachsoccer(R.string.beachsoccer),
	beachvolleyball(R.string.beachvolleyball),
	boules(R.string.boules),
	cycling(R.string.cycling),
	golf(R.string.golf),
	gymnastics(R.string.gymnastics),
	hornussen(R.string.hornussen),
	horse_racing(R.string.horse_racing),
	horse_riding(R.string.horse_riding),
	ice_rink(R.string.ice_rink),
	model_aerodrome(R.string.model_aerodrome),
	multi(R.string.multiple_sports),
	polo(R.string.polo),
	shooting(R.string.shooting),
	skateboard(R.string.skateboard),
	soccer(R.string.soccer),
	squash(R.string.squash),	
	swimming(R.string.swimming),
	tennis(R.string.tennis),
	volleyball(R.string.volleyball),	
	/**
	 * From here on the names repeat CategoryType's leaf names, yet valueOf on this enum still
	 * throws IllegalArgumentException for names that only CategoryType has, such as streets or
	 * emergency.
	 */
	museum(R.string.museum),	
	restaurant_all(R.string.all),
	restaurant_regional(R.string.regional),
	restaurant_american(R.string.american),
	restaurant_italian(R.string.italian),
	restaurant_japanese(R.string.japanese),
	restaurant_mexican(R.string.mexican),
	restaurant_pizza(R.string.pizza),
	restaurant_thai(R.string.thai),
	restaurant_turkish(R.string.turkish),
	sightseeing(R.string.sightseeing),
	information(R.string.information),
	hotel(R.string.hotel),
	hostel(R.string.hostel),
	fashion(R.string.fashion),
	flowers(R.string.florist),
	video_rental(R.string.video_rental),
	newspaper(R.string.newspaper),
	park(R.string.park),
	playgorund(R.string.playground),
	mini_golf(R.string.mini_golf),
	/**
	 * New constants belong after party; inserting one earlier shifts every later ordinal and
	 * relabels rows already stored in the item table.
	 */
	party(R.string.party);
	
	/**
	 * Holds a string resource id, not text; resolve it with a Context, for example
	 * getString(type.getTitle()).
	 */
	private final int mTitle;
		
	GuideItemType(int title) {
		mTitle = title;					
	}
	
	public int getTitle() {
		return mTitle;
	}
}
