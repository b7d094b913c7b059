package com.zalvaren.cityguide.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A booking address of one item. It is removed with its item by the cascade.
 */
@DatabaseTable(tableName = "booking_addresses")
public class BookingAddress {

    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public String address;

    /**
     * The column definition replaces the generated one to add the cascading key; SQLite applies it
     * only with foreign keys switched on.
     */
    @DatabaseField(columnDefinition = "integer references items(`id`) on update cascade on delete cascade",
            index = true, foreign = true, foreignAutoRefresh = true, columnName = "item_id")
    public Item item;
}
