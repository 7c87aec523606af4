/*
 * Checks two rules of the sessions table through ConfigDBHelper, backed by Robolectric's database.
 * Inserting a session whose start is already stored changes that row in place. A month query
 * returns exactly that month's sessions, newest first. month() collects column 1 of each row the
 * month query returns.
 */
package com.brinodex.polarh10ecganalysis;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The session rules the import into the calendar and the sessions calendar rest on (ConfigDBHelper).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarDatabaseTest {
    final ConfigDBHelper database = new ConfigDBHelper(RuntimeEnvironment.getApplication());

    List<String> month(String key) {
        List<String> starts = new ArrayList<>();
        try (Cursor sessions = database.getSesionesByYearMonth(key)) {
            while (sessions.moveToNext()) starts.add(sessions.getString(1));
        }
        return starts;
    }

    @Test
    public void insertOfAnExistingDateUpdatesThatSession() {
        long id = database.insertSession("2024-03-05T10:20:30", "/a.edf", "PolarH10ABCD", -1, -1, -1, -1, -1, -1);
        // The second insert with the same start returns 1 and adds no row. The one row keeps the
        // first id but now holds the second call's file and hrv of 40.
        assertEquals(1, database.insertSession("2024-03-05T10:20:30", "/b.edf", "PolarH10EFGH", 0, 40, 20, 1, 2, 3));
        try (Cursor all = database.getAllSesiones()) {
            assertEquals(1, all.getCount());
            all.moveToFirst();
            assertEquals(id, all.getLong(all.getColumnIndexOrThrow("id")));
            assertEquals("/b.edf", all.getString(all.getColumnIndexOrThrow("file")));
            assertEquals(40, all.getInt(all.getColumnIndexOrThrow("hrv")));
        }
    }

    @Test
    public void monthSelectionTakesTheWholeMonthNewestFirstAndNothingAround() {
        // The four starts are the last second of February, the first and last seconds of March and
        // the first second of April. Only the two March starts may come back.
        for (String start : new String[]{"2024-02-29T23:59:59", "2024-03-01T00:00:00",
                "2024-03-31T23:59:59", "2024-04-01T00:00:00"}) {
            database.insertSession(start, "/" + start + ".edf", "PolarH10ABCD", -1, -1, -1, -1, -1, -1);
        }
        // The key is an instant in the month before, as the calendar page sends it.
        assertEquals(List.of("2024-03-31T23:59:59", "2024-03-01T00:00:00"), month("2024-02-15T12:00:00.000Z"));
    }
}
