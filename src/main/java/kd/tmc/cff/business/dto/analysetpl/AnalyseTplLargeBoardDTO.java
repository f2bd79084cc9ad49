/*
 * Declares no fields of its own; it serializes with only its version id.
 */
package kd.tmc.cff.business.dto.analysetpl;

import java.io.Serializable;

/**
 * 大屏组合图表页面的初始数据
 */
public class AnalyseTplLargeBoardDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
