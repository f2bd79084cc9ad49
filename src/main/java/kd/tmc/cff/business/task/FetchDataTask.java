/*
 * The stock balance fetch, run by the scheduler. For each enabled, audited config (only the chosen
 * ones when some are chosen) it reads the rows of the config's source bill that meet the config's saved
 * filter, belong to the chosen organizations (the bill's "org") and fall in the date range (the
 * bill's business date "bizdate", which becomes the balance date). Each row becomes a
 * cff_stockbalance record: every property pair of the config copies the bill's property
 * (balselprop) into the balance field (balprop). A fetch replaces the config's balances of those
 * organizations and dates. The fetch log is then moved to finished, or to failed with the error.
 */
package kd.tmc.cff.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.business.dto.FetchBalanceDataParam;
import kd.tmc.cff.common.enums.BillStatusEnum;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.utils.FetchLogUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存量余额取数任务
 */
public class FetchDataTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(FetchDataTask.class);

    private static final String BALANCE_ENTITY = "cff_stockbalance";
    /**
     * Every fetch selects and filters on these two bill properties, so a config's source bill must
     * have both; org is copied to the balance's org and bizdate to its enddate.
     */
    private static final String BILL_ORG = "org";
    private static final String BILL_DATE = "bizdate";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The whole request arrives as JSON under this key, and the same object supplies the fetch
        // log updated on both the finished and failed paths.
        FetchBalanceDataParam param = SerializationUtils.fromJsonString((String) map.get("stockBalanceDataParam"), FetchBalanceDataParam.class);
        try {
            int count = 0;
            // Configs run one after another and each one deletes and saves on its own, so if a
            // later config throws, balances written for earlier configs remain while the log still
            // becomes failed.
            for (DynamicObject config : loadConfigs(param.getConfigIds())) {
                count += fetchConfig(config, param, requestContext.getCurrUserId());
            }
            FetchLogUtils.updateLog(param.getFetchDataLog(), FetchLogExecStatusEnum.FINISHED,
                    ResManager.loadKDString("取数完成，写入%s条存量余额。", "FetchDataTask_0", "tmc-cff-business", count));
        } catch (RuntimeException e) {
            // Only RuntimeException is caught; its message, which can be null, becomes the failed
            // log's text.
            LOGGER.error("stock balance fetch failed", e);
            FetchLogUtils.updateLog(param.getFetchDataLog(), FetchLogExecStatusEnum.FAILED, e.getMessage());
        }
    }

    private DynamicObject[] loadConfigs(List<Long> configIds) {
        QFilter filter = new QFilter("enable", "=", "1").and("status", "=", BillStatusEnum.AUDITED.getCode());
        // With no ids given, the filter stays at enabled and audited, so every such config is
        // fetched.
        if (EmptyUtil.isNotEmpty(configIds)) {
            filter.and("id", "in", configIds);
        }
        // These are all the fields fetchConfig reads: the number for billno, the source bill, the
        // saved filter and the balprop/balselprop pairs.
        return TmcDataServiceHelper.load("cff_stockbal_config", "number,billentity,billfilter,entry.balprop,entry.balselprop", filter.toArray());
    }

    /**
     * 按取数配置查询来源单据，生成存量余额
     *
     * @return 写入的余额条数
     */
    private int fetchConfig(DynamicObject config, FetchBalanceDataParam param, long userId) {
        String billEntity = config.getDynamicObject("billentity").getString("number");
        List<QFilter> filters = new ArrayList<>(4);
        String billFilter = config.getString("billfilter");
        // The saved filter text is parsed and ANDed with the org and date conditions; a blank one
        // adds no condition.
        if (EmptyUtil.isNotEmpty(billFilter)) {
            filters.add(QFilter.of(billFilter));
        }
        filters.add(new QFilter(BILL_ORG, "in", param.getOrgIds()));
        filters.add(dateRange(BILL_DATE, param));

        DynamicObjectCollection entry = config.getDynamicObjectCollection("entry");
        // The ordered set keeps org and bizdate first and drops any selector repeated by several
        // pairs or equal to org or bizdate, so the select list names each field once.
        Set<String> selectProps = new LinkedHashSet<>();
        selectProps.add(BILL_ORG);
        selectProps.add(BILL_DATE);
        entry.forEach(pair -> selectProps.add(pair.getString("balselprop")));
        DynamicObjectCollection billRows = QueryServiceHelper.query(billEntity, String.join(",", selectProps), filters.toArray(new QFilter[0]));

        // 覆盖同一配置、组织、日期范围内已取的余额
        QFilter oldFilter = new QFilter("stockbalconfig", "=", config.getPkValue()).and(new QFilter("org", "in", param.getOrgIds()))
                .and(dateRange("enddate", param));
        // Old balances are matched on enddate, the field that receives bizdate below, so the same
        // window covers the dates the new rows get; they are removed only after the bill query has
        // run, and a limit of -1 returns every key.
        List<Object> oldIds = QueryServiceHelper.queryPrimaryKeys(BALANCE_ENTITY, oldFilter.toArray(), null, -1);
        if (!oldIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate("delete", BALANCE_ENTITY, oldIds.toArray(), OperateOption.create());
        }

        List<DynamicObject> balances = new ArrayList<>(billRows.size());
        Date now = DateUtils.getCurrentTime();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
        for (DynamicObject billRow : billRows) {
            DynamicObject balance = TmcDataServiceHelper.newDynamicObject(BALANCE_ENTITY);
            // Pairs are copied first and the fixed fields are set afterwards, so a pair whose
            // balprop is org, enddate, stockbalconfig, billno, creator or createtime is
            // overwritten.
            for (DynamicObject pair : entry) {
                balance.set(pair.getString("balprop"), billRow.get(pair.getString("balselprop")));
            }
            balance.set("org", billRow.get(BILL_ORG));
            balance.set("enddate", billRow.getDate(BILL_DATE));
            balance.set("stockbalconfig", config);
            // Config number, the row's day as yyyyMMdd, and a 1-based index over all rows of this
            // config in this run, not restarting per day: config C1's third row gives C1-<day>-3.
            balance.set("billno", config.getString("number") + "-" + dayFormat.format(billRow.getDate(BILL_DATE)) + "-" + (balances.size() + 1));
            balance.set("creator", userId);
            balance.set("createtime", now);
            balances.add(balance);
        }
        // One save call for all new balances; the returned count equals the number of bill rows,
        // and is zero when none matched.
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
        return balances.size();
    }

    /** 日期范围：未给出的一端不限 */
    private static QFilter dateRange(String dateField, FetchBalanceDataParam param) {
        // Without an end date the condition only requires a non-null date; a begin date adds a
        // lower bound, so begin alone gives non-null and >= begin.
        QFilter filter = param.getEndDate() == null ? QFilter.isNotNull(dateField) : new QFilter(dateField, "<=", param.getEndDate());
        if (param.getBeginDate() != null) {
            filter.and(dateField, ">=", param.getBeginDate());
        }
        return filter;
    }
}
