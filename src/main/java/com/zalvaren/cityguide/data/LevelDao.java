/*
 * Declares the level DAO's lookup of root levels tagged with an identifier.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.Dao;

import java.util.List;

public interface LevelDao extends Dao<Level, Integer> {

    List<Level> getTopLevels(String identifier);
}
