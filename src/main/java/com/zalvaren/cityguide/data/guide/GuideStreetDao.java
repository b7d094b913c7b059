/*
 * Street DAO keyed by Integer id, declaring getTopLevel and a lookup by name that may throw
 * SQLException.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface GuideStreetDao extends Dao<GuideStreet, Integer>{	
	public List<GuideStreet> getTopLevel();
	public GuideStreet getByName(String name) throws SQLException;
}
