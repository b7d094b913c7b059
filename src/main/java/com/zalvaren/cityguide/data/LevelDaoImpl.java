/*
 * Serves Level rows through ORMLite and adds a query for root levels, those with no parent,
 * stamping each one with a caller-supplied identifier. It also carries a mutable name, which every
 * constructor sets to this class's fully qualified name.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class LevelDaoImpl extends BaseDaoImpl<Level, Integer> implements LevelDao {
    private String mName;

    public LevelDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Level> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
        this.mName = LevelDaoImpl.class.getName();
    }

    public LevelDaoImpl(ConnectionSource connectionSource, Class<Level> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        this.mName = LevelDaoImpl.class.getName();
    }

    public LevelDaoImpl(Class<Level> dataClass) throws SQLException {
        super(dataClass);
        this.mName = LevelDaoImpl.class.getName();
    }

    @Override
    public List<Level> getTopLevels(String identifier) {

        try {
            QueryBuilder<Level, Integer> qb = queryBuilder();
            Where<Level, Integer> where = qb.where();
            where.isNull("parent_id");
            List<Level> levels = query(qb.prepare());
            for (Level currentLevel : levels) {
                currentLevel.setIdentifier(identifier);
            }
            return levels;
        } catch (SQLException e1) {

        }
        // This is reached only after a query failure, which is swallowed. The returned empty list
        // is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

}
