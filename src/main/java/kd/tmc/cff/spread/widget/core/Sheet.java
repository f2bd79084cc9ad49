package kd.tmc.cff.spread.widget.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The one sheet of a report book: its rows and columns, the cells that hold something, and where
 * the headers end. rowEndInx is the number of header rows at the top and colEndInx the number of
 * header columns at the left; the pages freeze the sheet there.
 */
public class Sheet {

    private final List<Row> rows = new ArrayList<>();

    private final List<Col> cols = new ArrayList<>();

    private final List<Cell> cellList = new ArrayList<>();

    private int rowEndInx;

    private int colEndInx;

    public List<Row> getRows() {
        return rows;
    }

    public List<Col> getCols() {
        return cols;
    }

    public List<Cell> getCellList() {
        return cellList;
    }

    public int getRowEndInx() {
        return rowEndInx;
    }

    public void setRowEndInx(int rowEndInx) {
        this.rowEndInx = rowEndInx;
    }

    public int getColEndInx() {
        return colEndInx;
    }

    public void setColEndInx(int colEndInx) {
        this.colEndInx = colEndInx;
    }
}
