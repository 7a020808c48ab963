/*
 * Stores and reads Times rows through an ORMLite Dao taken from DatabaseHelper. add fills a
 * missing startTime and inserts, update writes the object as given, getLastTimes returns the
 * newest row for a mac by startTime, and getMinuteByMac adds up the stored millisecond durations
 * as whole minutes. Failures are printed or ignored and turn into 0 or null results.
 */
package com.vellenia.imotornew.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.vellenia.imotornew.db.DatabaseHelper;
import com.vellenia.imotornew.db.bean.Times;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class TimesDao {
    private Context context;
    private DatabaseHelper helper;
    private Dao<Times, Integer> timesDao;

    public TimesDao(Context context) {
        this.context = context;
        helper = DatabaseHelper.getHelper(context);
        try {
            timesDao = helper.getDao(Times.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns create's row count, or 0 for null input or a failed insert; only startTime is
     * defaulted to now here.
     */
    public int add(Times times) {
        int i = 0;
        if (times != null) {
            try {
                if (times.startTime == null) {
                    times.startTime = Calendar.getInstance().getTime();
                }
                i = timesDao.create(times);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    /**
     * No field is stamped, so times must already carry the new duration before this call; returns
     * 0 for null or a failed update.
     */
    public int update(Times times) {
        int i = 0;
        if (times != null) {
            try {
                i = timesDao.update(times);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return i;
    }

    //根据mac查询数据 获取最后一条
    public Times getLastTimes(String mac) {
        Times times = null;

        // A null, empty or blank mac gives null without a query; no matching row or any exception
        // also leaves null.
        if (mac != null && !mac.trim().equals("")) {

            QueryBuilder<Times, Integer> qb = timesDao.queryBuilder()
                    .orderBy("startTime", false).limit(1L);
            List<Times> list = null;
            try {
                Where<Times, Integer> where = qb.where();
                list = where.eq("mac", mac)
                        .query();
                if (list != null && list.size() > 0) {
                    times = list.get(0);
                }
            } catch (Exception e) {
            }

        }
        return times;
    }

    public double getMinuteByMac(String mac) {
        // Fetches every stored duration for the mac rather than a SQL sum, so rounding can be
        // applied row by row.
        String sql = "select times from times where mac = ?";
        GenericRawResults<Long> gs;
        try {
            gs = timesDao.queryRaw(sql, new RawRowMapper<Long>() {

                @Override
                public Long mapRow(String[] columnNames, String[] resultColumns)
                        throws SQLException {
                    // A null, negative or unparsable value counts as 0 ms.
                    String column = resultColumns[0];
                    Long value = 0L;
                    if (column == null) {
                        value = 0L;
                    } else {
                        try {
                            value = Long.parseLong(column);
                            if (value < 0) {
                                value = 0L;
                            }
                        } catch (Exception e) {
                            value = 0L;
                        }
                    }
                    return value;
                }
            }, mac);

            //统计总时间
            int minute = 0;
            for (Long ms : gs) {
                //按分钟四舍五入
                int cal = (int) ((ms + 30000)/ 60 / 1000);
                minute += cal;
            }
            // The int total is widened to the double return type.
            return minute;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
