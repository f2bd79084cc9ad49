/*
 * Previews a saved analysis scheme in two tabs: a large-board design form embedded in the tab
 * panel, and a spreadsheet report. After data binding it loads the scheme named by the
 * analyse_scheme_id show parameter and opens the board form. It then titles the report tab and
 * passes a template built from the scheme to a lazily created controller that is given this plugin
 * as its view. updateReport rebuilds the spreadsheet from a Book, using row and column counts kept
 * in the page cache to clear the previous render first. Error messages are combined into one tip
 * notification.
 */
package kd.tmc.cff.formplugin.analysetpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.TabPage;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.mvc.controller.analysetpl.AnalyseSchemeController;
import kd.tmc.cff.business.mvc.controller.analysetpl.IAnalyseSchemeController;
import kd.tmc.cff.business.mvc.view.analysetpl.IAnalyseSchemePreViewView;
import kd.tmc.cff.spread.command.SpreadCommandInvoker;
import kd.tmc.cff.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.cff.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.cff.spread.utils.ExcelUtils;
import kd.tmc.cff.spread.widget.CellArea;
import kd.tmc.cff.spread.widget.ContextMenuItemsEnum;
import kd.tmc.cff.spread.widget.SheetFrozenInfo;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Sheet;
import kd.tmc.cff.spread.widget.style.AreasStyle;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AnalyseSchemePreViewPlugin extends AbstractSpreadPlugin implements IAnalyseSchemePreViewView {
    /**
     * Created on first use by getOrCreateController and reused afterwards for this plugin
     * instance.
     */
    private IAnalyseSchemeController analyseSchemeController;

    public String getSpreadKey() {
        return "spreadap";
    }

    protected IAnalyseSchemeController getOrCreateController() {
        if (analyseSchemeController == null) {
            this.analyseSchemeController = new AnalyseSchemeController(this);
        }
        return this.analyseSchemeController;
    }

    @Override
    public SpreadCommandInvoker getSpreadCommandInvoker() {
        // Built on first call against the spreadap control key and reused on later calls.
        if (spreadContainer == null) {
            spreadContainer = new SpreadCommandInvoker(getView(), getSpreadKey());
        }
        return (SpreadCommandInvoker) spreadContainer;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String schemeIdStr = (String) formShowParameter.getCustomParam("analyse_scheme_id");
        // Without a scheme id nothing is loaded, and neither tab is built.
        if (EmptyUtil.isEmpty(schemeIdStr)) {
            return;
        }

        // The id string must parse as a long; a non-numeric value throws here.
        DynamicObject schemeDy = TmcDataServiceHelper.loadSingle(Long.valueOf(schemeIdStr), "cff_analyse_scheme");
        this.buildLargeBoardTab(schemeDy);
        this.buildReportTab(schemeDy);
    }


    private void buildLargeBoardTab(DynamicObject schemeDy) {
        String largeBoardBillNo = schemeDy.getString("largeboard");

        FormShowParameter param = new FormShowParameter();
        // The board form receives the scheme's largeboard bill number as its config tag, together
        // with the scheme id and a preview flag.
        param.getCustomParams().put("configtag", largeBoardBillNo);
        param.getCustomParams().put("schemeId", schemeDy.getLong("id"));
        param.getCustomParams().put("preview", true);
        param.getCustomParams().put("appnum", "gbs");
        param.getCustomParams().put("entityname", "gbs_rp_design_show");
        param.getCustomParams().put("permitemid", "47150e89000000ac");
        param.setFormId("gbs_rp_design_show");
        // In-container display puts the board inside the tabpanel control instead of a separate
        // window.
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("tabpanel");
        getView().showForm(param);

    }

    private void buildReportTab(DynamicObject schemeDy) {
        AnalyseTplTemplateDTO template = AnalyseTplTemplateDTO.convertSchemeDataToTemplate(schemeDy);
        TabPage tabPage = (TabPage) getView().getControl("tabreport");
        // The report tab title comes from the template's report name.
        tabPage.setText(new LocaleString(template.getReportName()));
        this.getOrCreateController().perViewReport(template);
    }

    /**
     * 更新报表数据。
     */
    public void updateReport(Book book) {
        // A null book means there is no template data, so a tip is shown and the spreadsheet is
        // left untouched.
        if (null == book) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前无定制模板数据，无法预览。", "TemplateManageBasePlugin_0", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        Sheet sheet = book.getSheet();
        List<Cell> cells = sheet.getCellList();
        /*
         * 1 .首先，更新行列的数据
         * 再根据最新的行列的索引创建/删除对应的行列的索引数据
         */
        final String rowStr = this.getView().getPageCache().get("cache:book:row");
        final String colStr = this.getView().getPageCache().get("cache:book:col");
        // The cache holds the sizes of the last rendered sheet. For example, cached values of 10
        // rows and 4 columns lead to deleting rows 0–9 and columns 0–3 before the new sheet is
        // drawn. On the first render both entries are absent, so nothing is deleted.
        if (null != rowStr && null != colStr) {
            int maxRowCnt = Integer.parseInt(rowStr);
            int maxColCnt = Integer.parseInt(colStr);
            List<Integer> rows = new ArrayList<>(maxRowCnt);
            List<Integer> cols = new ArrayList<>(maxColCnt);
            for (int i = 0; i < maxRowCnt; i++) {
                rows.add(i);
            }
            for (int i = 0; i < maxColCnt; i++) {
                cols.add(i);
            }
            this.getSpreadCommandInvoker().deleteRowCol(rows, cols);
        }
        Integer maxRow = sheet.getRows().size();
        Integer maxCol = sheet.getCols().size();
        // The new sizes are cached here so the next call removes exactly the rows and columns this
        // call appends.
        this.getView().getPageCache().put("cache:book:row", maxRow.toString());
        this.getView().getPageCache().put("cache:book:col", maxCol.toString());
        //追加行列
        this.getSpreadCommandInvoker().appendRowCols(sheet.getRows().size(), sheet.getCols().size());
        //设置单元格的值
        this.getSpreadCommandInvoker().updateCellValue2(sheet.getCellList());
        //设置行/列的合并
        List<Cell> spanCells = cells.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getColSpan() != 0 || o.getRowSpan() != 0)
                .collect(Collectors.toList());
        // Only cells with a nonzero row or column span become merged areas. Spans are passed as
        // offsets from the cell, so a cell spanning 2 rows and 3 columns passes 1 and 2.
        List<CellArea> spanCellAreas = spanCells.stream()
                .filter(Objects::nonNull)
                .map(o -> new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1)))
                .collect(Collectors.toList());

        this.getSpreadCommandInvoker().setSpan(spanCellAreas);
        // Each cell that has style info becomes its own single-range style entry, covering the
        // same area that its span defines.
        List<Cell> styledCells = book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(o -> Objects.nonNull(o.getStyleInfo())).collect(Collectors.toList());
        List<AreasStyle> areasStyles = styledCells.stream().filter(Objects::nonNull).map(o -> {
            AreasStyle as = new AreasStyle();
            CellArea ca = new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1));
            as.setRange(Collections.singletonList(ca));
            as.setStyle(o.getStyleInfo());
            return as;
        }).collect(Collectors.toList());
        this.getSpreadCommandInvoker().setCellStyle(areasStyles);

        List<ContextMenuItemsEnum> hideItems = new ArrayList<>(4);
        hideItems.add(ContextMenuItemsEnum.PASTEALL);
        hideItems.add(ContextMenuItemsEnum.CLEARCONTENTS);
        // Hides the paste-all and clear-contents context-menu items; the first list passed to the
        // generator is empty.
        new InitialToolbarAndRightKeyItemGenerator(new ArrayList<>(0), hideItems).generatorChain(getSpreadCommandInvoker()).execCommand();

        // 设置行、列自适应大小
        this.getSpreadCommandInvoker().setColsAutoFit(sheet.getCols());
        this.getSpreadCommandInvoker().setRowsAutoFit(sheet.getRows());
        //控制滚动区域:控制向下与向右滚动区域
        SheetFrozenInfo sfi = new SheetFrozenInfo(book.getSheet().getRowEndInx(), 0, book.getSheet().getColEndInx(), 0);
        // Sets the colour of the frozen line.
        sfi.setFlc("#666666");
        this.getSpreadCommandInvoker().frozenSheet(sfi);
        // 锁定编辑
        this.getSpreadCommandInvoker().lockSheets(Collections.singletonList("Sheet1"));
    }


    public void showErrMessage(List<String> msgList) {
        if (EmptyUtil.isNoEmpty(msgList)) {
            // Several messages are joined with newlines into one tip; for example, a and b become
            // a, newline, b. A null or empty list shows nothing.
            if (msgList.size() > 1) {
                this.getView().showTipNotification(msgList.stream().reduce((a, b) -> a + '\n' + b).orElse(""));
            } else if (msgList.size() == 1) {
                this.getView().showTipNotification(msgList.get(0));
            }
        }
    }

    public void showSuccessMessage(String s) {

    }

    public void showWarnMessage(String s) {

    }

    public String getPageId() {
        return this.getView().getPageId();
    }
}
