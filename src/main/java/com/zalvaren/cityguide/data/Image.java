package com.zalvaren.cityguide.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image file of one item; the file lies in the images folder that BitmapLoader names. It is
 * removed with its item by the cascade.
 */
@DatabaseTable(tableName = "images")
public class Image {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String image;

    /**
     * The cascade clauses drop this row with its item and follow a change of the item's id. The
     * index serves lookups by item.
     */
    @DatabaseField(columnDefinition = "integer references items(`id`) on update cascade on delete cascade",
            index = true, foreign = true, foreignAutoRefresh = true, columnName = "item_id")
    public Item item;
}
