/*
 * Category DAO keyed by Integer id, adding a root-category listing and a lookup by exact name.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface GuideCategoryDao extends Dao<GuideCategory, Integer>{	
	public List<GuideCategory> getCategories();
	public GuideCategory getByName(String name) throws SQLException;
}
