package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.Dao;

import java.util.Date;

/**
 * DAO for items that adds lookups by the id the datasource gave, besides the generated primary
 * key.
 */
public interface ItemDao extends Dao<Item, Integer> {
    /**
     * get one item identified by the id of the datasource
     */
    Item getByDataSourceId(int dataSourceId);

    /**
     * get one item identified by datasource id and with the attached duration_to
     */
    Item getByDataSourceIdAndDate(int dataSourceId, Date date_to);
}
