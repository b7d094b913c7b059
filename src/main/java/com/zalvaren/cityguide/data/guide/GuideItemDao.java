/*
 * Item DAO keyed by Integer id, adding lookups of all items, or of the first item, sharing a
 * node_id.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface GuideItemDao extends Dao<GuideItem, Integer>{
	public List<GuideItem> getByNodeId(long id) throws SQLException;
	public GuideItem getFirstByNodeId(long id) throws SQLException;
}
