package com.zalvaren.cityguide.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A fax number of one item. It is removed with its item by the cascade.
 */
@DatabaseTable(tableName = "fax_numbers")
public class Fax {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String number;

    /**
     * The cascade clauses delete this row with its item and follow a change of the item's id.
     */
    @DatabaseField(columnDefinition = "integer references items(`id`) on update cascade on delete cascade",
            index = true, foreign = true, foreignAutoRefresh = true, columnName = "item_id")
    public Item item;
}
