/*
 * Builds the analysis template of a scheme and narrows the member scopes of its dimensions. When
 * the setting asks for them, scopes come first from the scheme's default filters on the row,
 * column and page layout entries. The caller's dimension map is applied next and overrides any
 * default for the same dimension; only non-empty scopes replace a template dimension's member
 * scope.
 */
package kd.tmc.cff.business.service.analysetpl.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplSettingDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDTO;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplTemplateDimDTO;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 分析方案服务：按条件取分析方案（cff_analyse_scheme）的分析模板
 */
public class AnalyseSchemeServiceImpl {

    /**
     * Prefixes of the three layout entries; each entry's fields are named by the prefix plus
     * _entry, _dim or _defaultfilter.
     */
    private static final String[] DIM_ENTRIES = {"rowdimlyt", "coldimlyt", "pagedimlyt"};

    /**
     * 方案的分析模板，方案不存在时为 null。按需先以方案各维度的默认过滤成员为成员范围，
     * 再以维度筛选器（维度 id 到成员 id）中给出的成员为该维度的成员范围
     */
    public AnalyseTplTemplateDTO getAnalyseTemplateByParam(AnalyseTplSettingDTO settingDTO) {
        DynamicObject scheme = settingDTO.getSchemeId() == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(settingDTO.getSchemeId(), "cff_analyse_scheme", null);
        if (scheme == null) {
            return null;
        }
        AnalyseTplTemplateDTO template = AnalyseTplTemplateDTO.convertSchemeDataToTemplate(scheme);
        Map<Long, List<Long>> scopes = new HashMap<>(8);
        if (settingDTO.isUseDefaultFilter()) {
            for (String prefix : DIM_ENTRIES) {
                for (DynamicObject row : scheme.getDynamicObjectCollection(prefix + "_entry")) {
                    List<Long> members = new ArrayList<>();
                    for (DynamicObject member : row.getDynamicObjectCollection(prefix + "_defaultfilter")) {
                        members.add(member.getLong("fbasedataid.id"));
                    }
                    // A row with no default members adds nothing, so the template keeps its own
                    // scope for that dimension.
                    if (!members.isEmpty()) {
                        scopes.put(row.getLong(prefix + "_dim.id"), members);
                    }
                }
            }
        }
        if (settingDTO.getDimMap() != null) {
            scopes.putAll(settingDTO.getDimMap());
        }
        for (AnalyseTplTemplateDimDTO dim : template.getAllTemplateDim()) {
            List<Long> scope = scopes.get(dim.getDimensionId());
            // An empty list from the dimension map also leaves the template scope untouched. The
            // list is copied, so later changes to the source list do not reach the template.
            if (EmptyUtil.isNoEmpty(scope)) {
                dim.setMemberScope(new ArrayList<>(scope));
            }
        }
        return template;
    }
}
