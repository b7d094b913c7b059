/*
 * Maps one key and value pair of an item's prices to the prices table; rows stay with their item
 * through item_id and are deleted with it.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "prices")
public class Price {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String key;

    @DatabaseField
    public String value;

    @DatabaseField(columnDefinition = "integer references items(`id`) on update cascade on delete cascade",
            index = true, foreign = true, foreignAutoRefresh = true, columnName = "item_id")
    public Item item;

}
