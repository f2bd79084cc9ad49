/*
 * Carries the conditions for fetching an analysis template as a serializable bean of plain fields,
 * with no checks and no copying. Callers fill it through the setters before handing it on.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.cff.business.dto.PredictionModelDTO;

/**
 * 按条件取分析模板的参数：分析方案、预测模型、是否用方案的默认过滤，以及维度id到成员范围的筛选
 */
public class AnalyseTplSettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long schemeId;
    private PredictionModelDTO modelDTO;
    /**
     * Primitive boolean, so it reads false when the setter is never called.
     */
    private boolean useDefaultFilter;
    /**
     * The map is stored and returned as the same reference, so a caller's later changes to it, or
     * to its member lists, show through this DTO.
     */
    private Map<Long, List<Long>> dimMap;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setModelDTO(PredictionModelDTO modelDTO) {
        this.modelDTO = modelDTO;
    }

    public boolean isUseDefaultFilter() {
        return useDefaultFilter;
    }

    public void setUseDefaultFilter(boolean useDefaultFilter) {
        this.useDefaultFilter = useDefaultFilter;
    }

    public Map<Long, List<Long>> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<Long, List<Long>> dimMap) {
        this.dimMap = dimMap;
    }
}
