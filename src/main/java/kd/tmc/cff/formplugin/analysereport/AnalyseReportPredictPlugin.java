/*
 * Clears the selected prediction record whenever any field that defines a prediction changes (body
 * system, analysis scheme, organization, period type, begin period, currency or prediction
 * number), so a record picked under old settings does not stay attached. When a non-null
 * prediction record is chosen, the predictionrecordenable control is made visible.
 */
package kd.tmc.cff.formplugin.analysereport;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AnalyseReportPredictPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "bodysystem":
            case "analysescheme":
            case "predictorg":
            case "periodtype":
            case "beginperiod":
            case "predictcurrency":
            case "predictnum":
                getModel().setValue("predictionrecord", null);
                break;
            case "predictionrecord": {
                // Only a non-null record makes the control visible; clearing the record hides
                // it again.
                Object record = this.getModel().getValue("predictionrecord");
                if (record != null) {
                    this.getView().setVisible(true, "predictionrecordenable");
                } else {
                    this.getView().setVisible(false, "predictionrecordenable");
                }
            }
            default:
                break;
        }
    }
}
