/*
 * Checks an analysis report query and turns it into a spreadsheet for the page.
 * beforeLoadParamCheck tests the system, prediction model, scheme, period scope and exchange-rate
 * table in that order and shows only the first failure. buildReport loads the system, the model
 * and the scheme's template, asks the query service for data, keys the values by dimension
 * combination and lays out a book. loadAnalyseReport and export both go through buildReport: the
 * first caches the serialized cell metadata and shows the book, the second only writes a file. The
 * two link searches resolve a clicked cell to record ids through the same query service and hand
 * them to the view.
 */
package kd.tmc.cff.business.mvc.controller.analysereport;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportLinkQueryDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.cache.CacheCellMeta;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.mvc.controller.analysetpl.AnalyseSchemeController;
import kd.tmc.cff.business.mvc.view.analysereport.IAnalyseReportView;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.business.service.analysereport.impl.AnalyseReportQueryServiceImpl;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.cff.spread.widget.core.Book;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测分析报表的控制器：校验查询条件，生成报表（工作簿与单元格信息交给页面），大屏，引出，联查
 */
public class AnalyseReportController {

    /**
     * Resource project passed to ResManager for every localized message in this class.
     */
    private static final String SYSTEM = "tmc-cff-business";

    private final IAnalyseReportView view;
    /**
     * One query service per controller, shared by report generation and both link searches.
     */
    private final AnalyseReportQueryServiceImpl queryService = new AnalyseReportQueryServiceImpl();

    public AnalyseReportController(IAnalyseReportView view) {
        this.view = view;
    }

    /** 查询条件能否出报表；不能时已提示原因 */
    public Boolean beforeLoadParamCheck(AnalyseReportQueryDTO query) {
        String message = null;
        // System and scheme are both loaded before any check, so the scheme is fetched even when
        // the system is missing.
        FundPlanSystem system = BodySystemRepository.loadSystem(query.getSystemId());
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(query.getAnalyseSchemeId(), "cff_analyse_scheme");
        if (system == null) {
            message = ResManager.loadKDString("体系不存在，请检查。", "AnalyseReportController_0", SYSTEM);
        } else if (PredictionModelRepository.loadModel(query.getPredictModelId()) == null) {
            message = ResManager.loadKDString("请先配置体系下的预测模型。", "AnalyseReportController_1", SYSTEM);
        } else if (scheme == null || !scheme.getBoolean("releasests") || !"1".equals(scheme.getString("enable"))) {
            message = ResManager.loadKDString("请选择已发布且可用的分析方案。", "AnalyseReportController_2", SYSTEM);
        } else if (EmptyUtil.isEmpty(query.getPredictPeriodScope())) {
            message = ResManager.loadKDString("请先选择预测期间。", "AnalyseReportController_3", SYSTEM);
        } else if (query.getExrateTable() == null && needsRate(system, query)) {
            message = ResManager.loadKDString("预测币种与报告币不同，请先选择汇率表。", "AnalyseReportController_4", SYSTEM);
        }
        // Exactly one warning is shown before FALSE; TRUE means no message was shown.
        if (message != null) {
            view.showWarnMessage(message);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /** 是否有预测币种与报告币不是同一币别 */
    private static boolean needsRate(FundPlanSystem system, AnalyseReportQueryDTO query) {
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        DimMember reportCurrency = currencyDim.getDimMemberById(query.getReportCurrencyId());
        // Currencies are compared by source id, not member id, so two members with the same source
        // count as the same currency. Example: report currency source 7 with prediction sources 7
        // and 9 gives true; only 7 gives false. Returns false when no prediction currency is
        // chosen, the report currency is not a member, or no chosen id is found in the dimension.
        return query.getPredictCurrencyId() != null && reportCurrency != null && query.getPredictCurrencyId().stream()
                .map(currencyDim::getDimMemberById).filter(Objects::nonNull)
                .anyMatch(currency -> !Objects.equals(currency.getSourceId(), reportCurrency.getSourceId()));
    }

    /** 生成报表交给页面：先缓存单元格信息（页面按其隐藏列），再展示工作簿、改页签名，并提示取数中的问题 */
    public void loadAnalyseReport(AnalyseReportQueryDTO query) {
        BuiltReport built = buildReport(query);
        if (built == null) {
            return;
        }
        // The multi-dimension search controller writes its metadata under the same key name.
        view.getViewCache().put("cache_cell_meta", CffSerializeUtil.serialize(built.meta));
        view.updateReport(built.book);
        view.updateTabName(built.template.getReportName());
        // Warnings are joined by newlines; with none the text is empty, which the view does not
        // show.
        view.showWarnMessage(String.join("\n", built.report.getWarnMessages()));
    }

    /** 方案不属于模型时为 null */
    private BuiltReport buildReport(AnalyseReportQueryDTO query) {
        FundPlanSystem system = BodySystemRepository.loadSystem(query.getSystemId());
        PredictionModelDTO model = PredictionModelRepository.loadModel(query.getPredictModelId());
        // The template lookup also filters on the model, so a scheme of another model yields null
        // here.
        AnalyseTplTemplateDTO template = new AnalyseSchemeController().loadAnalyseTemplateByParam(query.getAnalyseSchemeId(), query.getPredictModelId());
        // One shared message covers a missing system, model or template.
        if (system == null || model == null || template == null) {
            view.showWarnMessage(ResManager.loadKDString("分析方案不存在，请检查。", "AnalyseReportController_5", SYSTEM));
            return null;
        }
        AnalyseReportDTO report = queryService.generateReport(query, system, model, template);
        // Values are keyed by each row's full dimension combination; a later row with an equal
        // DimensionInfoBean overwrites an earlier one.
        Map<DimensionInfoBean, BigDecimal> values = new HashMap<>();
        for (ReportDataDTO data : report.getReportDataList()) {
            values.put(data.getDimensionInfoBean(), data.getValue());
        }
        BuiltReport built = new BuiltReport();
        // The layout comes from template and query alone; buildBook then places values into the
        // cells meta describes, so meta is built first.
        built.meta = AnalyseReportModelHelper.buildLayout(system, model, template, query);
        built.book = AnalyseReportModelHelper.buildBook(built.meta, values);
        built.template = template;
        built.report = report;
        return built;
    }

    /** 大屏：带上方案编码交给页面 */
    public void loadAnalyseLargeBoard(AnalyseReportQueryDTO query) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(query.getAnalyseSchemeId(), "cff_analyse_scheme");
        // The query is changed in place; a missing scheme leaves the number null and the board is
        // still shown.
        query.setAnalyseSchemeNumber(scheme == null ? null : scheme.getString("number"));
        view.showLargeBoard(query);
    }

    /** 引出：报表写成 Excel 文件（文件服务中以本机路径为地址），交给页面下载 */
    public void export(AnalyseReportQueryDTO query) {
        BuiltReport built = buildReport(query);
        if (built == null) {
            return;
        }
        // File name is the report name and the predicting organization name joined by an
        // underscore, e.g. "Cash" and "Head" give "Cash_Head".
        view.downloadFile(AnalyseReportModelHelper.exportXlsx(built.book, built.template.getReportName() + "_" + query.getPredictOrgName()));
    }

    /** 联查收支预测底稿；单元格的数来自智能预测记录时联查该记录 */
    public void linkSearchForecastDetail(AnalyseReportLinkQueryDTO link) {
        FundPlanSystem system = BodySystemRepository.loadSystem(link.getSystemId());
        PredictionModelDTO model = PredictionModelRepository.loadModel(link.getPredictModelId());
        // Checked first; a non-null record id ends the method, so the forecast detail query never
        // runs.
        Long recordId = queryService.queryPredictionRecordId(link, system, model);
        if (recordId != null) {
            view.showPredictRecord(recordId);
            return;
        }
        List<Long> ids = queryService.queryForecastDetailIds(link, system, model);
        // An empty id list gives a warning instead of opening an empty list.
        if (ids.isEmpty()) {
            view.showWarnMessage(ResManager.loadKDString("所选单元格没有可联查的收支预测底稿。", "AnalyseReportController_6", SYSTEM));
        } else {
            view.showForecastList(ids);
        }
    }

    /** 联查期初额度取数的存量资金余额 */
    public void linkSearchStockBalance(AnalyseReportLinkQueryDTO link) {
        FundPlanSystem system = BodySystemRepository.loadSystem(link.getSystemId());
        // Unlike the forecast search, no prediction record is checked here.
        List<Long> ids = queryService.queryStockBalanceIds(link, system, PredictionModelRepository.loadModel(link.getPredictModelId()));
        if (ids.isEmpty()) {
            view.showWarnMessage(ResManager.loadKDString("所选单元格没有可联查的存量资金余额。", "AnalyseReportController_7", SYSTEM));
        } else {
            view.showStockBalanceList(ids);
        }
    }

    /** 生成的报表：工作簿、单元格信息、分析模板与取出的数 */
    private static class BuiltReport {

        /**
         * All four fields are set by buildReport before it returns.
         */
        private Book book;
        private CacheCellMeta meta;
        private AnalyseTplTemplateDTO template;
        private AnalyseReportDTO report;
    }
}
