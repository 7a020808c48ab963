/*
 * ORMLite-mapped table row for one journey of a mac, holding a cylinder count plus start and end
 * Dates, with id generated by the database on insert.
 */
package com.vellenia.imotornew.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Journey {
    public Journey() {
        // ORMLite需要一个空的构造函数
    }
    /**
     * Stays 0 until create stores the generated key, and update finds the row by this value.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * 分组的mac地址
     */
    @DatabaseField
    public String mac;
    /**
     * 骑行里程
     */
    @DatabaseField
    public long cylinder;
    /**
     * 某组的开始时间
     */
    @DatabaseField
    public Date startTime;
    /**
     * 某组的结束时间
     */
    @DatabaseField
    public Date endTime;
}
