package kd.tmc.cff.business.service.historyinout;

import java.util.List;

import kd.tmc.cff.business.dto.CffOperateResultDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.predict.PredictSettingDTO;

/**
 * 历史收支明细（cff_history_inout_dtl）查询
 */
public interface HistoryInOutDetailQueryService {

    /** 智能预测取数：开始期间之前若干期（方案设置的取数期数）的历史收支，按维度成员组合汇总 */
    CffOperateResultDTO<List<ReportDataDTO>> loadDetailDataByPredictSetting(AnalyseReportQueryDTO queryDTO,
            PredictSettingDTO settingDTO, AnalyseTplTemplateDTO templateDTO);
}
