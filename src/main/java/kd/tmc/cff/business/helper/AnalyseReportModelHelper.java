/*
 * Lays out a forecast analysis report and fills it. buildLayout resolves each template dimension
 * to its members and adds the metric members as the innermost column level. place then nests those
 * members into a row header tree and a column header tree, and each node records the row and
 * column span it covers in the CacheCellMeta. buildBook reads that meta back as header cells, and
 * fills each data cell from values using the DimensionInfoBean made by crossing a leaf row path
 * with a leaf column path. The selection and summary helpers read the same spans, so they need a
 * meta built by buildLayout.
 */
package kd.tmc.cff.business.helper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;

import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseReportCalcTree;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcVal;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplReportCalcValTreeNode;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.cff.spread.utils.ExcelUtils;
import kd.tmc.cff.spread.widget.SpreadSelector;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.cff.spread.widget.core.Cell;
import kd.tmc.cff.spread.widget.core.Col;
import kd.tmc.cff.spread.widget.core.Row;
import kd.tmc.cff.spread.widget.core.Sheet;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测分析报表的版式，方案预览与报表共用：行分区维度与列分区维度（列以分析指标收尾）的成员逐层交叉成表头树，
 * 左上角为行维度名称，数据区的每格对应一组维度成员（含页面维度所选的组织、报告币）
 */
public class AnalyseReportModelHelper {

    /**
     * The style maps are unmodifiable because the same instance is set on header cells of every
     * book.
     */
    private static final Map<String, Object> HEADER_STYLE = Collections.unmodifiableMap(style("#EEF3FB"));
    private static final Map<String, Object> SUMMARY_STYLE = Collections.unmodifiableMap(style("#F7F7F7"));

    /**
     * 报表版式：期间取查询的预测期间（预览时取方案的成员范围，未限定时以维度名称占位）；其他维度的成员取自方案的
     * 成员范围，未限定时，预测项目取预测模型的项目，其他维度取预测模型的成员范围或全部启用成员
     */
    public static CacheCellMeta buildLayout(FundPlanSystem system, PredictionModelDTO model, AnalyseTplTemplateDTO template,
                                            AnalyseReportQueryDTO query) {
        List<List<AnalyseTplReportCalcVal>> rowDims = new ArrayList<>();
        CacheCellMeta meta = new CacheCellMeta();
        // Row dimension names are stored in template order, and buildBook writes them as the
        // captions of header columns 0, 1 and so on.
        for (AnalyseTplTemplateDimDTO dim : template.getRowDimList()) {
            rowDims.add(members(system, model, dim, query));
            meta.getRowDimNames().add(dim.getDimensionName());
        }
        List<List<AnalyseTplReportCalcVal>> colDims = new ArrayList<>();
        for (AnalyseTplTemplateDimDTO dim : template.getColDimList()) {
            colDims.add(members(system, model, dim, query));
        }
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // Metrics are added last, so they become the innermost column level. Ids the metric
        // dimension does not know are dropped, and every metric member gets level 0.
        if (metricDim != null && EmptyUtil.isNoEmpty(template.getMetricIdList())) {
            colDims.add(template.getMetricIdList().stream().map(metricDim::getDimMemberById).filter(Objects::nonNull)
                    .map(member -> new AnalyseTplReportCalcVal(metricDim.getId(), member.getId(), member.getName(), 0))
                    .collect(Collectors.toList()));
        }
        // Each column dimension level takes one header row. The minimum of 1 keeps a row for the
        // row-dimension captions when there are no column levels. For example, two column
        // dimensions plus metrics give header rows 0 to 2, and data starts at row 3.
        meta.setRowOffSet(Math.max(colDims.size(), 1));
        // Each row dimension takes one header column, so data columns start right after them.
        meta.setColOffSet(rowDims.size());
        meta.setRowDimTree(new AnalyseReportCalcTree());
        meta.setColDimTree(new AnalyseReportCalcTree());
        // place returns the next free index, so subtracting 1 gives the last index used. For
        // example, with rowOffSet 3 and row dimensions of 2 and 3 members, the 6 leaves take rows
        // 3 to 8, place returns 9, and maxRow is 8.
        meta.setMaxRow(place(meta.getRowDimTree().getRoot(), rowDims, 0, meta.getRowOffSet(), true) - 1);
        meta.setMaxCol(place(meta.getColDimTree().getRoot(), colDims, 0, meta.getColOffSet(), false) - 1);
        // Page dimensions are only filled when there is a query, and only the ORG and CURRENCY
        // types are mapped. In a preview, the page map stays empty.
        if (query != null) {
            for (AnalyseTplTemplateDimDTO dim : template.getPageDimList()) {
                if (dim.getDimType() == CffDimensionEnum.ORG) {
                    meta.getPageDimMap().put(dim.getDimensionId(), query.getPredictOrgId());
                } else if (dim.getDimType() == CffDimensionEnum.CURRENCY) {
                    meta.getPageDimMap().put(dim.getDimensionId(), query.getReportCurrencyId());
                }
            }
        }
        return meta;
    }

    /** 维度在报表中的成员，按维度树先序（期间按查询的期间顺序）；汇总项的预测项目为小计行 */
    private static List<AnalyseTplReportCalcVal> members(FundPlanSystem system, PredictionModelDTO model,
                                                         AnalyseTplTemplateDimDTO dim, AnalyseReportQueryDTO query) {
        Dimension dimension = system.getMainDimList().stream().filter(d -> Objects.equals(d.getId(), dim.getDimensionId()))
                .findFirst().orElse(null);
        CffDimensionEnum type = dim.getDimType();
        Collection<Long> ids = dim.getMemberScope();
        // For the period dimension, the query's forecast periods replace the scheme scope, and the
        // model is never consulted. In a preview the query is null, so the template scope is kept.
        if (type == CffDimensionEnum.PERIOD) {
            ids = query != null ? query.getPredictPeriodScope() : ids;
        } else if (EmptyUtil.isEmpty(ids) && type == CffDimensionEnum.SUBJECT && model != null) {
            ids = model.getAllSubjectIds();
        } else if (EmptyUtil.isEmpty(ids) && model != null) {
            ids = model.collectMemberScopeMapByDimId().get(dim.getDimensionId());
        }
        // The placeholder has a null value, so combination skips it and this dimension does not
        // narrow the cell key. It is used when the dimension is not in the system, or when the
        // period dimension has no periods.
        if (dimension == null || type == CffDimensionEnum.PERIOD && EmptyUtil.isEmpty(ids)) {
            return Collections.singletonList(new AnalyseTplReportCalcVal(dim.getDimensionId(), null, dim.getDimensionName(), 0));
        }
        List<DimMember> chosen;
        if (type == CffDimensionEnum.PERIOD) {
            // Periods keep the order of the ids given, and ids the dimension does not know are
            // dropped. Other dimensions take the order that getDimMembersInScope returns.
            chosen = ids.stream().map(dimension::getDimMemberById).filter(Objects::nonNull).collect(Collectors.toList());
        } else {
            chosen = dimension.getDimMembersInScope(ids);
        }
        // Levels are made relative to the shallowest chosen member. For example, members at levels
        // 2, 3 and 3 get 0, 1 and 1. An empty list gives a top level of 0.
        int topLevel = chosen.stream().mapToInt(DimMember::getLevel).min().orElse(0);
        // Summary marking applies only to the subject dimension, and only when a model supplies
        // its summary-term subjects.
        Set<Long> summaryIds = type == CffDimensionEnum.SUBJECT && model != null
                ? model.getSubjectIds(PredictionInputTypeEnum::isSummaryTerm) : Collections.emptySet();
        return chosen.stream().map(member -> {
            AnalyseTplReportCalcVal val = new AnalyseTplReportCalcVal(dimension.getId(), member.getId(), member.getName(),
                    member.getLevel() - topLevel);
            val.setSummary(summaryIds.contains(member.getId()));
            return val;
        }).collect(Collectors.toList());
    }

    /** 把第 i 层维度的成员放到 parent 下，自 pos 起占位，内层维度在每个成员下重复；返回下一个空位 */
    private static int place(AnalyseTplReportCalcValTreeNode parent, List<List<AnalyseTplReportCalcVal>> dims, int i, int pos,
                             boolean rowSide) {
        if (i >= dims.size()) {
            return pos;
        }
        for (AnalyseTplReportCalcVal member : dims.get(i)) {
            // Each member is copied on every call because an inner member repeats under each outer
            // member, and each copy needs its own span.
            AnalyseTplReportCalcVal val = new AnalyseTplReportCalcVal(member.getDimensionId(), member.getValue(), member.getName(), member.getLevel());
            val.setSummary(member.isSummary());
            AnalyseTplReportCalcValTreeNode node = new AnalyseTplReportCalcValTreeNode(val);
            parent.getChildren().add(node);
            // A member's span ends just before the next free slot its inner levels leave, and an
            // innermost member covers only pos. For example, with outer members A and B, inner
            // members x, y and z, and pos 3: A's children take 3 to 5, so A spans 3 to 5, and B
            // spans 6 to 8.
            int end = i + 1 < dims.size() ? place(node, dims, i + 1, pos, rowSide) - 1 : pos;
            // On the row side, level i is a header column and the span runs down rows. On the
            // column side, level i is a header row and the span runs across columns.
            if (rowSide) {
                val.setStartRow(pos);
                val.setEndRow(end);
                val.setStartCol(i);
                val.setEndCol(i);
            } else {
                val.setStartCol(pos);
                val.setEndCol(end);
                val.setStartRow(i);
                val.setEndRow(i);
            }
            pos = end + 1;
        }
        return pos;
    }

    /**
     * 按版式生成工作簿：表头、合并与样式，数据区各格取 values 中同一组维度成员的值（保留两位小数）；
     * values 为 null 时（预览）数据区留空。值全为空或零的行记入 meta 的空行
     */
    public static Book buildBook(CacheCellMeta meta, Map<DimensionInfoBean, BigDecimal> values) {
        Book book = new Book();
        Sheet sheet = book.getSheet();
        // Rows are created at least up to the header rows, so header cells always have a row, even
        // when the row tree has no leaves.
        for (int r = 0; r <= Math.max(meta.getMaxRow(), meta.getRowOffSet() - 1); r++) {
            sheet.getRows().add(new Row(r));
        }
        for (int c = 0; c <= meta.getMaxCol(); c++) {
            sheet.getCols().add(new Col(c));
        }
        sheet.setRowEndInx(meta.getRowOffSet());
        sheet.setColEndInx(meta.getColOffSet());
        for (int i = 0; i < meta.getRowDimNames().size(); i++) {
            // Each row-dimension caption spans all header rows in its own column at the top left.
            headerCell(sheet, 0, i, meta.getRowDimNames().get(i), meta.getRowOffSet(), 1, HEADER_STYLE);
        }
        for (AnalyseTplReportCalcValTreeNode node : meta.getColDimTree().getRoot().getAllChildren()) {
            AnalyseTplReportCalcVal val = node.getCalcVal();
            headerCell(sheet, val.getStartRow(), val.getStartCol(), val.getName(), 1, val.getEndCol() - val.getStartCol() + 1,
                    val.isSummary() ? SUMMARY_STYLE : HEADER_STYLE);
        }
        for (AnalyseTplReportCalcValTreeNode node : meta.getRowDimTree().getRoot().getAllChildren()) {
            AnalyseTplReportCalcVal val = node.getCalcVal();
            // Row headers that are not summaries get no style, unlike column headers, which always
            // get HEADER_STYLE.
            headerCell(sheet, val.getStartRow(), val.getStartCol(), val.getName(), val.getEndRow() - val.getStartRow() + 1, 1,
                    val.isSummary() ? SUMMARY_STYLE : null);
            for (int r = val.getStartRow(); r <= val.getEndRow(); r++) {
                Row row = sheet.getRows().get(r);
                // A row's outline level is the deepest relative level among the row headers that
                // cover it.
                row.setLevel(Math.max(row.getLevel(), val.getLevel()));
            }
        }
        // A preview stops here, so it has headers only and no data cells.
        if (values == null) {
            return book;
        }
        List<List<AnalyseTplReportCalcVal>> colPaths = leafPaths(meta.getColDimTree());
        for (List<AnalyseTplReportCalcVal> rowPath : leafPaths(meta.getRowDimTree())) {
            // A leaf is innermost, so its start row is the single data row for this path.
            int row = rowPath.get(rowPath.size() - 1).getStartRow();
            boolean empty = true;
            for (List<AnalyseTplReportCalcVal> colPath : colPaths) {
                // The lookup key is built from the page dimensions plus every non-placeholder
                // member on both paths. It finds a value only if it matches a key in values
                // exactly.
                BigDecimal value = values.get(combination(meta, rowPath, colPath));
                // A row counts as empty only when every value looked up in it is empty by
                // EmptyUtil.isEmpty.
                empty &= EmptyUtil.isEmpty(value);
                sheet.getCellList().add(new Cell(row, colPath.get(colPath.size() - 1).getStartCol(),
                        value == null ? null : value.setScale(2, RoundingMode.HALF_UP)));
            }
            if (empty) {
                // The meta is changed here, so each fill adds its empty rows to the same
                // collection.
                meta.getAllEmptyValRows().add(row);
            }
        }
        return book;
    }

    /** 引出：工作簿写成 Excel 文件（文件服务中以本机路径为地址），返回其路径 */
    public static String exportXlsx(Book book, String fileName) {
        try {
            // Files go into a cff-export folder under the JVM temp directory, which is created if
            // missing. The default options of newOutputStream overwrite an existing file with the
            // same name.
            Path dir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "cff-export"));
            Path file = dir.resolve(fileName + ".xlsx");
            try (OutputStream out = Files.newOutputStream(file)) {
                ExcelUtils.writeXlsx(book, out);
            }
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void headerCell(Sheet sheet, int row, int col, String text, int rowSpan, int colSpan, Map<String, Object> style) {
        Cell cell = new Cell(row, col, text);
        // A span of 1 is written as 0, so only real merges carry a span.
        cell.setRowSpan(rowSpan > 1 ? rowSpan : 0);
        cell.setColSpan(colSpan > 1 ? colSpan : 0);
        cell.setStyleInfo(style);
        sheet.getCellList().add(cell);
    }

    /** 表头树自根到每个叶子的格 */
    private static List<List<AnalyseTplReportCalcVal>> leafPaths(AnalyseReportCalcTree tree) {
        List<List<AnalyseTplReportCalcVal>> paths = new ArrayList<>();
        collectPaths(tree.getRoot(), new ArrayList<>(), paths);
        return paths;
    }

    private static void collectPaths(AnalyseTplReportCalcValTreeNode node, List<AnalyseTplReportCalcVal> path,
                                     List<List<AnalyseTplReportCalcVal>> paths) {
        for (AnalyseTplReportCalcValTreeNode child : node.getChildren()) {
            // Each child gets its own copy of the path, so sibling branches do not share entries.
            List<AnalyseTplReportCalcVal> childPath = new ArrayList<>(path);
            childPath.add(child.getCalcVal());
            if (child.getChildren().isEmpty()) {
                paths.add(childPath);
            } else {
                collectPaths(child, childPath, paths);
            }
        }
    }

    /** 一格的维度成员：页面维度所选，再加行、列表头上有成员的格 */
    private static DimensionInfoBean combination(CacheCellMeta meta, List<AnalyseTplReportCalcVal> rowPath,
                                                 List<AnalyseTplReportCalcVal> colPath) {
        DimensionInfoBean bean = new DimensionInfoBean();
        // Page dimension members go in first, then the header members from the row path and the
        // column path in that order.
        meta.getPageDimMap().forEach(bean::addDimensionInfo);
        List<AnalyseTplReportCalcVal> path = new ArrayList<>(rowPath);
        path.addAll(colPath);
        for (AnalyseTplReportCalcVal val : path) {
            if (val.getValue() != null) {
                bean.addDimensionInfo(val.getDimensionId(), val.getValue());
            }
        }
        return bean;
    }

    /** 表头树上覆盖第 index 行（列）的各层格 */
    private static List<AnalyseTplReportCalcVal> pathAt(AnalyseReportCalcTree tree, int index, boolean rowSide) {
        List<AnalyseTplReportCalcVal> path = new ArrayList<>();
        // The walk goes down from the root, taking at each level the first child whose span covers
        // index. It stops when no child covers it, so an index inside the header area gives an
        // empty or partial path, and a null tree gives an empty path.
        AnalyseTplReportCalcValTreeNode node = tree == null ? null : tree.getRoot();
        while (node != null) {
            AnalyseTplReportCalcValTreeNode next = null;
            for (AnalyseTplReportCalcValTreeNode child : node.getChildren()) {
                AnalyseTplReportCalcVal val = child.getCalcVal();
                int start = rowSide ? val.getStartRow() : val.getStartCol();
                int end = rowSide ? val.getEndRow() : val.getEndCol();
                if (start <= index && index <= end) {
                    path.add(val);
                    next = child;
                    break;
                }
            }
            node = next;
        }
        return path;
    }

    /** 选中的每个单元格对应的一组维度成员（页面维度、行与列表头） */
    public static List<DimensionInfoBean> getFixReportSelectedDimCombinationData(CacheCellMeta meta, SpreadSelector selector) {
        List<DimensionInfoBean> beans = new ArrayList<>();
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            // The row path is worked out once per row and reused for every column of the
            // selection. The result holds one bean per cell, in row-major order.
            List<AnalyseTplReportCalcVal> rowPath = pathAt(meta.getRowDimTree(), row, true);
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                beans.add(combination(meta, rowPath, pathAt(meta.getColDimTree(), col, false)));
            }
        }
        return beans;
    }

    /** 是否为小计（合计）行 */
    public static IntPredicate getSummaryRowPredicate(List<AnalyseTplReportCalcValTreeNode> nodes) {
        // Each test scans all the given nodes. A row counts as a summary when any summary node's
        // row span contains it.
        return row -> nodes.stream().map(AnalyseTplReportCalcValTreeNode::getCalcVal)
                .anyMatch(val -> val.isSummary() && val.getStartRow() <= row && row <= val.getEndRow());
    }

    /** 是否为小计（合计）列 */
    public static IntPredicate getSummaryColPredicate(List<AnalyseTplReportCalcValTreeNode> nodes) {
        return col -> nodes.stream().map(AnalyseTplReportCalcValTreeNode::getCalcVal)
                .anyMatch(val -> val.isSummary() && val.getStartCol() <= col && col <= val.getEndCol());
    }

    /**
     * This returns a fresh mutable map, and the constants wrap it as unmodifiable.
     */
    private static Map<String, Object> style(String backColor) {
        Map<String, Object> style = new LinkedHashMap<>();
        style.put("backColor", backColor);
        style.put("font", "bold 12px");
        return style;
    }
}
