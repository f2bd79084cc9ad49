/*
 * Edit form for prediction records. Before binding, it shows the entry columns custom1 to custom3
 * to match the body system's dimensions and labels them, then, unless an "ispredict" parameter was
 * passed, hides the ispredict column and removes non-predicted rows. Changing bodysys runs the
 * column update again.
 */
package kd.tmc.cff.formplugin.predictionrecord;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.dimesion.Dimension;
import kd.tmc.cff.business.repository.BodySystemRepository;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description 预测记录编辑插件
 */
public class PredictionRecordEdit extends AbstractTmcBillEdit {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.updateEntryMumberCustom();
        // Runs after the column update, so captions are taken from all rows, including rows this
        // step then deletes.
        this.unVisitEntry();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "bodysys":
                this.updateEntryMumberCustom();
                break;
            default:
                break;
        }
    }

    /**
     * 未传入ispredict参数时，隐藏ispredict字段并删除非预测数据的行
     */
    private void unVisitEntry() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("ispredict")) {
            return;
        }
        this.getView().setVisible(false, "ispredict");
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
        // Indexes are collected first and deleted in one call, so positions do not shift while the
        // loop reads values.
        List<Integer> delIdxArr = new ArrayList<>(entryEntitys.size());
        for (int i = 0; i < entryEntitys.size(); i++) {
            if (!(Boolean) this.getModel().getValue("ispredict", i)) {
                delIdxArr.add(i);
            }
        }
        if (EmptyUtil.isEmpty(delIdxArr)) {
            return;
        }
        this.getModel().deleteEntryRows("entryentity", delIdxArr.stream().mapToInt(Integer::intValue).toArray());
    }

    private void updateEntryMumberCustom() {
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
        if (EmptyUtil.isEmpty(bodySys)) {
            // With no body system chosen, all three custom columns are hidden.
            this.getView().setVisible(false, "custom1", "custom2", "custom3");
            return;
        }
        this.getView().setVisible(true, "custom1", "custom2", "custom3");
        // 查询体系
        FundPlanSystem fundPlanSystem = BodySystemRepository.loadSystem(bodySys.getLong("id"));
        // If the system cannot be loaded, all three columns stay visible with their default
        // captions.
        if (EmptyUtil.isEmpty(fundPlanSystem)) {
            return;
        }
        // 获取自定义维度数量
        long customCount = fundPlanSystem.getDimList().stream()
                .filter(dimension -> dimension.getDimType().isCustomDim() || dimension.getDimType().isCompany() || dimension.getDimType().isSettlementType())
                .count();
        // Hides the columns above the counted dimensions. For example, a count of 1 hides custom3
        // and then custom2, and a count of 3 or more hides none.
        for (long i = 3; i > customCount; --i) {
            this.getView().setVisible(false, "custom" + i);
        }
        // 维度
        List<Dimension> customDimensions = fundPlanSystem.getMainDimList();

        // The count includes company and settlement-type dimensions, but captions are matched only
        // against getMainDimList.
        setCostomCaption(customCount, customDimensions);

    }

    /**
     * 设置自定义字段名称
     * 查找分录中的自定义字段的维度，与体系维度进行比较，若相同，则将体系维度的名称赋值给自定义字段
     * @param customCount 自定义字段数量
     * @param customDimensions 自定义维度
     */
    private void setCostomCaption(long customCount, List<Dimension> customDimensions) {
        // For each visible custom column, the first row with a value supplies a dimension id,
        // which is matched against the system's dimensions. If no row has a value, the value has
        // no dimension, or no dimension matches, the default caption stays. For example, if
        // custom2 points to a dimension with id 100 and the list has dimension 100, custom2's
        // header takes that dimension's name.
        for(long i = 1; i <= customCount; ++i) {
            DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("entryentity");
            String fieldName = "custom" + i;
            DynamicObject entry = entryEntitys.stream().filter(entryRow -> EmptyUtil.isNoEmpty(entryRow.getDynamicObject(fieldName))).findAny().orElse(null);
            if (EmptyUtil.isEmpty(entry)) {
                continue;
            }
            DynamicObject custom = entry.getDynamicObject(fieldName);
            DynamicObject dimenSionObj = custom.getDynamicObject("dimension");
            if (EmptyUtil.isEmpty(dimenSionObj)) {
                continue;
            }
            Dimension dimenSion = customDimensions.stream().filter(dimension -> dimension.getId().equals(dimenSionObj.getLong("id"))).findAny().orElse(null);
            if (EmptyUtil.isEmpty(dimenSion)) {
                continue;
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            FieldEdit fieldEdit = entryGrid.getView().getControl(fieldName);
            // Sets both the caption and the display name, so the column header and the field's
            // display name stay the same.
            fieldEdit.setCaption(new LocaleString(dimenSion.getCffName()));
            fieldEdit.setDisplayName(new LocaleString(dimenSion.getCffName()));
        }

    }
}
