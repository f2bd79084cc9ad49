/*
 * Carries the settings of a job that syncs forecast details and historical income and expense
 * details. These are a system id, a date range, the filters each kind of sync uses, a cover-update
 * flag and the fetch log to report to. Each setter returns this, so the whole parameter can be
 * built in one chained expression. The list fields start empty, so reading them before any setter
 * gives an empty list, not null.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;

/**
 * 同步预测明细、历史收支明细的任务参数（作业参数 syncForecastDataParam 的 JSON）
 */
public class SyncForecastDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;
    /**
     * The range is two plain Date values; no ordering between beginDate and endDate is enforced
     * here.
     */
    private Date beginDate;
    private Date endDate;
    /** 预测项目（cff_membersubject），预测明细用 */
    private List<Long> subjects = new ArrayList<>();
    /** 预测模型（cff_predictionmodel），预测明细用 */
    private List<Long> predictionModels = new ArrayList<>();
    /** 收支组织（bos_org），历史收支明细用 */
    private List<Long> orgIds = new ArrayList<>();
    /** 业务单据（bos_entityobject），空为全部；历史收支明细用 */
    private List<String> sourceBillIds = new ArrayList<>();
    /** 覆盖更新：已同步的数据是否重新同步 */
    private boolean coverUpdate;
    /**
     * Same log bean type that FetchBalanceDataParam carries; null until set.
     */
    private FetchDataLogBean fetchDataLog;

    public Long getSystemId() {
        return systemId;
    }

    /**
     * Returning this allows chaining, e.g. new
     * SyncForecastDataParam().setSystemId(id).setBeginDate(b).setEndDate(e).setCoverUpdate(true).
     */
    public SyncForecastDataParam setSystemId(Long systemId) {
        this.systemId = systemId;
        return this;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public SyncForecastDataParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public SyncForecastDataParam setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public SyncForecastDataParam setSubjects(List<Long> subjects) {
        // The caller's list is stored by reference, so it replaces the initial empty list; passing
        // null makes the getter return null.
        this.subjects = subjects;
        return this;
    }

    public List<Long> getPredictionModels() {
        return predictionModels;
    }

    public SyncForecastDataParam setPredictionModels(List<Long> predictionModels) {
        this.predictionModels = predictionModels;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public SyncForecastDataParam setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public List<String> getSourceBillIds() {
        return sourceBillIds;
    }

    public SyncForecastDataParam setSourceBillIds(List<String> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
        return this;
    }

    public boolean isCoverUpdate() {
        return coverUpdate;
    }

    public SyncForecastDataParam setCoverUpdate(boolean coverUpdate) {
        // Primitive flag, so it reads false until set.
        this.coverUpdate = coverUpdate;
        return this;
    }

    public FetchDataLogBean getFetchDataLog() {
        return fetchDataLog;
    }

    public SyncForecastDataParam setFetchDataLog(FetchDataLogBean fetchDataLog) {
        this.fetchDataLog = fetchDataLog;
        return this;
    }
}
