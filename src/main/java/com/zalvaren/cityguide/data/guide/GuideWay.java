/*
 * Maps the way table. Each row belongs to one street, and its cascading foreign key removes or
 * updates the row along with that street. The row owns a lazily loaded collection of GuideNode
 * rows linked through their parent field. Identity rests on node_id alone, which the column also
 * keeps unique.
 */
package com.zalvaren.cityguide.data.guide;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "way")
public class GuideWay
{
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, index = true, columnDefinition = "integer not null references street (`id`) on update cascade on delete cascade")
    public GuideStreet street;

    @DatabaseField(canBeNull = false, unique = true)
    public long node_id;

    @DatabaseField(canBeNull = false)
    public boolean area;

    @ForeignCollectionField(eager = false, foreignFieldName = "parent")
    public ForeignCollection<GuideNode> nodes;

    public String toString()
    {
        return "GuideWay(" + street.name + "," + node_id + ")";
    }

    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof GuideWay)) return false;
        GuideWay other = (GuideWay) obj;
        return node_id == other.node_id;
    }

    /**
     * Truncates node_id to an int, so equal node_ids always give equal hashes, which keeps this
     * consistent with equals.
     */
    public int hashCode()
    {
        return (int) node_id;
    }
}
