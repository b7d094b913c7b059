/*
 * Maps a node of the guide's level tree to the levels table through ORMLite, with LevelDaoImpl as
 * its DAO. Levels nest through a self-referencing parent, and each one holds lazily loaded child
 * levels and items. It exposes this tree through ILevel and reports itself as ItemType.LEVEL for
 * GenericItem.
 */
package com.zalvaren.cityguide.data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable(daoClass = LevelDaoImpl.class, tableName = "levels")
public class Level implements ILevel, GenericItem {

    /**
     * allowGeneratedIdInsert lets an insert keep an id already set on the object instead of always
     * taking a generated one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    int id;
    /**
     * The parent is null for top-level nodes. ORMLite names this foreign column parent_id, which
     * LevelDaoImpl.getTopLevels filters on, and removing a parent cascades to its whole subtree.
     */
    @DatabaseField(canBeNull = true, index = true,
            columnDefinition = "integer references levels (`id`) on update cascade on delete cascade", foreign = true,
            foreignAutoRefresh = true)
    Level parent;
    @DatabaseField(columnName = "sort_order")
    int sort_order;
    @DatabaseField
    String title;
    @DatabaseField
    String subTitle;
    @DatabaseField
    String image;
    @DatabaseField
    Type type;
    /**
     * Children come back ordered by sort_order and are matched through their parent field.
     */
    @ForeignCollectionField(eager = false, orderColumnName = "sort_order", foreignFieldName = "parent")
    ForeignCollection<Level> children;
    @ForeignCollectionField(eager = false)
    ForeignCollection<Item> items;

    public Level() {

    }

    public Level(String myTitle, String mySub_Title, String myImageName) {
        title = myTitle;
        subTitle = mySub_Title;
        image = myImageName;
    }


    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String toString() {
        return title + ", " + image;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public ILevel getParent() {
        return parent;
    }

    public ForeignCollection<? extends ILevel> getChildren() {
        return children;
    }

    public String getImage() {
        return image;
    }

    public int getSort_order() {
        return sort_order;
    }

    public Type getType() {
        return type;
    }

    public Collection<Item> getItems() {

        return items;
    }

    public enum Type {
        NODE(0), EVENT_LEAF(1), HOTEL_LEAF(2), ITEM_LEAF(3), GUIDE(4);

        private final int code;

        Type(int val) {
            code = val;
        }

        int getCode() {
            return code;
        }
    }

    /**
     * The identifier is not persisted. LevelDaoImpl.getTopLevels sets it on the levels it returns,
     * and levels loaded any other way report null until setIdentifier is called.
     */
    private String daoIdentifier;

    public void setIdentifier(String id) {
        daoIdentifier = id;
    }

    @Override
    public String getIdentifier() {

        return daoIdentifier;
    }

    @Override
    public ItemType getExploreItemType() {
        return ItemType.LEVEL;
    }

    @Override
    public String getName() {
        return title;
    }
}
