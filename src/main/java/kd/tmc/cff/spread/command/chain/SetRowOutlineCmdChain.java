package kd.tmc.cff.spread.command.chain;

import java.util.List;

import kd.tmc.cff.spread.command.SpreadCommandInvoker;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Row;

/**
 * Groups the rows of a book's sheet by their outline levels: for each level n, every run of
 * consecutive rows at level n or deeper becomes one group, so a row at level 2 sits in a group of
 * level 1 and in one of level 2.
 */
public class SetRowOutlineCmdChain implements CmdChain {

    private final SpreadCommandInvoker invoker;

    private final Book book;

    public SetRowOutlineCmdChain(SpreadCommandInvoker invoker, Book book) {
        this.invoker = invoker;
        this.book = book;
    }

    @Override
    public void execCommand() {
        List<Row> rows = book.getSheet().getRows();
        int maxLevel = rows.stream().mapToInt(Row::getLevel).max().orElse(0);
        for (int level = 1; level <= maxLevel; level++) {
            int start = -1;
            for (int i = 0; i <= rows.size(); i++) {
                boolean inGroup = i < rows.size() && rows.get(i).getLevel() >= level;
                if (inGroup && start < 0) {
                    start = i;
                } else if (!inGroup && start >= 0) {
                    invoker.groupRows(rows.get(start).getIndex(), i - start);
                    start = -1;
                }
            }
        }
    }
}
