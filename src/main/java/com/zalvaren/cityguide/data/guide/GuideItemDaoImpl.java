/*
 * ORMLite DAO for GuideItem, chosen by the daoClass on its table annotation, with node_id queries
 * in which getFirstByNodeId builds on getByNodeId. Both let SQLException reach the caller.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class GuideItemDaoImpl extends BaseDaoImpl<GuideItem, Integer> implements GuideItemDao {
		
	public GuideItemDaoImpl(Class<GuideItem> dataClass) throws SQLException {
		super(dataClass);		
	}
	public GuideItemDaoImpl(ConnectionSource connectionSource, Class<GuideItem> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	public GuideItemDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<GuideItem> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}
	
	// Returns null instead of an empty list when nothing matches
	@Override
	public List<GuideItem> getByNodeId(long id) throws SQLException {
		List<GuideItem> ret = null;
		QueryBuilder<GuideItem, Integer> builder = queryBuilder();
		Where<GuideItem, Integer> where = builder.where();
		where.eq("node_id", id);
			    
		PreparedQuery<GuideItem> query = builder.prepare();
		ret = query(query);
		
		return ret.isEmpty() ? null : ret;
	}
	@Override
	public GuideItem getFirstByNodeId(long id) throws SQLException {
		List<GuideItem> lst = getByNodeId(id);
		// get(0) cannot fail here, since getByNodeId returns either null or a non-empty list; with
		// several matches, the first row of an unordered query is taken.
		return (null != lst) ? lst.get(0) : null; 
	}
}
