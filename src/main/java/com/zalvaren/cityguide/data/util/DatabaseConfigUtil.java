/*
 * Generates ORMLite's table configuration from the annotated entity classes and is run as a
 * standalone program through main. main hands the class list to the inherited writeConfigFile,
 * which writes ormlite_config.txt. ORMLite can load that file in place of processing the
 * annotations.
 */
package com.zalvaren.cityguide.data.util;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.zalvaren.cityguide.data.BookingAddress;
import com.zalvaren.cityguide.data.Email;
import com.zalvaren.cityguide.data.Fax;
import com.zalvaren.cityguide.data.Image;
import com.zalvaren.cityguide.data.InternetAddress;
import com.zalvaren.cityguide.data.Item;
import com.zalvaren.cityguide.data.Level;
import com.zalvaren.cityguide.data.Phone;
import com.zalvaren.cityguide.data.Price;
import com.zalvaren.cityguide.data.RoutePoint;
import com.zalvaren.cityguide.data.Tour;
import com.zalvaren.cityguide.data.WayPoint;
import com.zalvaren.cityguide.data.WayPointImage;
import com.zalvaren.cityguide.data.guide.GuideCategory;
import com.zalvaren.cityguide.data.guide.GuideInfo;
import com.zalvaren.cityguide.data.guide.GuideItem;
import com.zalvaren.cityguide.data.guide.GuideNode;
import com.zalvaren.cityguide.data.guide.GuideStreet;
import com.zalvaren.cityguide.data.guide.GuideWay;

public class DatabaseConfigUtil extends OrmLiteConfigUtil
{
    /**
     * Every entity whose table should appear in the generated file must be listed here, including
     * the guide classes such as GuideStreet and GuideWay. A class left out of this array gets no
     * entry in the file.
     */
    private static final Class<?>[] classes = new Class[]{
            Level.class, Item.class, Image.class, Email.class, Fax.class, InternetAddress.class,
            Phone.class, Tour.class, RoutePoint.class, WayPoint.class,
            WayPointImage.class, BookingAddress.class, Price.class,
            GuideCategory.class, GuideItem.class, GuideInfo.class,
            GuideStreet.class, GuideWay.class, GuideNode.class,
    };

    public static void main(String[] args) throws Exception
    {
        writeConfigFile("ormlite_config.txt", classes);
    }
}
