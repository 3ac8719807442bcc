/*
 * Static helpers that turn stored id strings into display resources and play alert sounds. Two
 * icon tables, for map points and for activities, map each id string to a title string resource
 * and a drawable, and can be read by id or by row position. Separate helpers cache a device id,
 * delete a folder's contents recursively, read and write string settings in one SharedPreferences
 * file, and shift a color's brightness. Alarm sounds are found by name, split into comma-separated
 * parts, and played one part after another through SoundPool, each part's load callback starting
 * the next. Sound files go through a MediaPlayer held in a static field.
 */
package com.galnevel.PathAwayPro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * All members are static, and the only mutable shared state is the cached device id and the last
 * MediaPlayer; the tables are fixed at class load.
 */
public class Util {

	/**
	 * Cached device id; empty means not yet computed. getUID fills it on its first call and
	 * returns it unchanged afterwards.
	 */
	static String gUIDstr = "";
	/**
	 * One row of an icon table: nameID is the string resource shown as the title, idStr is the key
	 * that is stored and compared, typeID is a group label ("Icons", "GRM" or "Main"), and iconID
	 * is the drawable resource.
	 */
	static class IconTableType {
		public int nameID;
		public String idStr;
		public String  typeID;
		public int iconID;
		IconTableType (int _nameID, String _idStr, String _typeID, int _iconID) {
			nameID = _nameID;
			idStr = _idStr;
			typeID = _typeID;
			iconID = _iconID;
		}
	}
	/**
	 * Point icon table. A row's position is its index for the index-based getters and the result
	 * of getPOIIndex, so inserting a row shifts the index of every row after it, while appending
	 * keeps them stable. Lookups return the first row whose idStr matches, so each key should
	 * appear once.
	 */
	private static final IconTableType[] gPWPointIconTable = {
	    new IconTableType(R.string.airporticon, "Icons:Airport",	"Icons",	R.drawable.icons_airport),
	    new IconTableType(R.string.airport2icon, "GRM:16384",	"GRM",	R.drawable.grm_airport_16384),
		new IconTableType(R.string.amusementparkicon, "GRM:8204",	"GRM",	R.drawable.grm_amusement_park_8204),
		new IconTableType(R.string.anchorageicon, "GRM:0",	"GRM",	R.drawable.grm_anchorage_0),
	    new IconTableType(R.string.bankicon, "GRM:6",	"GRM",	R.drawable.grm_bank_6),
	    new IconTableType(R.string.barwineryicon, "GRM:13",	"GRM",	R.drawable.grm_bar_winery_13),

	    new IconTableType(R.string.beachicon, "GRM:8244",	"GRM",	R.drawable.grm_beach_8244),
	    new IconTableType(R.string.bellschoolicon, "GRM:1",	"GRM",	R.drawable.grm_bell_school_1),
	    new IconTableType(R.string.boatrampicon, "GRM:150",	"GRM",	R.drawable.grm_boat_ramp_150),
	    new IconTableType(R.string.bowlingicon, "GRM:8205",	"GRM",	R.drawable.grm_bowling_8205),
	    new IconTableType(R.string.bridgeicon, "Icons:Bridge",	"Icons",	R.drawable.icons_bridge),
	    new IconTableType(R.string.bridge2icon, "GRM:8233",	"GRM",	R.drawable.grm_bridge_8233),
	    new IconTableType(R.string.buildingresorticon, "GRM:8234",	"GRM",	R.drawable.grm_building_resort_8234),
	    new IconTableType(R.string.buildingicon, "1",	"Main",	R.drawable.building_1),
	    new IconTableType(R.string.buoygreenredicon, "Icons:Green-Red Marker",	"Icons",	R.drawable.icons_green_red_marker),
	    new IconTableType(R.string.buoygreenicon, "Icons:Green Marker",	"Icons",	R.drawable.icons_green_marker),
	    new IconTableType(R.string.buoyredgreenicon, "Icons:Red-Green Marker",	"Icons",	R.drawable.icons_red_green_marker),
	    new IconTableType(R.string.buoyredicon, "Icons:Red Marker",	"Icons",	R.drawable.icons_red_marker),
	    new IconTableType(R.string.buoyyellowicon, "Icons:Yellow Marker",	"Icons",	R.drawable.icons_yellow_marker),
	    new IconTableType(R.string.bursthollowicon, "Icons:Burst Hollow",	"Icons",	R.drawable.icons_burst_hollow),
	    new IconTableType(R.string.burstsolidicon, "Icons:Burst",	"Icons",	R.drawable.icons_burst),
	    new IconTableType(R.string.campgroundicon, "GRM:151",	"GRM",	R.drawable.grm_campground_151),

	    new IconTableType(R.string.capitalcityicon, "GRM:8203",	"GRM",	R.drawable.grm_capital_city_8203),
	    new IconTableType(R.string.carrentalicon, "GRM:8206",	"GRM",	R.drawable.grm_car_rental_8206),
	    new IconTableType(R.string.carrepairicon, "GRM:8207",	"GRM",	R.drawable.grm_car_repair_8207),
	    new IconTableType(R.string.caricon, "GRM:170",	"GRM",	R.drawable.grm_car_170),
	    new IconTableType(R.string.cemeteryicon, "GRM:8235",	"GRM",	R.drawable.grm_cemetery_8235),
	    new IconTableType(R.string.churchicon, "GRM:8236",	"GRM",	R.drawable.grm_church_8236),
	    new IconTableType(R.string.circlewithxicon, "GRM:179",	"GRM",	R.drawable.grm_circle_with_x_179),
	    new IconTableType(R.string.citylargeicon, "GRM:8200",	"GRM",	R.drawable.grm_city_large_8200),
	    new IconTableType(R.string.citymediumicon, "GRM:8199",	"GRM",	R.drawable.grm_city_medium_8199),
	    new IconTableType(R.string.citysmallicon, "GRM:8198",	"GRM",	R.drawable.grm_city_small_8198),
	    new IconTableType(R.string.civilicon, "GRM:8237",	"GRM",	R.drawable.grm_civil_8237),
	    new IconTableType(R.string.conservationareaicon, "Icons:Conservation",	"Icons",	R.drawable.icons_conservation),
	    new IconTableType(R.string.controlledareaicon, "GRM:165",	"GRM",	R.drawable.grm_controlled_area_165),
	    new IconTableType(R.string.convenienceicon, "GRM:8220",	"GRM",	R.drawable.grm_convenience_8220),
	    new IconTableType(R.string.crossingicon, "GRM:8238",	"GRM",	R.drawable.grm_crossing_8238),
	    new IconTableType(R.string.damicon, "GRM:164",	"GRM",	R.drawable.grm_dam_164),
	    new IconTableType(R.string.dangerareaicon, "GRM:166",	"GRM",	R.drawable.grm_danger_area_166),
	    new IconTableType(R.string.departmentstoreicon, "GRM:8218",	"GRM",	R.drawable.grm_department_store_8218),
	    new IconTableType(R.string.diamondgreenicon, "GRM:2",	"GRM",	R.drawable.grm_green_diamond_2),
	    new IconTableType(R.string.diamondredicon, "GRM:3",	"GRM",	R.drawable.grm_red_diamond_3),
	    new IconTableType(R.string.diamondwhiteicon, "GRM:17",	"GRM",	R.drawable.grm_white_diamond_17),
	    new IconTableType(R.string.diverdownflag1icon, "GRM:4",	"GRM",	R.drawable.grm_diver_down_flag_4),
	    new IconTableType(R.string.diverdownflag2icon, "GRM:5",	"GRM",	R.drawable.grm_diver_down_flag_5),
	    new IconTableType(R.string.dotblackicon, "4",	"Main",	R.drawable.black_point_4),
	    new IconTableType(R.string.dotblueicon, "DotBlue",	"Main",	R.drawable.icons_bluedot),
	    new IconTableType(R.string.dotredicon, "DotRed",	"Main",	R.drawable.icons_reddot),
	    new IconTableType(R.string.drinkingwatericon, "GRM:154",	"GRM",	R.drawable.grm_drinking_water_154),
	    new IconTableType(R.string.exiticon, "GRM:177",	"GRM",	R.drawable.grm_exit_177),
	    new IconTableType(R.string.fastfoodicon, "GRM:8208",	"GRM",	R.drawable.grm_fast_food_8208),
	    new IconTableType(R.string.fishingareaicon, "GRM:7",	"GRM",	R.drawable.grm_fishing_area_7),
	    new IconTableType(R.string.fitnesscentericon, "GRM:8209",	"GRM",	R.drawable.grm_fitness_center_8209),
	    new IconTableType(R.string.flagicon, "GRM:178",	"GRM",	R.drawable.grm_flag_178),
	    new IconTableType(R.string.forestgardensicon, "GRM:8245",	"GRM",	R.drawable.grm_forest_gardens_8245),
	    new IconTableType(R.string.gasstation2icon, "GRM:8",	"GRM",	R.drawable.grm_gas_station_8),
	    new IconTableType(R.string.gasstationicon, "Icons:Gas Station",	"Icons",	R.drawable.icons_gas_station),
	    new IconTableType(R.string.geocachefoundicon, "GRM:8256",	"GRM",	R.drawable.grm_geocache_found_8256),
	    new IconTableType(R.string.geocacheicon, "GRM:8255",	"GRM",	R.drawable.grm_geocache_8255),
	    new IconTableType(R.string.ghosttownicon, "GRM:8239",	"GRM",	R.drawable.grm_ghost_town_8239),
	    new IconTableType(R.string.gliderareaicon, "GRM:16393",	"GRM",	R.drawable.grm_glider_area_16393),
	    new IconTableType(R.string.golfcourseicon, "GRM:8197",	"GRM",	R.drawable.grm_golf_course_8197),
	    new IconTableType(R.string.heliporticon, "GRM:16388",	"GRM",	R.drawable.grm_heliport_16388),
	    new IconTableType(R.string.hornicon, "GRM:9",	"GRM",	R.drawable.grm_horn_9),
	    new IconTableType(R.string.hospitalicon, "Icons:Hospital",	"Icons",	R.drawable.icons_hospital),
	    new IconTableType(R.string.hotelicon, "GRM:173",	"GRM",	R.drawable.grm_hotel_173),
	    new IconTableType(R.string.houseicon, "GRM:10",	"GRM",	R.drawable.grm_house_10),
	    new IconTableType(R.string.huntingicon, "GRM:171",	"GRM",	R.drawable.grm_hunting_171),
	    new IconTableType(R.string.informationicon, "GRM:157",	"GRM",	R.drawable.grm_information_157),
	    new IconTableType(R.string.intersectionicon, "2",	"Main",	R.drawable.intersection_2),
	    new IconTableType(R.string.landmarkicon, "3",	"Main",	R.drawable.landmark_3),
	    new IconTableType(R.string.leveeicon, "GRM:8240",	"GRM",	R.drawable.grm_levee_8240),
	    new IconTableType(R.string.lighticon, "GRM:12",	"GRM",	R.drawable.grm_light_12),
	    new IconTableType(R.string.livetheatericon, "GRM:8221",	"GRM",	R.drawable.grm_live_theater_8221),
	    new IconTableType(R.string.manoverboardicon, "GRM:21",	"GRM",	R.drawable.grm_man_overboard_21),
	    new IconTableType(R.string.markericon, "Icons:Marker",	"Icons",	R.drawable.icons_marker),
	    new IconTableType(R.string.medicalfacilityicon, "GRM:156",	"GRM",	R.drawable.grm_medical_facility_156),
	    new IconTableType(R.string.milemarkericon, "GRM:8195",	"GRM",	R.drawable.grm_mile_marker_8195),
	    new IconTableType(R.string.mineicon, "GRM:174",	"GRM",	R.drawable.grm_mine_174),
	    new IconTableType(R.string.movietheatericon, "GRM:8210",	"GRM",	R.drawable.grm_movie_theater_8210),
	    new IconTableType(R.string.museumicon, "GRM:8211",	"GRM",	R.drawable.grm_museum_8211),
	    new IconTableType(R.string.navaidambericon, "GRM:22",	"GRM",	R.drawable.grm_navaid_amber_22),
	    new IconTableType(R.string.navaidblackicon, "GRM:23",	"GRM",	R.drawable.grm_navaid_black_23),
	    new IconTableType(R.string.navaidblueicon, "GRM:24",	"GRM",	R.drawable.grm_navaid_blue_24),
	    new IconTableType(R.string.navaidgreenredicon, "GRM:26",	"GRM",	R.drawable.grm_navaid_green_red_26),
	    new IconTableType(R.string.navaidgreenwhiteicon, "GRM:27",	"GRM",	R.drawable.grm_navaid_green_white_27),
	    new IconTableType(R.string.navaidgreenicon, "GRM:25",	"GRM",	R.drawable.grm_navaid_green_25),
	    new IconTableType(R.string.navaidorangeicon, "GRM:28",	"GRM",	R.drawable.grm_navaid_orange_28),
	    new IconTableType(R.string.navaidredgreenicon, "GRM:30",	"GRM",	R.drawable.grm_navaid_red_green_30),
	    new IconTableType(R.string.navaidredwhiteicon, "GRM:31",	"GRM",	R.drawable.grm_navaid_red_white_31),
	    new IconTableType(R.string.navaidredicon, "GRM:29",	"GRM",	R.drawable.grm_navaid_red_29),
	    new IconTableType(R.string.navaidvioleticon, "GRM:32",	"GRM",	R.drawable.grm_navaid_violet_32),
	    new IconTableType(R.string.navaidwhitegreenicon, "GRM:34",	"GRM",	R.drawable.grm_navaid_white_green_34),
	    new IconTableType(R.string.navaidwhiteredicon, "GRM:35",	"GRM",	R.drawable.grm_navaid_white_red_35),
	    new IconTableType(R.string.navaidwhiteicon, "GRM:33",	"GRM",	R.drawable.grm_navaid_white_33),
	    new IconTableType(R.string.oilfieldicon, "GRM:8242",	"GRM",	R.drawable.grm_oil_field_8242),
	    new IconTableType(R.string.parachuteareaicon, "GRM:16395",	"GRM",	R.drawable.grm_parachute_area_16395),
	    new IconTableType(R.string.parkingareaicon, "GRM:158",	"GRM",	R.drawable.grm_parking_area_158),
	    new IconTableType(R.string.pharmacyicon, "GRM:8212",	"GRM",	R.drawable.grm_pharmacy_8212),
	    new IconTableType(R.string.picnicareaicon, "GRM:160",	"GRM",	R.drawable.grm_picnic_area_160),
	    new IconTableType(R.string.pizzaicon, "GRM:8213",	"GRM",	R.drawable.grm_pizza_8213),
	    new IconTableType(R.string.pointicon, "0",	"Main",	R.drawable.point_0),
	    new IconTableType(R.string.postofficeicon, "GRM:8214",	"GRM",	R.drawable.grm_post_office_8214),
	    new IconTableType(R.string.privatefieldicon, "GRM:16389",	"GRM",	R.drawable.grm_private_field_16389),
	    new IconTableType(R.string.pushpinredstring,  "PinRed",	"GRM",	R.drawable.pushpinred),
	    new IconTableType(R.string.pushpingreenstring,  "PinGrn",	"GRM",	R.drawable.pushpingreen),
	    new IconTableType(R.string.pushpinbluestring,  "PinBlue",	"GRM",	R.drawable.pushpinblue),
	    new IconTableType(R.string.pushpinpurplestring,  "PinPrpl",	"GRM",	R.drawable.pushpinpurple),
	    new IconTableType(R.string.pushpinyellowstring,  "PinYlw",	"GRM",	R.drawable.pushpinyellow),
	    new IconTableType(R.string.pushpinorangestring,  "PinOrg",	"GRM",	R.drawable.pushpinorange),
	    new IconTableType(R.string.pushpinblackstring,  "PinBlk",	"GRM",	R.drawable.pushpinblack),
	    new IconTableType(R.string.pushpinwhitestring,  "PinWht",	"GRM",	R.drawable.pushpinwhite),
	    new IconTableType(R.string.pushpingraystring,  "PinGray",	"GRM",	R.drawable.pushpingray),
	    new IconTableType(R.string.pushpinredlgstring,  "PinLRed",	"GRM",	R.drawable.pushpinred),
	    new IconTableType(R.string.pushpingreenlgstring,  "PinLGrn",	"GRM",	R.drawable.pushpingreenlg),
	    new IconTableType(R.string.pushpinbluelgstring,  "PinLBlu",	"GRM",	R.drawable.pushpinbluelg),
	    new IconTableType(R.string.pushpinpurplelgstring,  "PinLPrp",	"GRM",	R.drawable.pushpinpurplelg),
	    new IconTableType(R.string.pushpinyellowlgstring,  "PinLYlw",	"GRM",	R.drawable.pushpinyellowlg),
	    new IconTableType(R.string.pushpinorangelgstring,  "PinLOrg",	"GRM",	R.drawable.pushpinorangelg),
	    new IconTableType(R.string.pushpinblacklgstring,  "PinLBlk",	"GRM",	R.drawable.pushpinblacklg),
	    new IconTableType(R.string.pushpinwhitelgstring,  "PinLWht",	"GRM",	R.drawable.pushpinwhitelg),
	    new IconTableType(R.string.pushpingraylgstring,  "PinLGry",	"GRM",	R.drawable.pushpingraylg),
	    new IconTableType(R.string.radiobeaconicon, "GRM:37",	"GRM",	R.drawable.grm_radio_beacon_37),
	    new IconTableType(R.string.restauranticon, "GRM:11",	"GRM",	R.drawable.grm_food_restaurant_11),
	    new IconTableType(R.string.restaurant2icon, "Icons:Restaurant",	"Icons",	R.drawable.icons_restaurant),
	    new IconTableType(R.string.restrictedareaicon, "GRM:167",	"GRM",	R.drawable.grm_restricted_area_167),
	    new IconTableType(R.string.restroomicon, "GRM:152",	"GRM",	R.drawable.grm_restroom_152),
	    new IconTableType(R.string.rockssummiticon, "GRM:8246",	"GRM",	R.drawable.grm_rocks_summit_8246),
	    new IconTableType(R.string.rvparkicon, "GRM:8215",	"GRM",	R.drawable.grm_rv_park_8215),
	    new IconTableType(R.string.scalesicon, "GRM:8226",	"GRM",	R.drawable.grm_scales_8226),
	    new IconTableType(R.string.scenictouristareaicon, "GRM:161",	"GRM",	R.drawable.grm_scenic_tourist_area_161),
	    new IconTableType(R.string.schoolicon, "GRM:8216",	"GRM",	R.drawable.grm_school_8216),
	    new IconTableType(R.string.seaplanebaseicon, "GRM:16402",	"GRM",	R.drawable.grm_seaplane_base_16402),
	    new IconTableType(R.string.shootingmilitaryicon, "GRM:8241",	"GRM",	R.drawable.grm_shooting_military_8241),
	    new IconTableType(R.string.shoppingareaicon, "GRM:172",	"GRM",	R.drawable.grm_shopping_area_172),
	    new IconTableType(R.string.shorttowericon, "GRM:16392",	"GRM",	R.drawable.grm_short_tower_16392),
	    new IconTableType(R.string.showericon, "GRM:153",	"GRM",	R.drawable.grm_shower_153),
	    new IconTableType(R.string.skiingareaicon, "GRM:162",	"GRM",	R.drawable.grm_skiing_area_162),
	    new IconTableType(R.string.skullandcrossbonesicon, "GRM:14",	"GRM",	R.drawable.grm_skull_and_crossbones_14),
	    new IconTableType(R.string.softfieldicon, "GRM:16390",	"GRM",	R.drawable.grm_soft_field_16390),
	    new IconTableType(R.string.sportsparkicon, "GRM:169",	"GRM",	R.drawable.grm_sports_ball_park_169),
	    new IconTableType(R.string.squaregreenicon, "GRM:15",	"GRM",	R.drawable.grm_green_square_15),
	    new IconTableType(R.string.squareredicon, "GRM:16",	"GRM",	R.drawable.grm_red_square_16),
	    new IconTableType(R.string.squarewhiteicon, "GRM:36",	"GRM",	R.drawable.grm_white_dot_36),
	    new IconTableType(R.string.squareicon, "GRM:20",	"GRM",	R.drawable.grm_square_20),
	    new IconTableType(R.string.stadiumicon, "GRM:8217",	"GRM",	R.drawable.grm_stadium_8217),
	    new IconTableType(R.string.staricon, "Icons:Star",	"Icons",	R.drawable.icons_star),
	    new IconTableType(R.string.stoplighticon, "Icons:Stop Light",	"Icons",	R.drawable.icons_stop_light),
	    new IconTableType(R.string.sunkenwreckicon, "GRM:19",	"GRM",	R.drawable.grm_sunken_wreck_19),
	    new IconTableType(R.string.swimmingareaicon, "GRM:163",	"GRM",	R.drawable.grm_swimming_area_163),
	    new IconTableType(R.string.talltowericon, "GRM:16391",	"GRM",	R.drawable.grm_tall_tower_16391),
	    new IconTableType(R.string.telephoneicon, "GRM:155",	"GRM",	R.drawable.grm_telephone_155),
	    new IconTableType(R.string.tollboothicon, "GRM:8227",	"GRM",	R.drawable.grm_toll_booth_8227),
	    new IconTableType(R.string.trackbackpointicon, "GRM:8196",	"GRM",	R.drawable.grm_tracks_trackback_point_8196),
	    new IconTableType(R.string.trailheadicon, "GRM:175",	"GRM",	R.drawable.grm_trail_head_175),
	    new IconTableType(R.string.treeparkicon, "GRM:159",	"GRM",	R.drawable.grm_tree_park_159),
	    new IconTableType(R.string.truckstopicon, "GRM:176",	"GRM",	R.drawable.grm_truck_stop_176),
	    new IconTableType(R.string.tunnelicon, "GRM:8243",	"GRM",	R.drawable.grm_tunnel_8243),
	    new IconTableType(R.string.ultralightareaicon, "GRM:16394",	"GRM",	R.drawable.grm_ultralight_area_16394),
	    new IconTableType(R.string.waypointicon, "GRM:18",	"GRM",	R.drawable.grm_waypoint_18),
	    new IconTableType(R.string.flagredstring,  "FlagRed",	"GRM",	R.drawable.flagred),
	    new IconTableType(R.string.flaggreenstring,  "FlagGrn",	"GRM",	R.drawable.flaggreen),
	    new IconTableType(R.string.flagbluestring,  "FlagBlue",	"GRM",	R.drawable.flagblue),
	    new IconTableType(R.string.flagcyanstring,  "FlagCyan",	"GRM",	R.drawable.flagcyan),
	    new IconTableType(R.string.flagpurplestring,  "FlagPrpl",	"GRM",	R.drawable.flagpurple),
	    new IconTableType(R.string.flagyellowstring,  "FlagYlw",	"GRM",	R.drawable.flagyellow),
	    new IconTableType(R.string.flagorangestring,  "FlagOrg",	"GRM",	R.drawable.flagorange),
	    new IconTableType(R.string.flagblackstring,  "FlagBlk",	"GRM",	R.drawable.flagblack),
	    new IconTableType(R.string.flagwhitestring,  "FlagWht",	"GRM",	R.drawable.flagwhite),
	    new IconTableType(R.string.flaggraystring,  "FlagGray",	"GRM",	R.drawable.flaggray),
	    new IconTableType(R.string.zooicon, "GRM:8219",	"GRM",	R.drawable.grm_zoo_8219),

	    new IconTableType(R.string.pointorange, "PtOrange",	"Icons",	R.drawable.icons_point_orange),
	    new IconTableType(R.string.pointcyan, "PtCyan",	"Icons",	R.drawable.icons_point_cyan),
	    new IconTableType(R.string.pointgold, "PtGold",	"Icons",	R.drawable.icons_point_gold),
	    new IconTableType(R.string.pointwhite, "PtWhite",	"Icons",	R.drawable.icons_point_white),

	    new IconTableType(R.string.targetstring,  "Trap",	"Icons",	R.drawable.icons_point_cyan),
	};

	/**
	 * Linear scan with case-sensitive equals, so idstr must be non-null or the call throws
	 * NullPointerException. "GRM:8" returns grm_gas_station_8, but "grm:8" matches nothing and
	 * takes the fallback below.
	 */
	public static int getPOIResID(String idstr) {
		for (int i = 0; i < gPWPointIconTable.length; i++)
			if (idstr.equals(gPWPointIconTable[i].idStr)) {
				return gPWPointIconTable[i].iconID;
			}
		// Unknown ids get the same drawable as the "0" row.
		return R.drawable.point_0;
	}

	/**
	 * Returns the row position of the first match. A miss also returns 0, the position of the
	 * first row, so a caller cannot tell a miss from that row.
	 */
	public static int getPOIIndex(String idstr) {
		for (int i = 0; i < gPWPointIconTable.length; i++)
			if (idstr.equals(gPWPointIconTable[i].idStr)) {
				return i;
			}
		return 0;
	}

	/**
	 * Upper bound for the index-based getters, which accept 0 to count-1.
	 */
	public static int getPOICount() {
		return Util.gPWPointIconTable.length;
	}

	/**
	 * Same scan as getPOIResID, returning the title resource instead; a miss gives the title of
	 * the "0" row.
	 */
	public static int getPOITitle(String idstr) {
		for (int i = 0; i < gPWPointIconTable.length; i++)
			if (idstr.equals(gPWPointIconTable[i].idStr)) {
				return gPWPointIconTable[i].nameID;
			}
		return R.string.pointicon;
	}

	/**
	 * Only the upper bound is checked, so index must not be negative. An index past the end
	 * returns "0", which getPOIResID maps to point_0.
	 */
	public static String getPOIIDFromIndex(int index) {
		if (index < gPWPointIconTable.length) {
			return gPWPointIconTable[index].idStr;
		} else {
			return "0";
		}
	}

	/**
	 * Mirrors getPOIIDFromIndex: past the end gives the title of the "0" row; index must not be
	 * negative.
	 */
	public static int getPOITitleFromIndex(int index) {
		if (index < gPWPointIconTable.length) {
			return gPWPointIconTable[index].nameID;
		} else {
			return R.string.pointicon;
		}
	}
	
	/**
	 * Past the end returns 0 rather than a drawable, so callers that pass an unchecked index need
	 * to test for 0.
	 */
	public static int getPOIResIDFromIndex(int index) {
		if (index < gPWPointIconTable.length) {
			return gPWPointIconTable[index].iconID;
		} else {
			return 0;
		}
	}
	
	
	/**
	 * Activity icon table. Row 0 has an empty id and the empty drawable and acts as the "none"
	 * row: title lookups fall back to it, and getActivityIDFromIndex returns its id for an
	 * out-of-range index.
	 */
	private static final IconTableType[] gPWActivityIcons = { 
	    new IconTableType(R.string.pw58notavailablestring, "",	"Icons",	R.drawable.empty),
	    new IconTableType(R.string.flyactivity, "Fly",	"Icons",	R.drawable.activities_smallplane),
	    new IconTableType(R.string.atvactivity, "ATV",	"GRM",	R.drawable.activities_atv),
	    new IconTableType(R.string.autoactivity, "Auto",	"GRM",	R.drawable.activities_car),
	    new IconTableType(R.string.offroadactivity, "OffRoad",	"GRM",	R.drawable.activities_jeep),
	    new IconTableType(R.string.birdactivity, "Bird",	"GRM",	R.drawable.activities_bird),
	    new IconTableType(R.string.boatactivity, "Boat",	"GRM",	R.drawable.activities_boat),
	    new IconTableType(R.string.canoeactivity, "Canoe",	"GRM",	R.drawable.activities_canoe),
	    new IconTableType(R.string.campactivity, "Camp",	"GRM",	R.drawable.activities_camping),
	    new IconTableType(R.string.climbactivity, "Climb",	"GRM",	R.drawable.activities_climbing),
	    new IconTableType(R.string.cycleactivity, "Cycle",	"GRM",	R.drawable.activities_bicycle),
	    new IconTableType(R.string.diveactivity, "Dive",	"GRM",	R.drawable.activities_diving),
	    new IconTableType(R.string.exploreactivity, "Explore",	"GRM",	R.drawable.activities_explore),
	    new IconTableType(R.string.fieldactivity, "Field",	"GRM",	R.drawable.activities_hard_hat),
	    new IconTableType(R.string.fishactivity, "Fish",	"GRM",	R.drawable.activities_fishing),
	    new IconTableType(R.string.geocactivity, "Geoc",	"GRM",	R.drawable.activities_geocache_closed),
	    new IconTableType(R.string.golfactivity, "Golf",	"GRM",	R.drawable.activities_golf),
	    new IconTableType(R.string.gisactivity, "GIS",	"GRM",	R.drawable.activities_mapping),
	    new IconTableType(R.string.glideactivity, "Glide",	"GRM",	R.drawable.activities_glider),
	    new IconTableType(R.string.hikeactivity, "Hike",	"GRM",	R.drawable.activities_hiking),
	    new IconTableType(R.string.hangglactivity, "HangGl",	"GRM",	R.drawable.activities_hang_glider),
	    new IconTableType(R.string.horseactivity, "Horse",	"GRM",	R.drawable.activities_horse),
	    new IconTableType(R.string.huntactivity, "Hunt",	"GRM",	R.drawable.activities_hunting),
	    new IconTableType(R.string.inspectactivity, "Inspect",	"GRM",	R.drawable.activities_inspection),
	    new IconTableType(R.string.kayakactivity, "Kayak",	"GRM",	R.drawable.activities_kayak),
	    new IconTableType(R.string.mapactivity, "Map",	"GRM",	R.drawable.activities_mapping),
	    new IconTableType(R.string.militactivity, "Milit",	"GRM",	R.drawable.activities_military),
	    new IconTableType(R.string.mineactivity, "Mine",	"GRM",	R.drawable.activities_mining),
	    new IconTableType(R.string.motorbikeactivity, "Motorbike",	"GRM",	R.drawable.activities_motorcycle),
	    new IconTableType(R.string.dirtbikeactivity, "Dirtbike",	"GRM",	R.drawable.activities_dirt_bike),
	    new IconTableType(R.string.paraactivity, "Para",	"GRM",	R.drawable.activities_paraglide),
	    new IconTableType(R.string.ptsactivity, "Pts",	"Main",	R.drawable.point_0),
	    new IconTableType(R.string.runactivity, "Run",	"GRM",	R.drawable.activities_run),
	    new IconTableType(R.string.sailactivity, "Sail",	"GRM",	R.drawable.activities_sailboat),
	    new IconTableType(R.string.searchactivity, "Search",	"GRM",	R.drawable.activities_search_rescue),
	    new IconTableType(R.string.skiactivity, "Ski",	"GRM",	R.drawable.activities_ski),
	    new IconTableType(R.string.skydiveactivity, "Skydive",	"GRM",	R.drawable.activities_sky_diving),
	    new IconTableType(R.string.snowbdactivity, "SnowBd",	"GRM",	R.drawable.activities_snowboarder),
	    new IconTableType(R.string.snowmblactivity, "SnowMbl",	"GRM",	R.drawable.activities_snowmobile),
	    new IconTableType(R.string.surveyactivity, "Survey",	"GRM",	R.drawable.activities_survey),
	    new IconTableType(R.string.touractivity, "Tour",	"GRM",	R.drawable.activities_touring),
	    new IconTableType(R.string.trackactivity, "Track",	"GRM",	R.drawable.activities_tracking),
	    new IconTableType(R.string.travelactivity, "Travel",	"GRM",	R.drawable.activities_travelling),
	    new IconTableType(R.string.trainactivity, "Train",	"GRM",	R.drawable.activities_training),
	    new IconTableType(R.string.ultraltactivity, "UltraLt",	"GRM",	R.drawable.activities_ultralite),
	    new IconTableType(R.string.wildlfactivity, "WildLf",	"GRM",	R.drawable.activities_wildlife),
	    new IconTableType(R.string.walkactivity, "Walk",	"GRM",	R.drawable.activities_walk),
	    new IconTableType(R.string.xskiactivity, "XSki",	"GRM",	R.drawable.activities_xski),
	};

	/**
	 * Case-sensitive scan; the empty string matches row 0, which gives the same empty drawable as
	 * a miss. idstr must be non-null.
	 */
	public static int getActivityIconResID(String idstr) {
		for (int i = 0; i < gPWActivityIcons.length; i++)
			if (idstr.equals(gPWActivityIcons[i].idStr)) {
				return gPWActivityIcons[i].iconID;
			}
		// A miss returns the drawable of row 0.
		return R.drawable.empty;
	}

	/**
	 * Returns the first matching row position, or 0 on a miss, which is also the "none" row, so an
	 * unknown id reads as no activity.
	 */
	public static int getActivityIndex(String idstr) {
		for (int i = 0; i < gPWActivityIcons.length; i++)
			if (idstr.equals(gPWActivityIcons[i].idStr)) {
				return i;
			}
		return 0;
	}

	/**
	 * Upper bound for the activity index getters.
	 */
	public static int getActivityIconCount() {
		return Util.gPWActivityIcons.length;
	}

	/**
	 * Title for an id, falling back to row 0's title, so unknown and empty ids show the same text.
	 */
	public static int getActivityIconTitle(String idstr) {
		for (int i = 0; i < gPWActivityIcons.length; i++)
			if (idstr.equals(gPWActivityIcons[i].idStr)) {
				return gPWActivityIcons[i].nameID;
			}
		// Reading row 0 directly rather than a fixed resource keeps the fallback tied to whatever
		// row 0 holds.
		return gPWActivityIcons[0].nameID;
	}

	/**
	 * Past the end gives "", the id of row 0, so getActivityIndex on the result returns 0. index
	 * must not be negative.
	 */
	public static String getActivityIDFromIndex(int index) {
		if (index < gPWActivityIcons.length) {
			return gPWActivityIcons[index].idStr;
		} else {
			return "";
		}
	}

	/**
	 * Past the end gives row 0's title; a negative index throws.
	 */
	public static int getActivityTitleFromIndex(int index) {
		if (index < gPWActivityIcons.length) {
			return gPWActivityIcons[index].nameID;
		} else {
			return gPWActivityIcons[0].nameID;
		}
	}
	
	/**
	 * Past the end gives 0, which is not row 0's drawable, unlike the id and title getters.
	 */
	public static int getActivityResIDFromIndex(int index) {
		if (index < gPWActivityIcons.length) {
			return gPWActivityIcons[index].iconID;
		} else {
			return 0;
		}
	}

	// get UID of a device
	public static String getUID(Context ctx) {
		// if we already have it, don't ask again
		if (gUIDstr.length() > 0) {
			// Any non-empty value, including one of the fixed values set below after a failure, is
			// returned without asking the system again.
			return gUIDstr;
		} else {
			// give it a default - just in case
			gUIDstr = "200142206B";
		}

		// The fixed value set just above stays in place if ANDROID_ID comes back null, and that
		// value is then cached.
		try {
			// ANDROID_ID is read through the context's ContentResolver, so ctx must be non-null.
			String uid = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (uid != null) {
				Globals.LogD("PathAway","UID: " + uid);
				// Builds whose fingerprint starts with "generic" get a fixed id instead of the
				// system value.
				if (Build.FINGERPRINT.startsWith("generic")) {
					gUIDstr = "200142206E";
				}  else { 
					// Uppercases and keeps the first ten characters, so "a1b2c3d4e5f60789" becomes
					// "A1B2C3D4E5". An id shorter than ten characters makes substring throw, which
					// lands in the catch below.
					gUIDstr = uid.toUpperCase().substring(0, 10);
				}
			}
		} catch (Exception e) {
			Log.e("PathAway","getUID:",e);
			// Any exception above, including a short id, leaves this fixed value cached for later
			// calls.
			gUIDstr = "200142206C";
		}

		return gUIDstr;
	}

	/**
	 * Deletes everything inside strFolder but not strFolder itself. Returns 0 when every direct
	 * child was deleted, or when the path cannot be listed, and -1 when a direct child could not
	 * be deleted.
	 */
	public static int iEraseAllFilesInFolder(String strFolder) {
		File folder = new File(strFolder);

		// listFiles returns null when the path is not a directory or cannot be read, which the
		// next check turns into 0.
		File[] files = folder.listFiles();
		if (files == null)
			return 0;
		int result = 0;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// Empties the subfolder first so the delete below can succeed. The recursive
				// result is ignored, but a subfolder left non-empty fails its own delete and sets
				// -1 here.
				iEraseAllFilesInFolder(files[i].getAbsolutePath());
			}

			// Runs for files and folders alike; a folder is only removed if the recursion above
			// emptied it.
			if (files[i].delete() == false) {
				// we couldn't delete it
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Reads the setting written by saveUseBackgroundThreadForImport ("1" or "0") and sets the
	 * global flag to value != 0. If the key is absent the flag keeps its current value; a
	 * non-numeric value makes parseInt throw NumberFormatException.
	 */
	public static void getUseBackgroundThreadForImport(Activity activity) {
		String strValue = iRegGetString(activity, null, "useBackgroundThreadForImport", 0);
		if(strValue!=null) {
			int value = Integer.parseInt(strValue);
			Globals.useBackgroundThreadForImport = (value!=0);
		}
	}
	
	public static void saveUseBackgroundThreadForImport(Activity activity) {
		// Stores the flag as "1" or "0", the form getUseBackgroundThreadForImport parses.
		iRegSetString(activity, null, "useBackgroundThreadForImport", Integer.toString(Globals.useBackgroundThreadForImport?1:0));
	}
	
	/**
	 * szKeyPath and fsVersion are not read, so every key lives flat in the single "PathAway"
	 * preferences file opened with mode 0. Returns null when the key has never been written.
	 */
	public static String iRegGetString(Activity activity, String szKeyPath, String szValue, int fsVersion) {
		String szRet = null;
		SharedPreferences settings = activity.getSharedPreferences("PathAway", 0);
		szRet = settings.getString(szValue, null);
		return (szRet);				
	}

	/**
	 * Writes szData under key szValue in the same "PathAway" file that iRegGetString reads.
	 * szKeyPath is not read.
	 */
	public static boolean iRegSetString(Activity activity, String szKeyPath, String szValue, String szData) {
		SharedPreferences settings = activity.getSharedPreferences("PathAway", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(szValue, szData);
		// we need to do this to save it!
		editor.commit();
		// Returns true whatever commit reported.
		return true;
	}

	/**
	 * Title resources for the alarm sounds, in the same order as gWaveList. This array has 18
	 * entries and gWaveList has 17, so the last title, index 17, has no matching gWaveList entry
	 * and getSoundIDByIndex(17) is clamped to index 0.
	 */
	private static int[] gWaveTitleList = {R.string.highpitch1audio,
				R.string.highpitch2audio, R.string.highpitch3audio,
				R.string.lowpitch1audio, R.string.lowpitch2audio, R.string.lowpitch3audio,
				R.string.mediumpitch1audio, R.string.mediumpitch2audio, R.string.mediumpitch3audio,
				R.string.doublehighpitch1audio,
				R.string.med1thenhigh3audio, R.string.med2thenhigh1audio, R.string.med2thenlow1audio,
				R.string.high1thenhigh3audio, R.string.high1thenmed2audio,
				R.string.doublethenhigh3audio, R.string.doublethenmed2audio,
				R.string.soundfileaudio
		};

	/**
	 * Alarm sound names. The first ten are single samples in the same order as gWaveListID; the
	 * rest are comma-separated sequences of those names played one after another. For example,
	 * index 12, "beepmed2,beeplow1", splits into "beepmed2" at index 7 and "beeplow1" at index 4,
	 * which select R.raw.beepmed2 and R.raw.beeplow1.
	 */
	private static String[]  gWaveList ={ "beephigh1", "beephigh2", "beephigh3",
		"beeplow", "beeplow1", "beeplow2" , 
		"beepmed1", "beepmed2", "beepmed3",
		"doublebeephigh1",
		"beepmed1,beephigh3","beepmed2,beephigh1","beepmed2,beeplow1",
		"beephigh1,beephigh3","beephigh1,beepmed2",
		"doublebeephigh1,beephigh3","doublebeephigh1,beepmed2"
	};

	/**
	 * Raw resources for the ten single-sample names at the start of gWaveList. A name's position
	 * in gWaveList is used directly as its position here, so both arrays must keep the same order.
	 */
	private static int[] gWaveListID = {R.raw.beephigh1,
		R.raw.beephigh2, R.raw.beephigh3,
		R.raw.beeplow, R.raw.beeplow1, R.raw.beeplow2, 
		R.raw.beepmed1, R.raw.beepmed2, R.raw.beepmed3,
		R.raw.doublebeephigh1};
	
	/**
	 * Counts gWaveList (17), not gWaveTitleList (18).
	 */
	public static int getSoundListCount() {
		return gWaveList.length;
	}

	/**
	 * Out-of-range indexes, negative ones included, are clamped to 0, so they give the first title
	 * rather than throwing.
	 */
	public static int getSoundTitleByIndex(int index) {
		if(index<0 || index>=gWaveTitleList.length)
			index = 0;
		return gWaveTitleList[index];
	}

	/**
	 * Returns the array itself, so a caller that writes into it changes the titles for every other
	 * caller.
	 */
	public static int[] getSoundTitleList() {
		return gWaveTitleList;
	}

	/**
	 * Same clamping as getSoundTitleByIndex, so an invalid index gives "beephigh1".
	 */
	public static String getSoundIDByIndex(int index) {
		if(index<0 || index>=gWaveList.length)
			index = 0;
		return gWaveList[index];
	}

	/**
	 * Exact match against whole entries, so it finds both single names and full sequences:
	 * "beepmed1,beephigh3" returns 10, "beepmed1" returns 6, and anything else returns -1.
	 */
	public static int findAlarmSoundIndex(String soundtitle) {
		int index = 0;
		for(String s:gWaveList) {
			if(s.equals(soundtitle)) {
				return index;
			}
			index++;
		}
		return -1; // unknown name
	}

	/**
	 * Plays one part, startIndex, of gWaveList entry listindex. The load callback then calls this
	 * method again with startIndex+1, so a sequence plays part by part, each through a new
	 * SoundPool. The Thread object is only used as a Runnable: runOnUiThread calls its run on the
	 * UI thread and never starts it as a thread.
	 */
	public static void playSoundResourceIndex(final Activity activity,final int listindex,final int startIndex) {
        activity.runOnUiThread(new Thread() {
            public void run() {
				// A negative index, such as the -1 returned by findAlarmSoundIndex for an unknown
				// name, plays nothing.
				if (listindex < 0) {
					return;
				}
				// A single name yields a one-element array, so the chain below stops after that
				// one part.
				String[] soundList = gWaveList[listindex].split(",");
				if(soundList.length<=0)
					return;

				// Maps the part's name back to its position in gWaveList, which is also its
				// position in gWaveListID. For part "beephigh3" this gives 2, and so
				// R.raw.beephigh3.
				int resourceIndex = Util.findAlarmSoundIndex(soundList[startIndex]);

				// Makes the hardware volume keys control the music stream that the pool plays on.
				activity.setVolumeControlStream (AudioManager.STREAM_MUSIC);

				// Each part gets its own pool, up to 10 streams, with a source quality of 0.
				// Playback starts only when the sample has finished loading, and the pool is
				// released after it.
				final SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
				// play each part of a combined sound once loaded, then chain to the next part
				soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				// Runs once the sample queued by load below has finished loading; only then can
				// play succeed.
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
				int status) {
					try {
						// The stream volume is turned into a 0 to 1 ratio for both channels; with
						// a current volume of 7 and a maximum of 15, each channel plays at about
						// 0.47.
						AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
						if (audioManager == null) return;
						float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						float leftVolume = curVolume / maxVolume;
						float rightVolume = curVolume / maxVolume;
						int priority = 1;
						int no_loop = 0;
						float normal_playback_rate = 1f;

						// Loop 0 plays the sample once, at normal rate and priority 1; the
						// returned stream id is not kept.
						soundPool.play(sampleId, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
						Globals.LogD("PathAway","Played sound" + startIndex);
						// Each part is a short beep, so its pool is released well after it has
						// played.
						new Handler().postDelayed(new Runnable() {
							// Runs 3000 ms after play and frees this pool; each part owns its own
							// pool, so releasing it does not affect the next part.
							public void run() {
								soundPool.release();
							}
						}, 3000);
						// For "beephigh1,beepmed2", the call with startIndex 0 plays beephigh1,
						// waits 500 ms, then calls with 1. That call plays beepmed2, and since 1
						// equals length-1, the chain ends there.
						if (startIndex < soundList.length - 1) {
							Thread.sleep(500);
							playSoundResourceIndex(activity,listindex,startIndex+1);
						}
					} catch (java.lang.ClassCastException cce) {
						Log.e("PathAway", "AudioManager ClassCastException", cce);
					} catch (Exception e) {
						Log.e("PathAway", "AudioManager Exception", e);
					}
				}
				});

				// Queues the load that fires onLoadComplete above; playback never happens in this
				// method itself.
				if (gWaveListID[resourceIndex] != 0) {
					try {
						// Load is asynchronous; the returned sample id comes back to the callback
						// as sampleId.
						int id = soundPool.load(activity, gWaveListID[resourceIndex], 1);
						Globals.LogD("PathAway","load sound: " + resourceIndex + " ID="+id);
					} catch (Exception e) {
						Log.e("PathAway", "playSoundResource load " + resourceIndex + " failed");
						// On a failed load the callback never fires, so the pool is released here
						// instead.
						soundPool.release();
					}
				}
        	}
        });
    }

	/**
	 * Plays a whole alarm by name, starting its chain at part 0. Names not in gWaveList give -1
	 * and play nothing.
	 */
	public static void playSoundResource(Activity activity, String soundTitle) {

		int resourceIndex = findAlarmSoundIndex(soundTitle);
		if (resourceIndex >= 0) {
			playSoundResourceIndex(activity,resourceIndex,0);
		}
	}
	
	/** The player of the last sound file, held so that it is not collected while it plays. */
	private static MediaPlayer   mPlayer = null;

	/**
	 * Plays an arbitrary file through a new MediaPlayer. prepare() blocks until the file is ready,
	 * and any failure is only logged. The player is released when the file ends or fails.
	 */
	public static void playSoundFile(String fullFilePath) {
		// Each call replaces mPlayer. An earlier player is not released here but by its own
		// completion listener once it finishes.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(fullFilePath);
			mPlayer.prepare();
			// The listener releases the player passed to it, which stays correct even after
			// mPlayer has been replaced by a later call.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			// start only runs after prepare succeeded; either catch below releases the player
			// instead.
			mPlayer.start();
		} catch (IOException e) {
			mPlayer.release();
			Log.e("PathAway", "playSoundFile prepare() failed");
		} catch (Exception e) {
			mPlayer.release();
			Log.e("PathAway", "playSoundFile prepare() failed");
		}
	}

	/**
	 * Shifts the HSV value component, which runs from 0 to 1, by fraction, steps the other way if
	 * that goes out of range, and uses 0.25 if it is still not positive.
	 */
	public static int adjustColorBrightness(int color, float fraction) {
		// hsv[2] is the value component, from 0 to 1, that this method shifts.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float v = hsv[2] + fraction;
		// 0.9 with fraction 0.2 gives 1.1, so it steps the other way to 0.7. Exactly 1 or 0 also
		// triggers the reverse step, so white with fraction 0.1 becomes 0.9.
		if(v>=1 || v<=0) {
			// can't get brighter, try darker
			v = hsv[2] - fraction;
		}
		// Covers a reverse step that is still not positive: black with fraction 0 stays at 0 and
		// becomes 0.25, and 0.1 with fraction -0.3 gives -0.2, then 0.4.
		if(v<=0) // to much, mute it
			v = 0.25f;
		hsv[2] = v;
		// Keeps the input's alpha byte and takes only RGB from HSVToColor, whose result is opaque.
		// For example, 0x80FF0000 with fraction 0.2 goes from 1.2 to 0.8, RGB 0xCC0000, and the
		// result is 0x80CC0000.
		return color & 0xff000000 | Color.HSVToColor(hsv) &  0x00ffffff;
	}
}
