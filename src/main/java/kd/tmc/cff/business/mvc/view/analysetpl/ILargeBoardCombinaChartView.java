/*
 * Page callback that sets itself up from large-board data.
 */
package kd.tmc.cff.business.mvc.view.analysetpl;

import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;

/**
 * 大屏组合图表页面
 */
public interface ILargeBoardCombinaChartView {

    void initialPage(AnalyseTplLargeBoardDTO largeBoardDTO);
}
