/*
 * Checks that a default StatsDto's short CSV row splits into as many columns as the header, which
 * ends with executionTimeMs, and that the second-to-last value is N/A.
 */
package io.mend.core.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StatsDtoTest {

    @Test
    void shortCsvRowHasAColumnForEachHeaderName() {
        String[] header = StatsDto.toHeaderOfShortCSV().split(", ");
        String[] row = new StatsDto().toShortCSV().split(", ");

        assertEquals(header.length, row.length);
        assertEquals("executionTimeMs", header[header.length - 1]);
        assertEquals("N/A", row[header.length - 2]);
    }
}
