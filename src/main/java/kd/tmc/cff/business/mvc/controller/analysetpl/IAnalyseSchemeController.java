package kd.tmc.cff.business.mvc.controller.analysetpl;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;

/**
 * 分析方案的控制器
 */
public interface IAnalyseSchemeController {

    /** 按分析模板生成报表样式（表头与维度成员，无数据）交给预览页面 */
    void perViewReport(AnalyseTplTemplateDTO template);
}
