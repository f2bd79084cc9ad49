/*
 * The parameter of a stock balance fetch (FetchDataTask): the date range, the configs
 * (cff_stockbal_config ids) and organizations (bos_org ids) to fetch for, and the fetch log to
 * report to. It travels to the task as JSON.
 */
package kd.tmc.cff.business.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.cff.business.service.balance.api.FetchDataLogBean;

public class FetchBalanceDataParam implements Serializable {

    private Date beginDate;
    private Date endDate;
    private List<Long> configIds = new ArrayList<>();
    private List<Long> orgIds = new ArrayList<>();
    private FetchDataLogBean fetchDataLog;

    public Date getBeginDate() {
        return beginDate;
    }

    public FetchBalanceDataParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public FetchBalanceDataParam setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Long> getConfigIds() {
        return configIds;
    }

    public FetchBalanceDataParam setConfigIds(List<Long> configIds) {
        this.configIds = configIds;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public FetchBalanceDataParam setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public FetchDataLogBean getFetchDataLog() {
        return fetchDataLog;
    }

    public FetchBalanceDataParam setFetchDataLog(FetchDataLogBean fetchDataLog) {
        this.fetchDataLog = fetchDataLog;
        return this;
    }
}
