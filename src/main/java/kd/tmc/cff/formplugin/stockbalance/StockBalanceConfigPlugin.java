/*
 * Edits a stock balance config. It builds the balprop choices from the fields of the
 * cff_stockbalance entity and a filter grid for the chosen source bill entity. When billentity
 * changes, the fields that depend on it are cleared and the grid is rebuilt. On save the grid
 * condition is stored twice, as JSON in billfilter_tag for reloading and as a query filter string
 * in billfilter. The balselprop button opens a property picker on billbalentity, and its callback
 * writes the picked property into the selected entry row.
 */
package kd.tmc.cff.formplugin.stockbalance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.bean.EntityPropInfo;
import kd.tmc.fbp.formplugin.common.selectprop.EntityFilterHelper;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropHelper;
import kd.tmc.fbp.formplugin.common.selectprop.SelectEntityPropParam;

public class StockBalanceConfigPlugin extends AbstractBasePlugIn {

    private static final String FILTERGRID = "filtergrid";
    private static final String BILL_NUMBER = "number";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("balselprop");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The grid is initialized for the current bill entity before its saved condition is loaded
        // from billfilter_tag, because loading needs a grid built for that entity.
        initStockBalanceProp();

        initBillFilterGrid();

        IDataModel model = getModel();
        EntityFilterHelper.loadFilterGrid(this.getView(), FILTERGRID, (String) model.getValue("billfilter_tag"));
    }

    private void initStockBalanceProp() {
        // 排除字段
        Set<String> excludeProps = new HashSet<>(8);
        excludeProps.add("modifytime");
        excludeProps.add("createtime");
        excludeProps.add("creator");
        excludeProps.add("modifier");
        excludeProps.add("billno");
        excludeProps.add("enddate");
        excludeProps.add("stockbalconfig");
        excludeProps.add("id");

        List<EntityPropInfo> combos = new ArrayList<>(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cff_stockbalance");
        // Only properties of the cff_stockbalance entity itself, taken from its own entry in
        // getAllEntities, are listed.
        DataEntityPropertyCollection properties = entityType.getAllEntities().get("cff_stockbalance").getProperties();

        List<IDataEntityProperty> propList = properties.stream()
                .filter(d -> !excludeProps.contains(d.getName()) && d.getDisplayName() != null)
                .collect(Collectors.toList());
        for (IDataEntityProperty property : propList) {
            combos.add(EntityPropInfo.build(property.getName(), property.getDisplayName().getLocaleValue()));
        }
        SelectEntityPropHelper.initEnumPropItems(this.getView(), "balprop", combos);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read, and clearing billentity to null leaves the
        // dependent fields as they are.
        ChangeData changeSet = e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        switch (e.getProperty().getName()) {
            case "billentity":
                if (newValue == null) {
                    return;
                }
                this.billEntityOnChanged(this.getModel().getDataEntity(true));
                break;
            default:
        }
    }

    private void initBillFilterGrid() {
        DynamicObject billEntity = (DynamicObject) this.getModel().getValue("billentity");
        EntityFilterHelper.initFilterGrid(this.getView(), FILTERGRID, billEntity != null ? billEntity.getString(BILL_NUMBER) : null);
    }

    /**
     * The grid is rebuilt first, then billbalentity, the custom plugin, both filter fields and the
     * entry rows are cleared, because they all refer to the old bill entity.
     */
    private void billEntityOnChanged(DynamicObject dataEntity) {
        this.initBillFilterGrid();

        IDataModel model = this.getModel();
        model.setValue("billbalentity", null);
        model.setValue("customplugin", null);
        model.setValue("billfilter", null);
        model.setValue("billfilter_tag", null);

        dataEntity.getDynamicObjectCollection("entry").clear();
        // The entry collection is cleared directly on the data entity, so the view must be
        // refreshed to show the empty grid.
        this.getView().updateView();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        IDataModel model = this.getModel();
        switch (op.getOperateKey()) {
            case "save":
                FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRID);
                FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
                FilterCondition filterCondition = filterGridState.getFilterCondition();
                // The raw condition is saved as JSON so beforeBindData can restore the grid when
                // the config is reopened.
                model.setValue("billfilter_tag", SerializationUtils.toJsonString(filterCondition));

                // The filter is built against the metadata of the chosen bill entity, so
                // billentity must be set when save runs.
                String billNumber = ((DynamicObject) model.getValue("billentity")).getString(BILL_NUMBER);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(billNumber), filterCondition, true);
                fb.buildFilter(true);
                // If the builder produces no filter, billfilter is saved as null.
                model.setValue("billfilter", fb.getQFilter() != null ? fb.getQFilter().toString() : null);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String key = ((Control) source).getKey();
        switch (key) {
            case "balselprop":
                DynamicObject billBalEntity = dataEntity.getDynamicObject("billbalentity");
                // With no balance entity chosen the click does nothing, since the picker needs an
                // entity number.
                if (billBalEntity == null) {
                    return;
                }
                String entityNumber = billBalEntity.getString(BILL_NUMBER);
                // The picker is single-select, includes referenced properties, and leaves out
                // entity nodes and the primary key field; the "balselprop" action id ties its
                // result to closedCallBack.
                SelectEntityPropParam param = SelectEntityPropParam.build(entityNumber, this.getView(), this, "balselprop")
                        .setIncludeEntity(Boolean.FALSE).setMultiSelect(false).setIncludeRefProp(Boolean.TRUE).setIncludePKField(Boolean.FALSE);
                SelectEntityPropHelper.showSelectProps(param);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A closed picker with no return data leaves the entry unchanged.
        if (returnData == null) {
            return;
        }

        String actionId = e.getActionId();
        switch (actionId) {
            case "balselprop":
                // The returned string is converted to the property value before being written to
                // the selected entry row.
                String propValue = SelectEntityPropHelper.getSelectPropValues((String) returnData);
                this.setEntryValue("entry", "balselprop", propValue);
        }
    }

    private void setEntryValue(String entryName, String entryPropName, String value) {
        DynamicObject selectEntry = this.getSelectEntry(entryName);
        if (selectEntry != null) {
            selectEntry.set(entryPropName, value);
        }
        // The entry grid is refreshed even when no row was selected and nothing changed.
        this.getView().updateView(entryName);
    }

    private DynamicObject getSelectEntry(String entryName) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        // Only the first selected row is used; with no selection the value is not written
        // anywhere.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            return null;
        }
        DynamicObject entity = this.getModel().getDataEntity(true);
        return entity.getDynamicObjectCollection(entryName).get(selectRows[0]);
    }
}
