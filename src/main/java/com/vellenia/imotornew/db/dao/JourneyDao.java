/*
 * Stores and reads Journey rows through an ORMLite Dao taken from DatabaseHelper in the
 * constructor. add and update stamp the time fields before writing, getLastJourney returns the
 * newest row for a mac by startTime, and getJourneyByMac totals cylinder over every row of a mac.
 * Failures are printed or ignored and come back as 0 or null instead of exceptions.
 */
package com.vellenia.imotornew.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.vellenia.imotornew.db.DatabaseHelper;
import com.vellenia.imotornew.db.bean.Journey;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class JourneyDao {

	private Context context;
	private DatabaseHelper helper;
	private Dao<Journey, Integer> journeyDao;

	public JourneyDao(Context context){
		this.context = context;
		helper = DatabaseHelper.getHelper(context);
		try {
			journeyDao = helper.getDao(Journey.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns create's row count, or 0 for a null journey or a failed insert; missing start and
	 * end times both become now, so a fresh row starts with zero length.
	 */
	public int add(Journey journey) {
		int i = 0;
		if(journey != null){
			try {
				if(journey.startTime == null){
					journey.startTime = Calendar.getInstance().getTime();
				}
				if (journey.endTime == null) {
					journey.endTime =Calendar.getInstance().getTime();
				}
				i= journeyDao.create(journey);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return i;
	}
	
	public int update(Journey journey) {
		int i = 0;
		if(journey != null){
			try {
				// endTime is overwritten with the current moment on every call, whatever the
				// caller set, so each update stretches the journey up to now.
				journey.endTime = Calendar.getInstance().getTime();
				i = journeyDao.update(journey);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	public Journey getLastJourney(String mac) {
		Journey journey = null;
		
		// A null, empty or blank mac gives null without a query; no matching row or any exception
		// also leaves null.
		if( mac != null && !mac.trim().equals("")){
			
		QueryBuilder<Journey, Integer> qb = journeyDao.queryBuilder()
				.orderBy("startTime", false).limit(1L);
		List<Journey> list = null;
		try {
			Where<Journey, Integer> where = qb.where();
			 list = where.eq("mac", mac)
					.query();
			if (list != null && list.size() > 0) {
				journey = list.get(0);
			}
		} catch (Exception e) {
		}
		
		}
		return journey;
	}
	
	public long getJourneyByMac(String mac){
		String sql = "select sum(cylinder) from journey where mac = ?";
		GenericRawResults<Long> gs;
		try {
			gs = journeyDao.queryRaw(sql, new RawRowMapper<Long>() {

				@Override
				public Long mapRow(String[] columnNames, String[] resultColumns)
						throws SQLException {
					// SQL sum over no matching rows yields one null column, which maps to 0 here,
					// as do unparsable or negative totals.
					String column = resultColumns[0];
					Long value = 0L;
					if(column == null){
						value = 0L;
					}else{
						try{
							value = Long.parseLong(column);
							if(value < 0){
								value = 0L;
							}
						}catch(Exception e){
							value = 0L;
						}
					}
					return value;
				}
			}, mac);
			// The aggregate yields a single row, so the first value is the answer. getFirstResult
			// closes the results.
			Long sum = gs.getFirstResult();
			if(sum != null){
				return sum;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reached when the query throws or the first result is null.
		return 0;
	}
}
