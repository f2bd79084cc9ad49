package kd.tmc.cff.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.form.spread.SpreadControl;
import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;
import kd.tmc.cff.spread.command.SpreadCommandInvoker;
import kd.tmc.cff.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.cff.spread.utils.ExcelUtils;
import kd.tmc.cff.spread.widget.CellArea;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Col;
import kd.tmc.cff.spread.widget.core.Row;
import kd.tmc.cff.spread.widget.core.Sheet;
import kd.tmc.cff.spread.widget.style.AreasStyle;

public class SpreadFrameworkTest extends UserActions {

    @Test
    public void coordinatesCountOffsetsBelowZeroAsTheCellItself() {
        assertEquals("B3", ExcelUtils.converCoord(1, 2, -1, -1));
        assertEquals("B3:D4", ExcelUtils.converCoord(1, 2, 1, 2));
        assertEquals("Z1:AB1", ExcelUtils.converCoord(25, 0, -1, 2));
    }

    @Test
    public void sheetKeepsValuesSpansStylesAndOutlinesUntilTheNextRenderDeletesThem() {
        FormView page = act("open cff_spread_probe");
        SpreadCommandInvoker invoker = new SpreadCommandInvoker(page, "spreadap");
        Book book = new Book();
        Sheet sheet = book.getSheet();
        for (int i = 0; i < 4; i++) {
            sheet.getRows().add(new Row(i));
        }
        sheet.getCols().addAll(Arrays.asList(new Col(0), new Col(1), new Col(2)));
        sheet.getRows().get(2).setLevel(1);
        sheet.getRows().get(3).setLevel(2);
        Cell year = new Cell(0, 1, "2024");
        year.setColSpan(2);
        year.setStyleInfo(Collections.singletonMap("fw", "bold"));
        sheet.getCellList().addAll(Arrays.asList(year, new Cell(1, 1, "1月"), new Cell(3, 2, new BigDecimal("12.50"))));
        CellArea yearArea = new CellArea(ExcelUtils.converCoord(1, 0, year.getRowSpan() - 1, year.getColSpan() - 1));
        AreasStyle yearStyle = new AreasStyle();
        yearStyle.setRange(Collections.singletonList(yearArea));
        yearStyle.setStyle(year.getStyleInfo());

        invoker.appendRowCols(4, 3);
        invoker.updateCellValue2(sheet.getCellList());
        invoker.setSpan(Collections.singletonList(yearArea));
        invoker.setCellStyle(Collections.singletonList(yearStyle));
        new SetRowOutlineCmdChain(invoker, book).execCommand();
        invoker.setRowsVisible(Collections.singletonList(1), false);

        SpreadControl spread = page.getControl("spreadap");
        assertEquals("2024", spread.getCell(0, 1).getValue());
        assertEquals(2, spread.getCell(0, 1).getColSpan());
        assertTrue(spread.getCell(0, 2).isCovered());
        assertEquals("bold", spread.getCell(0, 2).getStyle().get("fw"));
        assertEquals(new BigDecimal("12.50"), spread.getCell(3, 2).getValue());
        assertEquals(Arrays.asList(0, 0, 1, 2), Arrays.asList(spread.getRows().get(0).getLevel(), spread.getRows().get(1).getLevel(),
                spread.getRows().get(2).getLevel(), spread.getRows().get(3).getLevel()));
        assertTrue(spread.getRows().get(1).isHidden());

        invoker.deleteRowCol(Arrays.asList(0, 1, 2, 3), Arrays.asList(0, 1, 2));
        invoker.appendRowCols(1, 1);
        assertEquals(1, spread.getRows().size());
        assertNull(spread.getCell(0, 0).getValue());
    }

    @Test
    public void contextMenuClickReachesTheLinkSearchHookWithTheSelection() {
        FormView page = act("open cff_spread_probe", "select spreadap B3:C4", "menu spreadap linkSearchStockBalance");
        assertEquals(Collections.singletonList("tip: rows 2-3, cols 1-2"), page.takeMessages());
        try {
            act("menu spreadap pasteAll");
            throw new AssertionError("a hidden item was offered");
        } catch (IllegalArgumentException e) {
            assertEquals("the context menu of spreadap has no item pasteAll", e.getMessage());
        }
    }
}
