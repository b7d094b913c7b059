/*
 * Looks up items by their data-source id, optionally also requiring an exact duration_to match,
 * and returns the first matching row or null.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;

/**
 * Item DAO implementation.
 *
 */
public class ItemDaoImpl extends BaseDaoImpl<Item, Integer> implements ItemDao {

    public ItemDaoImpl(Class<Item> dataClass) throws SQLException {
        super(dataClass);
    }

    public ItemDaoImpl(ConnectionSource connectionSource, Class<Item> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ItemDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Item> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public Item getByDataSourceId(int dataSourceId) {
        // A null date skips the duration_to condition, so only id_datasource is filtered.
        return getByDataSourceIdAndDate(dataSourceId, null);
    }

    @Override
    public Item getByDataSourceIdAndDate(int dataSourceId, Date date_to) {
        Item result = null;
        try {
            QueryBuilder<Item, Integer> qb = queryBuilder();
            Where<Item, Integer> where = qb.where();
            where.eq("id_datasource", dataSourceId);
            if (date_to != null) {
                where.and().eq("duration_to", date_to);
            }
            // With no orderBy, the database decides which of several matching rows comes first; no
            // match yields null.
            result = queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }
}
