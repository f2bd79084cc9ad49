/*
 * Builds a drill-down report from one cell of the analysis report: rows are members of one chosen
 * dimension, columns follow the parent template narrowed to the drilled members. buildReport first
 * fetches data through the shared query service, running one query per row member when the row
 * dimension is organization or currency and otherwise one query with the row dimension added to an
 * engine template. It then builds a separate layout template and query and pins the remaining
 * drilled dimensions as page dimensions. allowedMemberIds supplies row members both to buildReport
 * and to the page's member picker.
 */
package kd.tmc.cff.business.mvc.controller.analysereport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.MultiDimSearchReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.mvc.view.analysereport.IMultiDimSearchView;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportQueryServiceImpl;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 多维查询分析的控制器：自预测分析报表穿透的单元格出发，行为所选维度在成员范围与穿透范围内的成员，列为父报表分析模板
 * 中穿透到的列维度成员与分析指标，其余维度取穿透单元格的成员；数与预测分析报表同一取数与计算
 */
public class MultiDimSearchReportController {

    private static final String SYSTEM = "tmc-cff-business";

    private final IMultiDimSearchView view;
    private final AnalyseReportQueryServiceImpl queryService = new AnalyseReportQueryServiceImpl();

    public MultiDimSearchReportController(IMultiDimSearchView view) {
        this.view = view;
    }

    /** 生成报表交给页面：先缓存单元格信息，再展示工作簿，并提示取数中的问题 */
    public void loadMultiDimAnalyseReportByParam(MultiDimSearchReportQueryDTO query) {
        BuiltReport built = buildReport(query);
        if (built == null) {
            return;
        }
        // Same cache key as the analysis report page.
        view.getViewCache().put("cache_cell_meta", CffSerializeUtil.serialize(built.meta));
        view.updateReport(built.book);
        // warnMessages is a LinkedHashSet, so a message repeated by several per-member runs
        // appears once, in first-seen order.
        view.showWarnMessage(String.join("\n", built.warnMessages));
    }

    /** 所选维度在穿透范围下可选的成员 */
    public List<Long> loadMemberScopeIdsByParam(MultiDimSearchReportQueryDTO query) {
        FundPlanSystem system = BodySystemRepository.loadSystem(query.getSystemId());
        PredictionModelDTO model = PredictionModelRepository.loadModel(query.getPredictModelId());
        // A missing system or model gives an empty list rather than null.
        return system == null || model == null ? new ArrayList<>(0) : allowedMemberIds(system, model, query);
    }

    /** 引出：报表写成 Excel 文件（文件服务中以本机路径为地址），交给页面下载 */
    public void export(MultiDimSearchReportQueryDTO query) {
        BuiltReport built = buildReport(query);
        if (built == null) {
            return;
        }
        // The name is the template's report name plus the row dimension name, set in buildReport.
        view.downloadFile(AnalyseReportModelHelper.exportXlsx(built.book, built.name));
    }

    /** 方案或所选维度不在时已提示，为 null */
    private BuiltReport buildReport(MultiDimSearchReportQueryDTO query) {
        FundPlanSystem system = BodySystemRepository.loadSystem(query.getSystemId());
        PredictionModelDTO model = PredictionModelRepository.loadModel(query.getPredictModelId());
        // The template arrives with the query rather than being reloaded from the scheme.
        AnalyseTplTemplateDTO template = query.getTemplateDTO();
        if (system == null || model == null || template == null) {
            view.showWarnMessage(ResManager.loadKDString("分析方案不存在，请检查。", "MultiDimSearchReportController_0", SYSTEM));
            return null;
        }
        // The row dimension must be one of the template's dimensions; the first one with a
        // matching id is used.
        AnalyseTplTemplateDimDTO rowDim = template.getAllTemplateDim().stream()
                .filter(dim -> Objects.equals(dim.getDimensionId(), query.getDimensionId())).findFirst().orElse(null);
        Dimension dimension = dimension(system, query.getDimensionId());
        if (rowDim == null || dimension == null) {
            view.showWarnMessage(ResManager.loadKDString("请先选择查询维度。", "MultiDimSearchReportController_1", SYSTEM));
            return null;
        }
        // Starts from allowed members in tree order and keeps only those picked; retainAll keeps
        // that order. Example: allowed [A, B, C] with picked [C, A] gives [A, C].
        List<Long> rowIds = allowedMemberIds(system, model, query);
        if (EmptyUtil.isNoEmpty(query.getMemberScopeIds())) {
            rowIds.retainAll(query.getMemberScopeIds());
        }
        BuiltReport built = new BuiltReport();
        built.name = template.getReportName() + "_" + rowDim.getDimensionName();
        // 数：组织、币别逐个成员取（组织含其下级，币别折算为报告币后记在该币别下），其他维度作为行维度一次取出
        AnalyseTplTemplateDTO engineTemplate = template(new ArrayList<>(template.getRowDimList()), template.getColDimList(), template.getMetricIdList());
        engineTemplate.getRowDimList().add(rowDim);
        Map<DimensionInfoBean, BigDecimal> values = new HashMap<>();
        if (dimension.getDimType() == DimensionType.ORG || dimension.getDimType() == DimensionType.CURRENCY) {
            for (Long rowId : rowIds) {
                // Each row gets its own copy so setting organization or currency does not carry
                // into the next iteration or into query.
                MultiDimSearchReportQueryDTO rowQuery = copy(query);
                if (dimension.getDimType() == DimensionType.ORG) {
                    rowQuery.setPredictOrgId(rowId);
                } else {
                    rowQuery.setPredictCurrencyId(Collections.singletonList(rowId));
                }
                // Values from this run are re-keyed with the row dimension set to rowId, so rows
                // of different members do not collide in values.
                collect(queryService.generateReport(rowQuery, system, model, engineTemplate), values, built, dimension.getId(), rowId);
            }
        } else {
            // Beans are stored as returned, with dimId null.
            collect(queryService.generateReport(query, system, model, engineTemplate), values, built, null, null);
        }
        // 版式：列维度、期间与分析指标限于穿透到的成员，其余维度取穿透单元格的成员
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // An empty drilled list means no narrowing: the metric and period filters below then keep
        // every template entry.
        List<Long> metricIds = drilledMembers(query, metricDim.getId());
        List<Long> periodIds = drilledMembers(query, periodDim.getId());
        // The layout has only the row dimension as row, scoped to rowIds; each column dimension is
        // scoped to its drilled members or keeps its own scope.
        AnalyseTplTemplateDTO layout = template(Collections.singletonList(scoped(rowDim, rowIds)),
                template.getColDimList().stream().map(dim -> scoped(dim, drilledMembers(query, dim.getDimensionId()))).collect(Collectors.toList()),
                template.getMetricIdList().stream().filter(id -> metricIds.isEmpty() || metricIds.contains(id)).collect(Collectors.toList()));
        // Identity comparison removes the row dimension object itself from the page dimensions.
        layout.setPageDimList(template.getPageDimList().stream().filter(dim -> dim != rowDim).collect(Collectors.toList()));
        MultiDimSearchReportQueryDTO layoutQuery = copy(query);
        // Example: periods [P1, P2, P3] with drilled period P2 give [P2]; with no drilled period
        // all three stay.
        layoutQuery.setPredictPeriodScope(query.getPredictPeriodScope().stream()
                .filter(id -> periodIds.isEmpty() || periodIds.contains(id)).collect(Collectors.toList()));
        built.meta = AnalyseReportModelHelper.buildLayout(system, model, layout, layoutQuery);
        // Dimensions already on rows, columns or the metric axis are excluded; every other
        // dimension of the first drilled bean is fixed as a page dimension with that bean's
        // member.
        Set<Long> laidOut = layout.getColDimList().stream().map(AnalyseTplTemplateDimDTO::getDimensionId).collect(Collectors.toSet());
        laidOut.add(metricDim.getId());
        laidOut.add(rowDim.getDimensionId());
        if (EmptyUtil.isNoEmpty(query.getDimensionInfoBeans())) {
            query.getDimensionInfoBeans().get(0).getDimValueMap().forEach((dimId, memberId) -> {
                if (!laidOut.contains(dimId)) {
                    // The member value is cast through Number to a long before it is stored.
                    built.meta.getPageDimMap().put(dimId, ((Number) memberId).longValue());
                }
            });
        }
        // The book is built after the page dimensions are set on meta.
        built.book = AnalyseReportModelHelper.buildBook(built.meta, values);
        return built;
    }

    /** 取出的数按维度成员记下；给出维度时，数记在该维度的 memberId 下 */
    private static void collect(AnalyseReportDTO report, Map<DimensionInfoBean, BigDecimal> values, BuiltReport built, Long dimId, Long memberId) {
        for (ReportDataDTO data : report.getReportDataList()) {
            // With dimId null the bean is used as returned; otherwise dimId maps to memberId, e.g.
            // currency with rowId 5 records every value of that run under currency 5.
            DimensionInfoBean bean = dimId == null ? data.getDimensionInfoBean() : data.getDimensionInfoBean().copy().addDimensionInfo(dimId, memberId);
            values.put(bean, data.getValue());
        }
        built.warnMessages.addAll(report.getWarnMessages());
    }

    /**
     * 所选维度在穿透范围下的成员，按维度树先序：币别为预测币种（未选时为预测模型的币种，再无则全部启用币种）；穿透单元格有
     * 该维度的成员时为其及其启用的下级；否则为预测模型的成员范围，未限定时为全部启用成员
     */
    private static List<Long> allowedMemberIds(FundPlanSystem system, PredictionModelDTO model, MultiDimSearchReportQueryDTO query) {
        // An unknown dimension gives an empty list.
        Dimension dimension = dimension(system, query.getDimensionId());
        if (dimension == null) {
            return new ArrayList<>(0);
        }
        boolean currency = dimension.getDimType() == DimensionType.CURRENCY;
        List<Long> drilled = drilledMembers(query, dimension.getId());
        Set<Long> scope = new LinkedHashSet<>();
        // Currency never uses drilled members; other dimensions use them when present.
        if (!currency && !drilled.isEmpty()) {
            for (Long id : drilled) {
                DimMember member = dimension.getDimMemberById(id);
                // Drilled ids not found in the dimension are skipped; a found member adds itself
                // even if disabled, but adds only enabled descendants.
                if (member != null) {
                    scope.add(id);
                    member.getAllChildMember().stream().filter(DimMember::isEnable).forEach(child -> scope.add(child.getId()));
                }
            }
        } else {
            // For currency, chosen prediction currencies win; otherwise the model's member scope
            // for this dimension is used.
            Collection<Long> ids = currency && EmptyUtil.isNoEmpty(query.getPredictCurrencyId()) ? query.getPredictCurrencyId()
                    : model.collectMemberScopeMapByDimId().get(dimension.getId());
            dimension.getDimMembersInScope(ids).forEach(member -> scope.add(member.getId()));
        }
        // Filtering the full member list instead of returning scope orders the result by the
        // dimension's list and drops ids not in it.
        return dimension.getAllDimMemberList().stream().map(DimMember::getId).filter(scope::contains).collect(Collectors.toList());
    }

    /** 穿透单元格中该维度的成员 */
    private static List<Long> drilledMembers(MultiDimSearchReportQueryDTO query, Long dimId) {
        // A null bean list counts as empty.
        List<DimensionInfoBean> beans = query.getDimensionInfoBeans() == null ? Collections.emptyList() : query.getDimensionInfoBeans();
        // Beans without this dimension are skipped and duplicates removed, e.g. members 3, 3, 4
        // give [3, 4].
        return beans.stream().map(bean -> bean.getMemberByDimensionId(dimId)).filter(Objects::nonNull)
                .map(member -> ((Number) member).longValue()).distinct().collect(Collectors.toList());
    }

    /**
     * Only main dimensions are searched; a detail dimension id gives null.
     */
    private static Dimension dimension(FundPlanSystem system, Long dimId) {
        return system.getMainDimList().stream().filter(dimension -> Objects.equals(dimension.getId(), dimId)).findFirst().orElse(null);
    }

    /** 限定成员范围的维度；未给成员时沿用原范围 */
    private static AnalyseTplTemplateDimDTO scoped(AnalyseTplTemplateDimDTO dim, List<Long> memberIds) {
        // A new DTO is built so the template's own dimension keeps its scope.
        AnalyseTplTemplateDimDTO copy = new AnalyseTplTemplateDimDTO();
        copy.setDimensionId(dim.getDimensionId());
        copy.setDimensionName(dim.getDimensionName());
        copy.setDimType(dim.getDimType());
        copy.setLocation(dim.getLocation());
        copy.setMemberScope(memberIds.isEmpty() ? dim.getMemberScope() : memberIds);
        return copy;
    }

    /**
     * Only rows, columns and metrics are set; page dimensions must be set by the caller.
     */
    private static AnalyseTplTemplateDTO template(List<AnalyseTplTemplateDimDTO> rowDims, List<AnalyseTplTemplateDimDTO> colDims, List<Long> metricIds) {
        AnalyseTplTemplateDTO template = new AnalyseTplTemplateDTO();
        template.setRowDimList(rowDims);
        template.setColDimList(colDims);
        template.setMetricIdList(metricIds);
        return template;
    }

    /**
     * Deep copy through a serialization round trip, so changes to the copy do not reach query.
     */
    private static MultiDimSearchReportQueryDTO copy(MultiDimSearchReportQueryDTO query) {
        return CffSerializeUtil.deserialize(CffSerializeUtil.serialize(query), MultiDimSearchReportQueryDTO.class);
    }

    /** 生成的报表：工作簿、单元格信息、引出的文件名与取数中的提示 */
    private static class BuiltReport {

        private Book book;
        private CacheCellMeta meta;
        private String name;
        /**
         * Created with the object so collect can add warnings without a null check.
         */
        private final Set<String> warnMessages = new LinkedHashSet<>();
    }
}
