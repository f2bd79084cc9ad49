/*
 * Adds two list operations to the system management list, each acting only when the operation
 * succeeded and each ending with a list refresh. After "sync_fpm_system", it opens a multi-select
 * popup of candidate systems. The rows chosen there come back through closedCallBack, which does
 * three things: it marks each system as also used by the current app, adds two preset forecast
 * metrics where none exist, and fills the cffname of every dimension. All three sets are then
 * saved in one new transaction. After "deletecffref", it deletes the selected systems, except the
 * IDs that the operation reported as coming from FPM.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cff.common.enums.AppTypeEnum;
import kd.tmc.cff.common.enums.BodySystemSourceEnum;
import kd.tmc.cff.common.enums.CffDimensionEnum;
import kd.tmc.cff.common.enums.DimsionEnums;
import kd.tmc.cff.common.enums.MemberSumEnum;
import kd.tmc.cff.common.enums.MetricMemberDataTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberTypeEnum;
import kd.tmc.cff.common.enums.MetricMemberUseTypeEnum;
import kd.tmc.cff.common.enums.TemplateMetricType;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 体系管理列表插件
 */
public class CffBodySysManageList extends AbstractListPlugin {

    /**
     * Holds the descriptions written onto new metrics, keyed by template type. Only the two types
     * that insertMetricIfNotExist creates are present, so any other type would get a null
     * description.
     */
    private static final Map<TemplateMetricType, String> DESC_MAP = new HashMap<>(16);

    static {
        DESC_MAP.put(TemplateMetricType.FORECAST_AMT, ResManager.loadKDString("对应期间下的预测值", "MetricFieldHelper_11", "tmc-cff-common", new Object[0]));
        DESC_MAP.put(TemplateMetricType.PRACTICAL_AMT, ResManager.loadKDString("对应期间下的实际值", "MetricFieldHelper_12", "tmc-cff-common", new Object[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only these two operation keys are handled; every other operation passes through with
        // just the base behaviour.
        switch (operateKey) {
            case "sync_fpm_system":
                // 展示可导入的预测体系
                showBodySystem(afterDoOperationEventArgs.getOperationResult());
                break;
            case "deletecffref":
                deleteCffSystem(afterDoOperationEventArgs);
            default:
                break;
        }
    }

    /**
     * Rows are read from the current list selection, and each primary key is cast to Long, so a
     * key of any other type throws ClassCastException.
     */
    private void deleteCffSystem(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (!operationResult.isSuccess()) {
            return;
        }
        // 获取 选中的数据
        ListSelectedRowCollection collection = this.getSelectedRows();
        List<Long> systemIds = collection.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .map(Long.class::cast)
                .collect(Collectors.toList());

        Map<String, String> customData = operationResult.getCustomData();

        // 排除来自FPM的体系，不做删除
        if (customData.containsKey("systemIdListFromFPM")) {
            // The value is a comma-separated ID list such as "101,102". Each piece goes through
            // Long.valueOf, so an empty or non-numeric piece throws NumberFormatException.
            String systemListFormFpmStr = customData.get("systemIdListFromFPM");
            List<Long> systemListFormFpm = Arrays.stream(systemListFormFpmStr.split(","))
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
            // For example, a selection of [101, 103] with the FPM list "101" leaves [103] to
            // delete.
            systemIds.removeIf(systemListFormFpm::contains);
        }

        // 删除体系
        if (systemIds.size() != 0) {
            // Skipped when every selected ID came from FPM, so deleteop is never run on an empty
            // array.
            TmcOperateServiceHelper.execOperate("deleteop",
                    "cff_bodysysmanage",
                    systemIds.toArray(),
                    OperateOption.create());
        }

        // 刷新视图
        this.getView().invokeOperation("refresh");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // This action ID is the one registered by the CloseCallBack in showBodySystem, so only
        // closes of that popup trigger the sync.
        if (Objects.equals(actionId, "sync_fpm_system")) {
            // Holds the rows picked in the popup; syncFpmSystem returns without saving anything
            // when EmptyUtil reports it empty.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            syncFpmSystem(returnData);
            this.getView().invokeOperation("refresh");
        }
    }

    private void syncFpmSystem(ListSelectedRowCollection returnData) {
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        // 获取主键ID 集合
        List<Long> systemIds = returnData.stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .map(Long.class::cast)
                .collect(Collectors.toList());

        upgradeSystemInfo(systemIds);
    }

    /**
     * 将选中的体系数据 更新到当前应用中
     */
    private void upgradeSystemInfo(List<Long> systemIds) {

        // Systems are loaded with the fields that updateAppInfo changes, then looked up by ID in
        // the loop below. Every ID is expected to be found, because the result is passed straight
        // into updateAppInfo.
        QFilter qFilter = new QFilter("id", "in", systemIds);
        String selectFields = String.join(",", "apptype",
                "apptypevalue",
                "apptypevalue",
                "modifier",
                "modifytime",
                "source");
        Map<Object, DynamicObject> systemMapFromCache = BusinessDataServiceHelper.loadFromCache("cff_bodysysmanage",
                selectFields,
                new QFilter[]{qFilter});
        // Only members of the metric dimension type are loaded. They are grouped by system ID so
        // each system's existing metrics can be checked and used to number new ones.
        Map<Object, DynamicObject> metricMemberFromCache = TmcDataServiceHelper.loadFromCache("cff_member",
                String.join(",",
                        "number",
                        "bodysystem.id",
                        "metricuse",
                        "dimension"),
                new QFilter[]{
                        new QFilter("bodysystem.id", "in", systemIds),
                        new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber())
                });
        Map<Long, List<DynamicObject>> metricMemberMap = metricMemberFromCache.values()
                .stream()
                .collect(Collectors.groupingBy(dynamicObject ->
                        dynamicObject.getLong("bodysystem.id")));
        // This is only an initial capacity, sized for the two metrics added per system.
        List<DynamicObject> needUpdateMetricResult = new ArrayList<>(systemIds.size() * 2);

        // 更新维度层
        Map<Object, DynamicObject> dimensionFromCache = TmcDataServiceHelper.loadFromCache("cff_dimension",
                new QFilter[]{
                        new QFilter("bodysystem.id", "in", systemIds)
                });
        // Dimensions are loaded with all fields, since updateCffNameOfDimension reads number and
        // name and the whole object is saved back.
        Map<Long, List<DynamicObject>> dimensionMap = dimensionFromCache.values()
                .stream()
                .collect(Collectors.groupingBy(dynamicObject ->
                        dynamicObject.getLong("bodysystem.id")));
        List<DynamicObject> needUpdateDimResult = new ArrayList<>(systemIds.size() * 10);

        // Changes here stay in memory; nothing is written until the transaction below, so an
        // exception inside this loop leaves the database unchanged.
        for (Long systemId : systemIds) {
            DynamicObject systemDO = systemMapFromCache.get(systemId);
            updateAppInfo(systemDO);

            // 添加量度
            insertMetricIfNotExist(systemId, metricMemberMap.get(systemId), needUpdateMetricResult);
            // 更新维度
            updateCffNameOfDimension(dimensionMap.get(systemId), needUpdateDimResult);
        }
        // Saves run in a new transaction, independent of any outer one. Any save failure marks it
        // for rollback and is rethrown as KDBizException carrying only the message, so systems,
        // metrics and dimensions are written together or not at all.
        try (TXHandle txHandle = TX.requiresNew()) {
            // 保存体系数据
            try {
                SaveServiceHelper.save(systemMapFromCache.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(needUpdateMetricResult.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(needUpdateDimResult.toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }

    }

    /**
     * 同步的时候 更新维度层中的CFF名称
     *
     * @param dimensionList         维度层列表
     * @param needUpdateDimResult 需要更新的维度对象列表 （引用传递）
     */
    private void updateCffNameOfDimension(List<DynamicObject> dimensionList, List<DynamicObject> needUpdateDimResult) {
        // Every dimension of the system is added to the output list whichever branch runs, so all
        // of them are saved.
        for (DynamicObject dynamicObject : dimensionList) {
            String number = dynamicObject.getString("number");
            DimsionEnums dimensionEnum = DimsionEnums.getDimsionByNumber(number);
            // For the preset subject, org and period dimensions, cffname comes from
            // CffDimensionEnum looked up by the same number; every other dimension copies its own
            // name.
            if (DimsionEnums.SUBJECT == dimensionEnum
                    || DimsionEnums.ORG == dimensionEnum
                    || DimsionEnums.PERIOD == dimensionEnum) {
                CffDimensionEnum cffDimensionEnum
                        = CffDimensionEnum.getDimsionByNumber(number);
                // 预置维度使用CFF中的维度名称
                dynamicObject.set("cffname", cffDimensionEnum.getName());
            } else {
                dynamicObject.set("cffname", dynamicObject.getString("name"));
            }
            needUpdateDimResult.add(dynamicObject);
        }
    }

    /**
     * 添加量度
     *
     * @param systemId 体系ID
     * @param metricMemberList 量度集合
     * @param needUpdateResult 需要更新的量度对象列表（引用传递）
     */
    private void insertMetricIfNotExist(Long systemId,
                                        List<DynamicObject> metricMemberList,
                                        List<DynamicObject> needUpdateResult) {
        // With no existing metric there is nothing to derive a sequence number from, so nothing is
        // added.
        if (CollectionUtils.isEmpty(metricMemberList)) {
            return;
        }

        // A system that already has any metric of forecast use counts as done, so repeated syncs
        // never add the template metrics twice.
        Optional<DynamicObject> any = metricMemberList.stream()
                .filter(dynamicObject ->
                        MetricMemberUseTypeEnum.FORECAST.getValue()
                                .equals(dynamicObject.getString("metricuse")))
                .findAny();
        // 如果存在预测量度 就不添加
        if (any.isPresent()) {
            return;
        }
        // 需要添加的模板量度类型
        List<TemplateMetricType> templateMetricTypes = Arrays
                .asList(TemplateMetricType.PRACTICAL_AMT,
                        TemplateMetricType.FORECAST_AMT);

        // 将预测体系的量度按编码降序排列
        List<DynamicObject> sortByNumber = metricMemberList.stream()
                .sorted(Comparator.comparing(dynamicObject ->
                                dynamicObject.getString("number"),
                        Comparator.reverseOrder()))
                .collect(Collectors.toList());
        // 取编码最大的量度，解析其序号
        DynamicObject maxNumberMetricMember = sortByNumber.get(0);
        // Both new metrics reuse the dimension of the metric whose number sorts highest as a
        // string.
        DynamicObject dimension = maxNumberMetricMember.getDynamicObject("dimension");
        String maxNumber = maxNumberMetricMember.getString("number");
        // The sequence is taken as the digits after the leading non-digit prefix. For example,
        // "M012" gives "012", which is 12, and "M010" gives 10.
        String seq = maxNumber.replaceAll("^\\D+", "");
        int idx = Integer.parseInt(seq);

        // Order matters for numbering: with a highest metric of M012, PRACTICAL_AMT becomes M013
        // and FORECAST_AMT becomes M014.
        for (TemplateMetricType templateMetricType : templateMetricTypes) {
            idx++;
            DynamicObject metric = createMetricObject(systemId, dimension, idx);
            metric.set("name", templateMetricType.getName());
            metric.set("fullname", templateMetricType.getName());
            metric.set("description", DESC_MAP.get(templateMetricType));
            metric.set("metricpresettype", templateMetricType.getCode());
            metric.set("metrictype", MetricMemberTypeEnum.BASE.getValue());
            metric.set("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());

            needUpdateResult.add(metric);
        }
    }

    /**
     * 初始化对象的量度
     *
     * @param systemId  体系ID
     * @param dimension 维度
     * @param index     后两位序号
     * @return 量度对象
     */
    private static DynamicObject createMetricObject(Long systemId, DynamicObject dimension, int index) {
        // The number is "M0" followed by the index padded to two digits: 5 gives "M005", 13 gives
        // "M013" and 100 gives "M0100".
        String indexStr = String.valueOf(index);
        StringBuilder number = new StringBuilder("M0");
        if (indexStr.length() >= 2) {
            number.append(indexStr);
        } else {
            number.append("0").append(indexStr);
        }
        // A fresh global ID is set below, so saving inserts a new member. Parent 0, level 1 and
        // isleaf 1 make it a top-level leaf, which is why longnumber equals number.
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("cff_member");
        dynamicObject.set("bodysystem", systemId);
        dynamicObject.set("number", number.toString());
        dynamicObject.set("metricuse", MetricMemberUseTypeEnum.FORECAST.getValue());
        dynamicObject.set("preset", Boolean.TRUE);
        dynamicObject.set("enable", "1");
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("sumtype", MemberSumEnum.PLUS.getCode());
        dynamicObject.set("dimension", dimension);
        dynamicObject.set("status", "C");
        dynamicObject.set("level", 1);
        dynamicObject.set("isleaf", 1);
        dynamicObject.set("parent", 0L);
        dynamicObject.set("dimtype", DimsionEnums.METRIC.getNumber());
        dynamicObject.set("longnumber", number.toString());
        dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        dynamicObject.set("serial", System.nanoTime());
        return dynamicObject;
    }

    /**
     * cff_bodysysmanage 应用类型修改
     */
    private void updateAppInfo(DynamicObject systemDO) {
        // The form's app ID must map to an AppTypeEnum, because currentAppType is used without a check.
        // apptypevalue is increased by this app's numeric value, and the app's code is appended to
        // apptype. For example, "A" with code "B" becomes "A,B", while an empty apptype yields
        // just "B" because empty pieces are filtered out.
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        AppTypeEnum currentAppType = AppTypeEnum.getByCode(appId);

        // 累加当前应用的类型值
        systemDO.set("apptypevalue", systemDO.getInt("apptypevalue") + currentAppType.getValue().intValue());
        // 追加当前应用类型
        List<String> appList = Arrays.stream(systemDO.getString("apptype").split(","))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        appList.add(currentAppType.getCode());
        systemDO.set("apptype", String.join(",", appList));

        // Marks the system as brought in by FPM sync.
        systemDO.set("source", BodySystemSourceEnum.FPM_SYNC.getValue());

        systemDO.set("modifier", userId);
        systemDO.set("modifytime", new Date());
    }

    /**
     * 弹出预测引入的体系列表
     */
    private void showBodySystem(OperationResult operationResult) {
        // 如果失败 不出现页面
        if (!operationResult.isSuccess()) {
            return;
        }
        // Candidates must have apptypevalue exactly equal to the FPM value. Once a system is
        // synced, updateAppInfo raises that value, so the system is not offered again.
        List<QFilter> qFilters = new ArrayList<>(2);
        // 可用
        qFilters.add(new QFilter("enable", "=", "1"));
        // 来源于FPM
        qFilters.add(new QFilter("apptypevalue", "=", AppTypeEnum.FPM.getValue()));

        String selectedProps = String.join(",",
                "id",
                "enable",
                "apptypevalue",
                "org",
                "applyrereportentry",
                String.join(".", "applyrereportentry", "rerporttype"),
                String.join(".", "applyrereportentry", "rereporttypestatus"));
        // 从fpm中获取所有可用的体系
        Map<Object, DynamicObject> systemFromFpmMap = TmcDataServiceHelper.loadFromCache("cff_bodysysmanage",
                selectedProps,
                qFilters.toArray(new QFilter[0]));
        // Collects the IDs of systems that pass both checks in the loop; the popup list is limited
        // to these IDs.
        Set<Object> pkIds = new HashSet<>(systemFromFpmMap.size());
        // 获取体系的组织维度
        String selectedDimProps = String.join(",",
                "number",
                "basedatabiz",
                "bodysystem.id");
        // Loads only the org dimension of each candidate system, to read its basedatabiz.
        Map<Object, DynamicObject> orgDimensionFromFpmMap = TmcDataServiceHelper.loadFromCache("cff_dimension",
                selectedDimProps,
                new QFilter[]{
                        new QFilter("bodysystem.id", "in", systemFromFpmMap.keySet()),
                        new QFilter("number", "=", DimsionEnums.ORG.getNumber())
                });
        // Keyed by system ID so the loop can fetch each system's org dimension directly.
        Map<Long, DynamicObject> systemOrgMap = orgDimensionFromFpmMap.values().stream()
                /*
                    如果遇到重复的key 则选择之前的值
                 */
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("bodysystem.id"),
                        value -> value,
                        (existing, duplicate) -> existing));


        for (Map.Entry<Object, DynamicObject> objectEntry : systemFromFpmMap.entrySet()) {
            DynamicObject system = objectEntry.getValue();
            Long systemId = (Long) objectEntry.getKey();
            // 只处理组织维度业务数据ID为8的体系
            DynamicObject org = systemOrgMap.get(systemId);
            if (org == null || org.getLong("basedatabiz.id") != 8L) {
                continue;
            }
            DynamicObjectCollection reportTypeCollection = system.getDynamicObjectCollection("applyrereportentry");
            // 如果存在启用且组织报表类型为空的上报类型 则视为可以进行预测引入
            Optional<DynamicObject> any = reportTypeCollection.stream()
                    .filter(dynamicObject -> "enable".equals(dynamicObject.getString("rereporttypestatus")))
                    .filter(dynamicObject -> EmptyUtil.isEmpty(dynamicObject.getDynamicObject("rerporttype")
                            .getString("orgreporttype")))
                    .findAny();
            if (!any.isPresent()) {
                continue;
            }
            pkIds.add(objectEntry.getKey());
        }

        // Opens a multi-select lookup list over cff_bodysysmanage. It passes custom parameter
        // "source" = "sync_fpm_system", and its close callback uses the same action ID that
        // closedCallBack checks.
        ListShowParameter listShowParameter
                = CoreShowFormHelper.createShowListForm("cff_bodysysmanage", true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowFrequent(false);
        // 已审核
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        // 必录
        listShowParameter.setMustInput(true);
        listShowParameter.setHasRight(true);
        // 自定义参数
        listShowParameter.setCustomParam("source", "sync_fpm_system");
        List<QFilter> qFilterList = listShowParameter.getListFilterParameter().getQFilters();
        // Adds the ID filter to the list's own filters, so only the qualifying systems can be
        // picked.
        qFilterList.add(new QFilter("id", "in", pkIds));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "sync_fpm_system"));
        this.getView().showForm(listShowParameter);
    }
}
