package kd.tmc.cff.common.property;

/**
 * 预测流水明细字段（cff_detailplanfields）
 */
public class DetailPlanFieldsProp {

    /** 作为关联维度时读取的字段 */
    public static final String CONVERT_FIELDS = "id,name,detaildimtype";
}
