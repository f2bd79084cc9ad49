/*
 * Runs a dialog that picks a replacement value for a batch change of history in/out details. The
 * "changeprop" combo lists the main subject, custom, company and settlement-type dimensions by id,
 * and defaults to subject. The "dimmember" lookup is filtered to enabled members of the chosen
 * dimension, and its caption follows that dimension's name. Pressing "btnok" sends JSON holding
 * the member key and the target field name to the parent and closes the view. The fund plan system
 * is loaded once from the "bodysys" custom parameter and cached as JSON in the page cache.
 */
package kd.tmc.cff.formplugin.historyinout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.helper.CustomDimSeqHelper;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.utils.CffSerializeUtil;
import kd.tmc.fbp.common.util.EmptyUtil;

public class HistoryInOutDetailBatchChangePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        BasedataEdit dimMemberEdit = getControl("dimmember");
        dimMemberEdit.addBeforeF7SelectListener(this);
        // Only "btnok" gets a click listener, so click reacts to nothing else.
        this.addClickListeners("btnok");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The combo must be filled and defaulted first, because initDimCaption reads "changeprop"
        // to find the dimension.
        initComboEdit();

        // 根据所选维度类型切换维度名称
        initDimCaption();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (EmptyUtil.equals(key, "btnok")) {

            DynamicObject dimMember = (DynamicObject) getModel().getValue("dimmember");
            if (null == dimMember) {
                return;
            }

            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("dimmember", dimMember.getPkValue());

            // The target field name comes from the dimension type. Subject maps to "subject",
            // settlement type to "settlement" and company to "company". Every other type, which
            // the combo limits to custom dimensions, goes through the sequence lookup.
            Dimension currDim = getCurrDim();
            if (null != currDim) {
                if (currDim.getDimType() == DimensionType.SUBJECTS) {
                    dataMap.put("changeprop", "subject");
                } else if (currDim.getDimType() == DimensionType.SETTLEMENT_TYPE) {
                    dataMap.put("changeprop", "settlement");
                } else if (currDim.getDimType() == DimensionType.COMPANY) {
                    dataMap.put("changeprop", "company");
                } else {

                    // A custom dimension's position within its system selects the detail field
                    // name from SEQ_FORECAST_DETAIL_CUSTOM_MAP.
                    Map<Long, Integer> customDimIdSeqMap = CustomDimSeqHelper.loadCustomDimSeqMap(currDim.getSystemId());
                    Integer seq = customDimIdSeqMap.get(currDim.getId());
                    String widgetSign = CustomDimSeqHelper.SEQ_FORECAST_DETAIL_CUSTOM_MAP.get(seq);

                    dataMap.put("changeprop", widgetSign);

                }

                // This is reached only when a dimension is selected. Otherwise the button leaves
                // the view open and returns nothing.
                getView().returnDataToParent(SerializationUtils.toJsonString(dataMap));
                getView().close();
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // A member picked for the previous dimension would not belong to the new one, so the
        // member is cleared before the caption is updated.
        if (EmptyUtil.equals(propName, "changeprop")) {
            // 切换维度时先清空维度成员
            getModel().setValue("dimmember", null);

            // 并联动改变字段名
            initDimCaption();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        if (EmptyUtil.equals(propName, "dimmember")) {
            Dimension currDim = getCurrDim();
            if (null != currDim) {
                // Members must belong to the selected dimension and be enabled ("1"). For
                // non-subject dimensions any existing list filters are cleared first, while for
                // subject this filter is added to the ones already present.
                QFilter qFilter = new QFilter("dimension", "=", currDim.getId());
                qFilter.and("enable", "=", "1");
                if (currDim.getDimType() != DimensionType.SUBJECTS) {
                    ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().clear();
                }
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    private void initComboEdit() {
        // 只取主维度中的科目、自定义、公司、结算方式维度
        List<Dimension> modifyDimList = getFundPlanSystem().getMainDimList().stream()
                    .filter(v -> v.getDimType() == DimensionType.SUBJECTS || v.getDimType() == DimensionType.CUSTOM
                            || v.getDimType() == DimensionType.COMPANY || v.getDimType() == DimensionType.SETTLEMENT_TYPE)
                    .collect(Collectors.toList());

        List<ComboItem> comboItems = new ArrayList<>(8);

        // This remembers the subject dimension so it can become the default selection after the
        // combo is filled.
        Dimension subjectDim = null;
        for (Dimension dimension : modifyDimList) {

            String dimName = dimension.getCffName();
            if (dimension.getDimType() == DimensionType.SUBJECTS) {
                subjectDim = dimension;
            }

            // The item value is the dimension id as text, which getCurrDim parses back with
            // Long.valueOf.
            comboItems.add(new ComboItem(new LocaleString(dimName), dimension.getId().toString()));
        }
        ((ComboEdit) getView().getControl("changeprop")).setComboItems(comboItems);

        // 默认选中科目
        if (null != subjectDim) {
            getModel().setValue("changeprop", subjectDim.getId().toString());
        }

    }

    private void initDimCaption() {
        Dimension currDim = getCurrDim();
        if (null != currDim) {
            // 变更维度成员字段名称
            BasedataEdit dimMemberEdit = getControl("dimmember");
            dimMemberEdit.setCaption(new LocaleString(currDim.getCffName()));
        }
    }

    private Dimension getCurrDim() {
        // This expects the combo to hold a dimension id string, as set by initComboEdit. An id
        // that is not among the main dimensions yields null.
        String changeProp = (String) getModel().getValue("changeprop");
        if (changeProp == null || changeProp.isEmpty()) {
            return null;
        }

        FundPlanSystem fundPlanSystem = getFundPlanSystem();

        for (Dimension dimension : fundPlanSystem.getMainDimList()) {
            if (dimension.getId().equals(Long.valueOf(changeProp))) {
                return dimension;
            }
        }

        return null;
    }

    /**
     * Only the first call reads the repository. Later calls rebuild the object from the cached
     * JSON, so changes made to a returned instance are not carried into the next call.
     */
    private FundPlanSystem getFundPlanSystem() {
        // 按页面缓存预算体系
        String bodySysStr = getPageCache().get("bodysys");
        if (EmptyUtil.isNoEmpty(bodySysStr)) {
            return CffSerializeUtil.deserializeJson(bodySysStr, FundPlanSystem.class);
        } else {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String bodySysId = (String) customParams.get("bodysys");
            // The custom parameter is a string id, parsed with Long.parseLong.
            FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(Long.parseLong(bodySysId));
            getPageCache().put("bodysys", CffSerializeUtil.serializeJson(fundPlanSystem));
            return fundPlanSystem;
        }
    }

}
