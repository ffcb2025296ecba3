/*
 * Tests ISODateAdapter through a Gson instance that uses it for every Date. The tests read each
 * accepted server form to the same instant, write a Date back as text, and check empty, null and
 * invalid input.
 */
package ru.dalbeza.project1.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

/** The server's date forms, as every model's Date is read. */
public class ISODateAdapterTest {
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new ISODateAdapter()).create();

    private long read(String json) {
        return gson.fromJson(json, Date.class).getTime();
    }

    @Test
    public void readsTheIsoFormsWithAndWithoutFractionAndZone() {
        long utc = 1781040600000L; // 2026-06-09T21:30:00Z
        // A time with no zone is read as UTC, the same instant as the explicit Z form.
        assertEquals(utc, read("\"2026-06-09T21:30:00\""));
        assertEquals(utc, read("\"2026-06-09T21:30:00Z\""));
        assertEquals(utc + 123, read("\"2026-06-09T21:30:00.123\""));
        // The +03:00 offset moves 00:30 on the 10th back to 21:30 UTC on the 9th.
        assertEquals(utc, read("\"2026-06-10T00:30:00+03:00\""));
        assertEquals(utc, read("\"2026-06-09 21:30\""));
        // Writing gives seconds but no fraction or zone.
        assertEquals("\"2026-06-09T21:30:00\"", gson.toJson(new Date(utc)));
    }

    @Test
    public void emptyIsNoDateAndNonsenseFails() {
        assertNull(gson.fromJson("\"\"", Date.class));
        assertNull(gson.fromJson("null", Date.class));
        // February 30 is rejected rather than rolled over into March, so parsing is strict.
        assertThrows(JsonParseException.class, () -> gson.fromJson("\"2026-02-30T10:00:00\"", Date.class));
        assertThrows(JsonParseException.class, () -> gson.fromJson("\"yesterday\"", Date.class));
    }
}
