/*
 * Builds data-free previews of an analysis template and resolves a scheme to its template within a
 * prediction model; AnalyseReportController uses the no-argument constructor only to call
 * loadAnalyseTemplateByParam.
 */
package kd.tmc.cff.business.mvc.controller.analysetpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.helper.AnalyseReportModelHelper;
import kd.tmc.cff.business.mvc.view.analysetpl.IAnalyseSchemePreViewView;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.business.repository.PredictionModelRepository;

/**
 * 分析方案的控制器：预览方案的报表样式，按方案与预测模型取分析模板
 */
public class AnalyseSchemeController implements IAnalyseSchemeController {

    private IAnalyseSchemePreViewView view;

    public AnalyseSchemeController() {
    }

    public AnalyseSchemeController(IAnalyseSchemePreViewView view) {
        this.view = view;
    }

    @Override
    public void perViewReport(AnalyseTplTemplateDTO template) {
        // Both checks run and all failures are shown together, unlike the analysis report check,
        // which stops at the first.
        List<String> errors = new ArrayList<>(2);
        FundPlanSystem system = BodySystemRepository.loadSystem(template.getSystemId());
        if (system == null) {
            errors.add(ResManager.loadKDString("体系不存在，请检查。", "AnalyseSchemeController_0", "tmc-cff-business"));
        }
        PredictionModelDTO model = PredictionModelRepository.loadModel(template.getModelId());
        if (model == null) {
            errors.add(ResManager.loadKDString("请先配置体系下的预测模型。", "AnalyseSchemeController_1", "tmc-cff-business"));
        }
        if (!errors.isEmpty()) {
            view.showErrMessage(errors);
            return;
        }
        // A template with neither row nor column dimensions shows no report instead of building an
        // empty layout.
        if (template.getRowDimList().isEmpty() && template.getColDimList().isEmpty()) {
            view.updateReport(null);
            return;
        }
        // The layout gets a null query and the book null values, so only headers and members
        // appear.
        view.updateReport(AnalyseReportModelHelper.buildBook(AnalyseReportModelHelper.buildLayout(system, model, template, null), null));
    }

    /** 预测模型下的分析方案的模板；方案不存在或不属于该模型时为 null */
    public AnalyseTplTemplateDTO loadAnalyseTemplateByParam(Long schemeId, Long modelId) {
        // Filtering on both id and model makes a scheme of another model read as missing.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cff_analyse_scheme",
                new QFilter[] {new QFilter("id", "=", schemeId), new QFilter("predictionmodel", "=", modelId)});
        return scheme == null ? null : AnalyseTplTemplateDTO.convertSchemeDataToTemplate(scheme);
    }
}
