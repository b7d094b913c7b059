/*
 * ORMLite DAO for GuideCategory, selected by the daoClass attribute on its table annotation;
 * getCategories hides database errors, while getByName passes them to the caller.
 */
package com.zalvaren.cityguide.data.guide;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class GuideCategoryDaoImpl extends BaseDaoImpl<GuideCategory, Integer> implements GuideCategoryDao{
	 private final static String TAG = GuideCategoryDaoImpl.class.getName();


	public GuideCategoryDaoImpl(Class<GuideCategory> dataClass) throws SQLException {
		super(dataClass);
	}
	public GuideCategoryDaoImpl(ConnectionSource connectionSource, Class<GuideCategory> dataClass) throws SQLException {
		super(connectionSource, dataClass);		
	}
	public GuideCategoryDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<GuideCategory> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}
	
	public List<GuideCategory> getCategories() {
			List<GuideCategory> results = null;
			try {		
				QueryBuilder<GuideCategory, Integer> builder = queryBuilder();
				// Roots are the rows whose parent is null; parent_id is ORMLite's default column
				// name for the parent field.
				builder.where().isNull("parent_id");
				    
				PreparedQuery<GuideCategory> query = builder.prepare();
				results = query(query);
				
			} catch (SQLException ex) {
				Log.e(TAG, ex.getMessage(), ex);
				results = Collections.emptyList();
			} 	
			return results;
	} 
	public GuideCategory getByName(String name) throws SQLException{
		QueryBuilder<GuideCategory, Integer> queryBuilder = queryBuilder();		
		Where<GuideCategory, Integer> where = queryBuilder.where();
		where.in("name", name);
		
		List<GuideCategory> list = query(queryBuilder.prepare());
		// With duplicates, the first row of an unordered query is returned; no match gives null.
		return list.isEmpty() ? null : list.get(0);
	}
}
