/*
 * Holds three pieces of report data side by side: a map from each dimension info bean to a
 * string-keyed map, a list of GPT report rows, and the list of source report rows. The getters and
 * setters store and return the references as given, with no copying and no null checks.
 */
package kd.tmc.cff.formplugin.gpt;

import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.dto.analysereport.ReportDataDTO;
import kd.tmc.cff.business.dto.dimension.DimensionInfoBean;

public class GPTDataStorageDTO {
    /**
     * Keyed by DimensionInfoBean, so lookups rely on that class's equals and hashCode.
     */
    private Map<DimensionInfoBean,Map<String,String>> gptDimensionInfoMap;
    private List<GPTReportDataDTO> gptReportDataList;
    private List<ReportDataDTO> sourceReportDataList;

    public Map<DimensionInfoBean, Map<String, String>> getGptDimensionInfoMap() {
        return gptDimensionInfoMap;
    }

    public void setGptDimensionInfoMap(Map<DimensionInfoBean, Map<String, String>> gptDimensionInfoMap) {
        this.gptDimensionInfoMap = gptDimensionInfoMap;
    }

    public List<GPTReportDataDTO> getGptReportDataList() {
        return gptReportDataList;
    }

    public void setGptReportDataList(List<GPTReportDataDTO> gptReportDataList) {
        this.gptReportDataList = gptReportDataList;
    }

    public List<ReportDataDTO> getSourceReportDataList() {
        return sourceReportDataList;
    }

    public void setSourceReportDataList(List<ReportDataDTO> sourceReportDataList) {
        this.sourceReportDataList = sourceReportDataList;
    }
}
