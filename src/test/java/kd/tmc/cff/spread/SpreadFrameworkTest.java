package kd.tmc.cff.spread;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.tmc.cff.spread.utils.ExcelUtils;

public class SpreadFrameworkTest {

    @Test
    public void coordinatesCountOffsetsBelowZeroAsTheCellItself() {
        assertEquals("B3", ExcelUtils.converCoord(1, 2, -1, -1));
        assertEquals("B3:D4", ExcelUtils.converCoord(1, 2, 1, 2));
        assertEquals("Z1:AB1", ExcelUtils.converCoord(25, 0, -1, 2));
    }
}
