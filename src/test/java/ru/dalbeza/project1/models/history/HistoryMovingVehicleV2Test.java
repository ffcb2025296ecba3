/*
 * Checks that merging a history into a new, empty HistoryMovingVehicleV2 copies the merged
 * history's logTimeFrom and logTimeTo into it.
 */
package ru.dalbeza.project1.models.history;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Merging histories into one. */
public class HistoryMovingVehicleV2Test {

    @Test
    public void aNewHistoryTakesTheTimeBoundsOfTheFirstOneMergedIntoIt() {
        HistoryMovingVehicleV2 day = new HistoryMovingVehicleV2();
        day.logs.logTimeFrom = 1000L;
        day.logs.logTimeTo = 2000L;
        HistoryMovingVehicleV2 all = new HistoryMovingVehicleV2();
        all.addNewHistoryMovingVehicle(day);
        // The log times are boxed Longs, so the expected values are boxed too, for assertEquals to
        // compare them as objects.
        assertEquals(Long.valueOf(1000), all.logs.logTimeFrom);
        assertEquals(Long.valueOf(2000), all.logs.logTimeTo);
    }
}
