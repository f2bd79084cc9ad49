/*
 * Runs as a scheduled job that turns business bills into detail records according to the system's
 * fetch rules. execute parses the job parameter, loads the system, hands both to the subclass's
 * sync, then closes the fetch log as finished or failed. The protected helpers serve sync:
 * loadMatchRules and loadBills fetch rules and their bills, resolveMembers maps a bill to a member
 * per detail field, and newDetail with setMembers build the record to save. The written and
 * skipped counters are read into the finished message.
 */
package kd.tmc.cff.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.SyncForecastDataParam;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.dto.dimesion.member.DimMember;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.common.enums.FetchLogExecStatusEnum;
import kd.tmc.cff.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.cff.utils.FetchLogUtils;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 按体系启用的取数规则（cff_matchrule）把业务单据同步为明细。作业参数 syncForecastDataParam 为
 * SyncForecastDataParam 的 JSON；逐条规则读取其业务单据（业务日期在范围内、满足规则的适用条件），
 * 定出各维度的成员，由子类写入明细；结束时取数日志置为执行完成（说明为写入的明细数与跳过的单据数）或执行失败。
 * 业务单据的字段：billno 单据编号、org 组织（bos_org）、bizdate 业务日期、currency 币别（bd_currency）、
 * amount 金额、opusertype 往来类型、opusername 往来户名。
 */
public abstract class AbstractSourceBillSyncTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(AbstractSourceBillSyncTask.class);

    /**
     * resolveMembers reads org, currency and opusername from these fields; the remaining fields
     * are left to subclasses.
     */
    private static final String BILL_FIELDS = "id,billno,org,bizdate,currency,amount,opusertype,opusername";

    /** 写入的明细数，跳过的单据数 */
    protected int written;
    protected int skipped;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The parameter arrives as JSON under the key syncForecastDataParam and is parsed before
        // the try.
        SyncForecastDataParam param = SerializationUtils.fromJsonString((String) map.get("syncForecastDataParam"), SyncForecastDataParam.class);
        try {
            sync(param, BodySystemRepository.loadSystem(param.getSystemId()));
            // Reached only when sync returns normally; the message reports the counters as they
            // stand.
            FetchLogUtils.updateLog(param.getFetchDataLog(), FetchLogExecStatusEnum.FINISHED,
                    ResManager.loadKDString("写入明细%s条，跳过单据%s张。", "AbstractSourceBillSyncTask_0", "tmc-cff-business", written, skipped));
        } catch (RuntimeException e) {
            LOG.error("sync of system " + param.getSystemId() + " failed", e);
            // Any RuntimeException from loading the system or from sync marks the log failed,
            // using the exception message as text, or "null" when there is none.
            FetchLogUtils.updateLog(param.getFetchDataLog(), FetchLogExecStatusEnum.FAILED, String.valueOf(e.getMessage()));
        }
    }

    protected abstract void sync(SyncForecastDataParam param, FundPlanSystem system);

    /** 体系启用的某一取数用途的规则，按 id */
    protected List<DynamicObject> loadMatchRules(Long systemId, MatchRuleFetchPurposeEnum purpose) {
        // loadFromCache returns a map keyed by id; its values are copied into a new list holding
        // only the enabled rules of this purpose in this system.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("cff_matchrule", null, new QFilter[]{
                new QFilter("bodysys", "=", systemId), new QFilter("fetchpurpose", "=", purpose.getCode()),
                new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())}, "id").values());
    }

    /** 规则的业务单据：业务日期在范围内，组织不空时限于这些组织，且满足规则的适用条件 */
    protected DynamicObject[] loadBills(DynamicObject rule, Date beginDate, Date endDate, List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        // Both ends of the date range are included.
        filters.add(new QFilter("bizdate", ">=", beginDate).and("bizdate", "<=", endDate));
        // A null or empty org list reads bills of every org.
        if (EmptyUtil.isNoEmpty(orgIds)) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        String billEntity = rule.getString("businessbill.number");
        // The rule's apply condition becomes a filter on the bill entity named by
        // businessbill.number.
        filters.add(conditionFilter(rule.getString("applycondition_real_TAG"), billEntity));
        return BusinessDataServiceHelper.load(billEntity, BILL_FIELDS, filters.toArray(new QFilter[0]));
    }

    /**
     * 单据在体系各维度上的成员，按明细分录字段：组织、币别按来源基础资料，往来单位按往来户名，科目按科目匹配规则，
     * 其余（及找不到时）取规则分录的默认成员。组织或科目定不出时为 null，单据跳过。
     */
    protected Map<String, Long> resolveMembers(FundPlanSystem system, DynamicObject rule, DynamicObject bill) {
        Map<Long, Long> defaultMembers = new HashMap<>();
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            // Defaults come only from rows of type cff_dimension with a non-zero default member,
            // keyed by dimension id; a later row for the same dimension replaces an earlier one.
            if ("cff_dimension".equals(row.getString("entry_dimensiontype")) && row.getLong("entry_defmember") != 0L) {
                defaultMembers.put(row.getLong("entry_dimensiondetail"), row.getLong("entry_defmember"));
            }
        }
        Map<Long, Integer> customSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(system.getId());
        Map<String, Long> members = new HashMap<>();
        for (Dimension dimension : system.getMainDimList()) {
            Long member = null;
            String field = null;
            switch (dimension.getDimType()) {
                case ORG:
                    field = "org";
                    // Org and currency take the first enabled member whose source id equals the
                    // bill's base data id.
                    member = findMember(dimension, m -> Objects.equals(m.getSourceId(), bill.getLong("org")));
                    break;
                case CURRENCY:
                    field = "currencymember";
                    member = findMember(dimension, m -> Objects.equals(m.getSourceId(), bill.getLong("currency")));
                    break;
                case SUBJECTS:
                    field = "subject";
                    // The subject comes from the rule's subject matching rule, not from the
                    // dimension's members.
                    member = matchSubject(rule.getDynamicObject("subjectmatchrule"), rule.getString("businessbill.number"), bill);
                    break;
                case COMPANY:
                    field = "company";
                    // The company is the first enabled member whose name equals the bill's
                    // opusername exactly.
                    member = findMember(dimension, m -> Objects.equals(m.getName(), bill.getString("opusername")));
                    break;
                case SETTLEMENT_TYPE:
                    // Settlement has no bill field, so only the rule's default can fill it.
                    field = "settlement";
                    break;
                case CUSTOM:
                    // The detail field follows the custom dimension's sequence; with no mapping
                    // the field is null and the dimension is left out.
                    field = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(customSeqMap.get(dimension.getId()));
                    break;
                default:
                    break;
            }
            // When no member is found, the rule's default for this dimension is used.
            member = member == null ? defaultMembers.get(dimension.getId()) : member;
            if (field != null && member != null) {
                members.put(field, member);
            }
        }
        // For example, a bill whose org matches no member, with no org default on the rule, yields
        // null and is skipped by the caller.
        return members.containsKey("org") && members.containsKey("subject") ? members : null;
    }

    /** 新明细，创建人与创建时间为当前 */
    protected static DynamicObject newDetail(String entity) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(entity);
        detail.set("creator", RequestContext.get().getCurrUserId());
        detail.set("createtime", DateUtils.getCurrentTime());
        return detail;
    }

    /** 各维度的成员写入分录行上有的字段 */
    protected static void setMembers(DynamicObject row, Map<String, Long> members) {
        members.forEach((field, member) -> {
            // Fields the row lacks are skipped, so one member map serves entities that have only
            // some of these fields.
            if (row.containsProperty(field)) {
                row.set(field, member);
            }
        });
    }

    private static Long findMember(Dimension dimension, Predicate<DimMember> predicate) {
        return dimension.getAllDimMemberList().stream().filter(DimMember::isEnable).filter(predicate)
                .map(DimMember::getId).findFirst().orElse(null);
    }

    /** 科目匹配规则中条件满足的第一行的科目，都不满足时为其默认科目 */
    private static Long matchSubject(DynamicObject subjectRule, String billEntity, DynamicObject bill) {
        if (subjectRule == null) {
            return null;
        }
        // Rows are tried in order; a row without a subject never matches, and a row without a
        // condition matches any bill.
        for (DynamicObject row : subjectRule.getDynamicObjectCollection("entry")) {
            QFilter condition = conditionFilter(row.getString("conditiondata_tag"), billEntity);
            if (row.getLong("subject") != 0L && (condition == null || condition.test(bill))) {
                return row.getLong("subject");
            }
        }
        // A zero default subject gives null, so a bill with no match and no default has no
        // subject.
        return subjectRule.getLong("defsubject") == 0L ? null : subjectRule.getLong("defsubject");
    }

    /** 条件编辑器的条件（CRCondition 的 JSON）在单据上的过滤条件，没有条件时为 null */
    private static QFilter conditionFilter(String conditionJson, String billEntity) {
        if (EmptyUtil.isEmpty(conditionJson)) {
            return null;
        }
        // The condition JSON is read as a CRCondition and built against the bill entity's metadata
        // into a QFilter; loadBills queries with it, and matchSubject tests it on a loaded bill.
        CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(billEntity), condition.getFilterCondition(), true);
        builder.buildFilter(false);
        return builder.getQFilter();
    }
}
