/*
 * Maps one tagged phone number of an item to phone_numbers; the indexed item_id links it to its
 * item, and deleting the item deletes its numbers.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "phone_numbers")
public class Phone {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String tag;

    @DatabaseField
    public String number;

    @DatabaseField(columnDefinition = "integer references items(`id`) on update cascade on delete cascade",
            index = true, foreign = true, foreignAutoRefresh = true, columnName = "item_id")
    public Item item;
}
