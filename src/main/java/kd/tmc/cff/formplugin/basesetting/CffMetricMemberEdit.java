/*
 * When data is bound, a new record gets default metric data type, metric type, metric use and
 * dimension type. Under every status, name and description are then enabled and bar_confirm is
 * shown.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.MetricMemberDataTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;

public class CffMetricMemberEdit extends AbstractBasePlugIn {

    @Override
    public void initialize(){
    	super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e){
    	super.afterCreateNewData(e);
    }
    
    @Override
    public void afterBindData(EventObject e){
    	super.afterBindData(e);
    	OperationStatus status = this.getView().getFormShowParameter().getStatus();
    	// Defaults are written only in ADDNEW status, so existing records keep their stored
    	// values.
    	if (OperationStatus.ADDNEW==status){
    		this.getModel().setValue("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
    		this.getModel().setValue("metrictype", MetricMemberTypeEnum.ANALYSE.getValue());
    		this.getModel().setValue("metricuse", MetricMemberUseTypeEnum.FORECAST.getValue());
    		this.getModel().setValue("dimtype", DimsionEnums.METRIC.getNumber());
    	}
    	this.getView().setEnable(true, "name","description");
    	this.getView().setVisible(true, "bar_confirm");
    	// Marks the model unchanged after the programmatic defaults, so those values alone do not
    	// count as unsaved edits.
    	this.getModel().setDataChanged(false);
    }

}
