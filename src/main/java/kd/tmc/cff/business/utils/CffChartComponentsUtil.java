/*
 * Builds the two preset chart components of a prediction model, total inflow and total outflow, as
 * new objects that are not saved here. Both use the forecast detail data source, the total-amount
 * period value and the system's forecast-amount metric, which is looked up once and shared.
 */
package kd.tmc.cff.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cff.business.dto.analysetpl.ChartSeriesEntryDimInfoDTO;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.IndexItemEnum;
import kd.tmc.cff.common.enums.PeriodValEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.cff.common.enums.UseTypeEnum;
import kd.tmc.cff.common.property.AnalyseSchemeProp;

/**
 * 图表组件（cff_chart_components）工具
 */
public class CffChartComponentsUtil {

    /**
     * 无需配置即完成的预置组件（预测期内总流入、总流出），取值同组件编辑页的默认值：
     * 数据源为预测明细，度量为预测金额，累计值
     */
    public static List<DynamicObject> createDefaultComponents(Long modelId, Long sysId) {
        // At most one id comes back (limit 1), the enabled forecast-amount metric of this system;
        // with none found, metrictypes is set to an empty array.
        List<Object> forecastAmtMetricIds = QueryServiceHelper.queryPrimaryKeys("cff_member", new QFilter[]{
                new QFilter("bodysystem", "=", sysId),
                new QFilter("dimtype", "=", CffDimensionEnum.METRIC.getNumber()),
                new QFilter("metricpresettype", "=", TemplateMetricType.FORECAST_AMT.getCode()),
                new QFilter("enable", "=", "1")}, "id", 1);
        List<DynamicObject> components = new ArrayList<>(2);
        components.add(create(UseTypeEnum.TOTAL_INFLOW, IndexItemEnum.INFLOW,
                ResManager.loadKDString("累计流入总额", "ChartBizItemsEditPlugin_1", "tmc-cff-formplugin"), modelId, forecastAmtMetricIds));
        components.add(create(UseTypeEnum.TOTAL_OUTFLOW, IndexItemEnum.OUTFLOW,
                ResManager.loadKDString("累计流出总额", "ChartBizItemsEditPlugin_2", "tmc-cff-formplugin"), modelId, forecastAmtMetricIds));
        return components;
    }

    private static DynamicObject create(UseTypeEnum useType, IndexItemEnum indexItem, String express, Long modelId, List<Object> metrics) {
        DynamicObject component = BusinessDataServiceHelper.newDynamicObject("cff_chart_components");
        // number and usetype both take the use type value, and the component type and name are
        // looked up in AnalyseSchemeProp maps by that value.
        component.set("number", useType.getValue());
        component.set("usetype", useType.getValue());
        component.set("componenttype", AnalyseSchemeProp.CHART_COMPONENT_TYPE_MAP.get(useType.getValue()));
        // The name map holds a MultiLangEnumBridge, whose loadKDString gives the localized text.
        component.set("name", ((MultiLangEnumBridge) AnalyseSchemeProp.CHART_COMPONENT_NAME_MAP.get(useType.getValue())).loadKDString());
        component.set("predictionmodel", modelId);
        component.set("datasouce", new Object[]{"cff_forecast_detail"});
        component.set("metrictypes", metrics.toArray());
        component.set("indexitem_head", indexItem.getValue());
        component.set("periodvaltype", PeriodValEnum.TOTAL_AMOUNT.getValue());
        // The same localized label serves as expression, expression text and shown setting, and
        // the DTO is stored as JSON in datasetting_head_tag.
        ChartSeriesEntryDimInfoDTO dimInfo = new ChartSeriesEntryDimInfoDTO();
        dimInfo.setExpress(express);
        dimInfo.setExpressText(express);
        component.set("datasetting_head_show", express);
        component.set("datasetting_head_tag", SerializationUtils.toJsonString(dimInfo));
        return component;
    }
}
