/*
 * Maps one guide entry to the items table through ORMLite, with ItemDaoImpl as its DAO. Each row
 * hangs under a Level through parent_id. Child tables such as phone_numbers and prices point back
 * to it through their item_id column, and ORMLite exposes them here as lazily loaded foreign
 * collections. The class also fills the shared GenericItem role, reporting itself as ItemType.ITEM
 * with its title as the name, and copyItem lets one instance take over another's loaded state.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(daoClass = ItemDaoImpl.class, tableName = "items")
public class Item implements Serializable, GenericItem {

    private static final long serialVersionUID = -1447600300571446346L;
    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(dataType = DataType.INTEGER)
    public int id_datasource;
    /**
     * Deleting or renumbering the parent level cascades to this row, and foreignAutoRefresh makes
     * ORMLite load the full Level whenever an item is read.
     */
    @DatabaseField(columnDefinition =
            "integer references levels(`id`) on update cascade on delete cascade", foreign = true,
            columnName = "parent_id", foreignAutoRefresh = true)
    public Level parent;
    @DatabaseField(index = true)
    public String title;
    @DatabaseField
    public String thumbnail_name;
    @DatabaseField
    public String address;
    @DatabaseField
    public String opening_hours;
    /**
     * DATE_STRING stores both duration dates as formatted text in their columns rather than as
     * numbers.
     */
    @DatabaseField(dataType = DataType.DATE_STRING)
    public Date duration_from;
    @DatabaseField(dataType = DataType.DATE_STRING)
    public Date duration_to;

    @DatabaseField
    public int rating;
    @DatabaseField
    public String location_lat;
    @DatabaseField
    public String location_lon;
    @DatabaseField
    public String content_heading;
    @DatabaseField
    public String content_text;
    /**
     * It has no annotation, so it is never persisted and stays null on loaded items until code
     * sets it; copyItem does not carry it over.
     */
    public String daoIdentifier;
    /**
     * This collection is lazy, so the images are queried when the collection is iterated, not when
     * the item loads.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Image> images;
    @ForeignCollectionField()
    public ForeignCollection<Phone> phone_numbers;
    @ForeignCollectionField
    public ForeignCollection<Email> email_addresses;
    @ForeignCollectionField
    public ForeignCollection<Fax> fax_numbers;

    @ForeignCollectionField
    public ForeignCollection<InternetAddress> internet_addresses;

	@ForeignCollectionField
	public ForeignCollection<BookingAddress> booking_addresses;


    @ForeignCollectionField
    public ForeignCollection<Price> prices;

    @Override
    public String toString() {

        String title_s = "Item: " + this.title + " (id=" + this.id + ")" + "\n";
        String imageStr = " thumbnail = " + this.thumbnail_name + "\n";
        String latStr = " latitude = " + this.location_lat + "\n";
        String lonStr = " longitude = " + this.location_lon + "\n";
        String contentHead = " content:heading = " + this.content_heading + "\n";
        String contentStr = " content:text = " + this.content_text + "\n";

        return title_s + imageStr + latStr + lonStr + contentHead + contentStr;

    }

    public int getId() {
        return id;
    }

    /**
     * Lets callers that hold a GenericItem tell an Item from a Level, which returns ItemType.LEVEL
     * instead.
     */
    @Override
    public ItemType getExploreItemType() {
        return ItemType.ITEM;
    }

    /**
     * Copies every persisted field, including id, so this instance then refers to the other's row;
     * the foreign collections are shared references, not new collections.
     */
    public void copyItem(Item other) {
        this.id= other.id;
		this.id_datasource = other.id_datasource;
        this.title = other.title;
        this.thumbnail_name = other.thumbnail_name;
		this.location_lat = other.location_lat;
        this.location_lon = other.location_lon;
        this.address = other.address;
        this.content_heading = other.content_heading;
        this.content_text = other.content_text;
        this.opening_hours = other.opening_hours;
        this.duration_from = other.duration_from;
        this.duration_to = other.duration_to;
        this.rating = other.rating;
        this.parent = other.parent;
        this.images = other.images;
        this.phone_numbers = other.phone_numbers;
        this.email_addresses = other.email_addresses;
        this.fax_numbers = other.fax_numbers;
        this.internet_addresses = other.internet_addresses;
        this.booking_addresses = other.booking_addresses;
        this.prices = other.prices;
    }


    @Override
    public String getName() {
        return title;
    }

}
