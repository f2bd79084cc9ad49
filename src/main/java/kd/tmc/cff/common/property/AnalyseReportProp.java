package kd.tmc.cff.common.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * 预测分析报表（cff_analyse_report）的字段
 */
public class AnalyseReportProp {

    /** 过滤面板中按已选条件收窄查询范围的基础资料字段 */
    public static final Collection<String> f7BeforeSelectControls = Collections.unmodifiableList(Arrays.asList(
            "bodysystem", "predictmodel", "analysescheme", "predictorg", "periodtype", "beginperiod",
            "predictcurrency", "reportcurrency", "exratetable"));
}
