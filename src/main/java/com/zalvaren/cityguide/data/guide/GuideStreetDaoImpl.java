/*
 * Provides ORMLite data access for GuideStreet rows with Integer ids. It adds two lookups to the
 * inherited BaseDaoImpl operations: one street by exact name, and every street that has no parent.
 * The three constructors only forward their arguments to BaseDaoImpl.
 */
package com.zalvaren.cityguide.data.guide;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class GuideStreetDaoImpl extends BaseDaoImpl<GuideStreet, Integer> implements GuideStreetDao
{

    private final static String TAG = GuideStreetDaoImpl.class.getName();

    public GuideStreetDaoImpl(Class<GuideStreet> dataClass) throws SQLException
    {
        super(dataClass);
    }

    public GuideStreetDaoImpl(ConnectionSource connectionSource, Class<GuideStreet> dataClass) throws SQLException
    {
        super(connectionSource, dataClass);
    }

    public GuideStreetDaoImpl(ConnectionSource connectionSource,
            DatabaseTableConfig<GuideStreet> tableConfig) throws SQLException
    {
        super(connectionSource, tableConfig);
    }

    /**
     * Builds the query around an unbound SelectArg and sets the name just before running it, so
     * the value reaches the database as a bound parameter. Returns the first match, or null when
     * nothing matches; SQLException propagates to the caller.
     */
    @Override
    public GuideStreet getByName(String name) throws SQLException
    {
        QueryBuilder<GuideStreet, Integer> queryBuilder = queryBuilder();
        Where<GuideStreet, Integer> where = queryBuilder.where();
        SelectArg selectArg = new SelectArg();
        where.eq("name", selectArg);
        PreparedQuery<GuideStreet> preparedQuery = queryBuilder.prepare();

        selectArg.setValue(name);
        List<GuideStreet> streets = query(preparedQuery);
        if (streets.isEmpty()) return null;
        return streets.get(0);
    }

    /**
     * Selects streets whose parent_id column is null. A failed query is logged and turned into an
     * empty list, so callers get no exception from this method.
     */
    @Override
    public List<GuideStreet> getTopLevel()
    {
        List<GuideStreet> streets = null;
        try
        {
            QueryBuilder<GuideStreet, Integer> queryBuilder = queryBuilder();
            queryBuilder.where().isNull("parent_id");
            streets = query(queryBuilder.prepare());
        }
        catch (SQLException e)
        {
            Log.e(TAG, e.getMessage(), e);
            return Collections.emptyList();
        }
        return streets;
    }
}
