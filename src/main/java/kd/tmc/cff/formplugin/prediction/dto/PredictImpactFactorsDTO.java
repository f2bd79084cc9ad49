/*
 * Serializable holder for one impact factor's name and description. It has plain getters and
 * setters with no validation, so either value may stay null.
 */
package kd.tmc.cff.formplugin.prediction.dto;

import java.io.Serializable;

/**
 * @description 影响因子信息对象
 */
public class PredictImpactFactorsDTO implements Serializable {

    private static final long serialVersionUID = -2282956184495937557L;

    /**
     * 影响因子名称
     */
    private String impactName;
    /**
     * 影响因子说明
     */
    private String impactDesc;

    public String getImpactName() {
        return impactName;
    }

    public void setImpactName(String impactName) {
        this.impactName = impactName;
    }

    public String getImpactDesc() {
        return impactDesc;
    }

    public void setImpactDesc(String impactDesc) {
        this.impactDesc = impactDesc;
    }
}
