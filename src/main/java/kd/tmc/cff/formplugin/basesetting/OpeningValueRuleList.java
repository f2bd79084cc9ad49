/*
 * Customizes the opening-value rule list. It limits rows to the body systems the user is
 * authorized for, and it caches the chosen body system. It also stops the "new" operation until a
 * body system is chosen. A custom data provider adds a readable dimension-combination column and
 * fills in the expression for custom-sourced rules. When the list is opened as a link-search
 * child, it clears the container filters and hides the filter, new, delete and disable controls.
 * The "new" check reads the "bodysys.id" page cache entry, so it relies on setFilter having run
 * first.
 */
package kd.tmc.cff.formplugin.basesetting;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.formplugin.basesetting.dto.OpenValueRuleDimCombinaDTO;
import kd.tmc.cff.common.enums.OpeningRuleDataSourceEnum;
import kd.tmc.cff.utils.LinkSearchSubFormUtils;
import kd.tmc.cff.utils.QFilterUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

public class OpeningValueRuleList extends CffBaseFilterPlugin {

    @Override
    protected String getBodySystemProp(){
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // In link-search child mode this returns early, so the page cache is not updated and no
        // authorization filter is added.
        if (LinkSearchSubFormUtils.fromLinkSearchChild(formShowParameter)) {
            LinkSearchSubFormUtils.removeListFilterContainerFilters(formShowParameter, e);
            return;
        }
        //体系数据权限
        List<QFilter> qFilters = e.getQFilters();
        // The "bodysys" filter holds the body system the user selected. Its value is cached as a
        // string so that beforeDoOperation can check it later.
        QFilter qFilter = QFilterUtil.containQFilterByKey(qFilters, "bodysys");
        if (qFilter != null) {
            if (Objects.nonNull(qFilter.getValue())) {
                getPageCache().put("bodysys.id",qFilter.getValue().toString());
            }
        }
        else {
            // With no body system filter, the cached value is cleared, so an earlier selection
            // cannot let "new" pass.
            getPageCache().put("bodysys.id",null);
        }
        List<Long> modelIdList = getAuthBodySystemIds();
        // Rows are always restricted to the ids from getAuthBodySystemIds, whatever body system is
        // currently selected.
        qFilters.add(new QFilter("bodysys.id","in",modelIdList));
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (LinkSearchSubFormUtils.fromLinkSearchChild(formShowParameter)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap", "tblnew", "tbldel", "tbldisable"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "new":
                // This reads the value cached by setFilter. A blank or missing value means no body
                // system is selected, so a tip is shown and the operation is cancelled.
                String modelId = this.getPageCache().get("bodysys.id");
                if (StringUtils.isBlank(modelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "OpeningValueRuleList_0", "tmc-cff-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Every list load goes through the provider below, which decorates each page of rows after
        // the default query.
        args.setListDataProvider(new OpeningValueRuleListFieldProviderImpl());
    }

    public static class OpeningValueRuleListFieldProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection allRows = getParentData(start, limit);
            if (!CollectionUtils.isEmpty(allRows)) {
                // 附加维度组合显示字段，并填充维度组合和表达式
                DynamicObjectType dynamicObjectType = allRows.getDynamicObjectType();
                // The property is added to the shared row type before any row is filled, because
                // setting "dimcombina_text" on a row needs the property to exist. Rows without a
                // combination keep the empty default.
                dynamicObjectType.addProperty(new DynamicSimpleProperty("dimcombina_text", String.class, ""));

                for (DynamicObject row : allRows) {
                    fillDimCombina(row);
                    fillExpress(row);
                }
            }
            return allRows;
        }

        /**默认数据源*/
        public DynamicObjectCollection getParentData(int start, int limit) {
            // getData calls this method instead of calling super directly, so the source of the
            // raw rows can be overridden separately from the decoration.
            return super.getData(start, limit);
        }

        private void fillExpress(DynamicObject row) {
            String dataSource = row.getString("datasource");
            OpeningRuleDataSourceEnum dataSourceEnum = OpeningRuleDataSourceEnum.getEnumByCode(dataSource);
            // Unknown or empty datasource codes leave the stored expression unchanged.
            if (dataSourceEnum == null) {
                return;
            }
            // Only custom-value rules have their expression replaced by the customplugin value.
            // Other sources, or an empty value, keep the stored expression.
            if (OpeningRuleDataSourceEnum.CUSTOM_VAL == dataSourceEnum) {
                String customPlugin  = row.getString("customplugin");
                if (EmptyUtil.isEmpty(customPlugin)) {
                    return;
                }
                row.set("expression", customPlugin);
            }

        }

        private void fillDimCombina(DynamicObject row) {
            String dimCombinaStr = row.getString("dimcombina");
            if (EmptyUtil.isEmpty(dimCombinaStr)) {
                return;
            }
            // dimcombina holds a JSON array of dimension entries. An empty string or an empty
            // array leaves the text empty.
            List<OpenValueRuleDimCombinaDTO> paramList = SerializationUtils.fromJsonStringToList(dimCombinaStr, OpenValueRuleDimCombinaDTO.class);
            if (EmptyUtil.isEmpty(paramList)) {
                return;
            }
            // Member names are joined with "/" in list order, so members A and B give "A/B".
            String names = paramList.stream().map(OpenValueRuleDimCombinaDTO::getDimensionMemberName).collect(Collectors.joining("/"));
            row.set("dimcombina_text", names);
        }
    }
}
