/*
 * Binds the large-board combination chart form to ILargeBoardCombinaChartView; its initialPage
 * callback takes the board DTO and leaves the page unchanged.
 */
package kd.tmc.cff.formplugin.analysetpl;

import kd.bos.base.AbstractBasePlugIn;
import kd.tmc.cff.business.dto.analysetpl.AnalyseTplLargeBoardDTO;
import kd.tmc.cff.business.mvc.view.analysetpl.ILargeBoardCombinaChartView;

/**
 * 大屏组合图表插件
 */
public class LargeBoardCombinaChartPlugin extends AbstractBasePlugIn implements ILargeBoardCombinaChartView {

    @Override
    public void initialPage(AnalyseTplLargeBoardDTO largeBoardDTO) {
    }
}
