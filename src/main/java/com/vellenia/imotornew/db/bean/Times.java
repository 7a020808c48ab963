/*
 * ORMLite-mapped table row for one mac holding a millisecond duration in times and a startTime;
 * unlike the journey row it has no end time.
 */
package com.vellenia.imotornew.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Times {
    public Times() {
        // ORMLite需要一个空的构造函数

    }

    /**
     * Stays 0 until create stores the generated key that update uses to find the row.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * 分组的mac地址
     */
    @DatabaseField
    public String mac;
    /**
     * 骑行时间 , 单位 ms
     */
    @DatabaseField
    public long times;
    /**
     * 某组的开始时间
     */
    @DatabaseField
    public Date startTime;

}
