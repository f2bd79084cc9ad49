/*
 * Exercises the prediction model list and form against the prediction seed, and reads a built
 * model back through PredictionModelRepository. The list's system filter is cached, and new and
 * one-click add act only on that cached system. The form builds its subject tree, input types and
 * related dimensions from that system. Tree and member pickers open cff_treedataselect, and their
 * "return" action writes the result back into the calling row.
 */
package kd.tmc.cff.formplugin.prediction.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cff.UserActions;
import kd.tmc.cff.business.dto.InputModelSubjectFormulaDTO;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.repository.PredictionModelRepository;
import kd.tmc.cff.common.bean.TreeDataSelectedPluginParam;

/** The prediction model list and form (PR-21..PR-33), and the model as the repository reads it. */
public class PredictionModelTest extends UserActions {

    static final String SEED = "seed examples/prediction.seed.json";

    /**
     * Reads one field from every row of an entry in row order, as strings, for comparing against
     * expected lists.
     */
    static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * System 201 has no model yet, so "op new" opens a fresh form.
     */
    private FormView newModelOfS10() {
        return act(SEED, "list cff_predictionmodel", "search bodysys 201", "op new");
    }

    @Test
    public void listShowsTheChosenSystemsModelsAndGuardsNew() {
        ListView list = (ListView) act(SEED, "list cff_predictionmodel");
        // The list opens filtered to system 201 and shows no rows; clearing the filter removes the
        // cached id and shows both models.
        assertEquals("[201]", list.getPageCache().get("cache:predictionmodel:bodysys:id"));
        assertTrue(list.getRows().isEmpty());
        act("search bodysys");
        assertNull(list.getPageCache().get("cache:predictionmodel:bodysys:id"));
        assertEquals(2, list.getRows().size());
        // With no system chosen, new and one-click add each give the same tip.
        act("op new", "op listoneclickadd");
        assertEquals(Arrays.asList("tip: 请选择体系过滤条件。", "tip: 请选择体系过滤条件。"), list.takeMessages());
        // System 203 already has a model, so "op new" is refused and the runner stays on the list.
        act("search bodysys 203", "op new");
        assertEquals(Collections.singletonList("tip: 当前体系已存在“预测模型”记录，请选择对应记录进行修改。"), list.takeMessages());
        assertEquals(list, runner.current());
    }

    @Test
    public void oneClickAddBuildsTheSystemsModelWithTheFormsDefaults() {
        // One-click add builds model S10 for system 201 with a success tip and one list row.
        ListView list = (ListView) act(SEED, "list cff_predictionmodel", "search bodysys 201", "op listoneclickadd");
        assertEquals(Collections.singletonList("tip: 预测模型“资金预测体系预测模型”新增成功。"), list.takeMessages());
        assertEquals(1, list.getRows().size());
        DynamicObject model = MemoryStore.query("cff_predictionmodel", new QFilter("bodysys", "=", 201L)).get(0);
        assertEquals("S10", model.getString("number"));
        // Item 1 holds subjects 3023 and 3024 as children, and subject 3026's formula adds 3021
        // and 3022.
        PredictionModelDTO dto = PredictionModelRepository.loadModel((Long) model.getPkValue());
        assertEquals(Arrays.asList(3021L, 3022L, 3023L, 3024L, 3025L, 3026L), dto.getAllSubjectIds());
        assertEquals("[PERIOD_BEGIN_POSITION, SUMMARY_ITEM, STOCK_IN_OUT, STOCK_IN_OUT, STOCK_IN_OUT, FORMULA_TERM]", dto.getPredictionItemList()
                .stream().map(item -> item.getPredictionInputType().name()).collect(Collectors.toList()).toString());
        assertEquals(Arrays.asList(3023L, 3024L), dto.getPredictionItemList().get(1).getChildrenItem().stream()
                .map(PredictionModelDTO.PredictionItem::getSubjectId).collect(Collectors.toList()));
        assertEquals("[3021]+[3022]", InputModelSubjectFormulaDTO.getInstance(dto.getFormulaMap().get(3026L).getInputModel()).getExpression());
        assertEquals(Arrays.asList("ORG", "CURRENCY", "PERIOD", "CUSTOM01"),
                dto.getPredictionDimList().stream().map(PredictionModelDTO.PredictionDim::getNumber).collect(Collectors.toList()));
        // A second one-click add for the same system adds no model.
        act("op listoneclickadd");
        assertEquals(1, MemoryStore.query("cff_predictionmodel", new QFilter("bodysys", "=", 201L)).size());
    }

    @Test(expected = KDBizException.class)
    public void oneClickAddRefusesASecondModelOfASystem() {
        act(SEED);
        OperateOption option = OperateOption.create();
        // The system is passed as a JSON id list in the bodysys.id variable; system 203 already
        // has a model, so the operation throws.
        option.setVariableValue("bodysys.id", "[203]");
        OperationServiceHelper.executeOperate("oneclickadd", "cff_predictionmodel",
                new DynamicObject[] {BusinessDataServiceHelper.newDynamicObject("cff_predictionmodel")}, option);
    }

    @Test
    public void newFormTakesTheListsSystemAndItsDimensionsOrOpensReadOnly() {
        FormView form = newModelOfS10();
        assertEquals("预测模型配置", form.getFormShowParameter().getCaption());
        assertEquals(201L, form.getModel().getDataEntity().getLong("bodysys"));
        assertEquals(Arrays.asList("ORG", "CURRENCY", "PERIOD", "CUSTOM01"), column(form, "relateddim_entry", "relateddim_dimnumber"));
        // The first dimension's member cell is locked, and the item tree opens collapsed.
        assertEquals(false, setting(form, "relateddim_member", "enable#0"));
        assertEquals(true, setting(form, "items_treeentry", "collapse"));
        // Opening the form while the list is on system 203 gives the duplicate tip, leaves the
        // system empty and hides save and sync.
        FormView locked = act("close", "search bodysys 203", "open cff_predictionmodel");
        assertEquals(Collections.singletonList("tip: 当前体系已存在“预测模型”记录，请选择对应记录进行修改。"), locked.takeMessages());
        assertNull(locked.getModel().getValue("bodysys"));
        assertEquals(false, setting(locked, "bar_save", "visible"));
        assertEquals(false, setting(locked, "syncallsubject", "enable"));
    }

    @Test
    public void enabledModelOpensReadOnlyWithItsMemberNames() {
        // An enabled model shows member names and opens read-only.
        FormView form = act(SEED, "edit cff_predictionmodel 6001");
        assertEquals("华东公司", form.getModel().getValue("relateddim_member", 0));
        assertEquals(false, setting(form, "name", "enable"));
        assertEquals(false, setting(form, "bar_save", "visible"));
    }

    @Test
    public void expandAndCollapseSwapTheTreeAndTheirButtons() {
        // Expanding and collapsing each swap the tree state and show or hide the close button.
        FormView form = act(SEED, "edit cff_predictionmodel 6001", "click expandall");
        assertEquals(false, setting(form, "items_treeentry", "collapse"));
        assertEquals(true, setting(form, "closeall", "visible"));
        act("click closealldes");
        assertEquals(true, setting(form, "items_treeentry", "collapse"));
        assertEquals(false, setting(form, "closeall", "visible"));
    }

    @Test
    public void syncBuildsTheSubjectTreeWithDefaultInputTypesAndFormulas() {
        FormView form = act(SEED, "list cff_predictionmodel", "search bodysys 201", "op new", "op syncallsubject");
        // Sync builds the subject tree with S0201 and S0202 under S02, since row 2's parent id is
        // row 1's id.
        assertEquals(Arrays.asList("S01", "S02", "S0201", "S0202", "S03", "S04"), column(form, "items_treeentry", "items_subject.number"));
        // Default input types are 2, 3, 1, 1, 1 and 4. S04 gets the formula shown as its
        // description, and the summary row's input type is locked.
        assertEquals(Arrays.asList("2", "3", "1", "1", "1", "4"), column(form, "items_treeentry", "items_inputtype"));
        List<String> pids = column(form, "items_treeentry", "pid");
        assertEquals(form.getModel().getEntryEntity("items_treeentry").get(1).getString("id"), pids.get(2));
        assertEquals("期初余额+经营活动净额", form.getModel().getValue("items_inputmodel", 5));
        assertEquals(false, setting(form, "items_inputtype", "enable#1"));
    }

    @Test
    public void pickedSubjectsReplaceTheTreeAndASummaryWithoutChildrenIsPredictedByStock() {
        FormView form = act(SEED, "list cff_predictionmodel", "search bodysys 201", "op new", "op syncallsubject");
        FormShowParameter selector = act("op selectsubject").getFormShowParameter();
        assertEquals("cff_treedataselect", selector.getFormId());
        TreeDataSelectedPluginParam param = com.alibaba.fastjson.JSON.parseObject(
                (String) selector.getCustomParam(TreeDataSelectedPluginParam.class.getName()), TreeDataSelectedPluginParam.class);
        // The selector is passed the six subjects already in the tree.
        assertEquals(6, param.getRightPkList().size());
        // Keeping 3022 and 3026 replaces the tree with them; S02 has no children left, so its type
        // changes from 3 to 1.
        act("return {\"rightTreeIdSet\": [\"3022\", \"3026\"]}");
        assertEquals(Arrays.asList("S02", "S04"), column(form, "items_treeentry", "items_subject.number"));
        assertEquals(Arrays.asList("1", "4"), column(form, "items_treeentry", "items_inputtype"));
        // An empty selection clears the tree.
        act("op selectsubject", "return {\"rightTreeIdSet\": []}");
        assertTrue(form.getModel().getEntryEntity("items_treeentry").isEmpty());
    }

    @Test
    public void inputTypeOutsideTheSubjectsCategoryIsRevertedElseItsModelIsReset() {
        // Type 1 is refused on row 0 with a tip and reverts to 2.
        FormView form = act(SEED, "list cff_predictionmodel", "search bodysys 201", "op new", "op syncallsubject", "set items_inputtype#0 1");
        assertEquals(Collections.singletonList("tip: 只能选择“期初余额、公式项”，请重新选择。"), form.takeMessages());
        assertEquals("2", form.getModel().getValue("items_inputtype", 0));
        // Row 5 reverts to type 4 without any tip.
        act("set items_inputtype#5 1");
        assertEquals("4", form.getModel().getValue("items_inputtype", 5));
        assertTrue(form.takeMessages().isEmpty());
        // Type 4 on row 2 locks the scheme and opens the model.
        act("set items_inputtype#2 4");
        assertEquals(false, setting(form, "items_inputscheme", "enable#2"));
        assertEquals(true, setting(form, "items_inputmodel", "enable#2"));
        // Switching back to type 1 clears the model tag, unlocks the scheme and fills the first
        // rule 5001 with its bill and condition.
        act("set items_inputtype#2 1");
        assertEquals("", form.getModel().getValue("items_inputmodel_real_tag", 2));
        assertEquals(true, setting(form, "items_inputscheme", "enable#2"));
        assertEquals("单据状态 = 已审核", form.getModel().getValue("items_applycondition", 2));
        assertEquals("the first rule and its bill are taken", Arrays.asList(5001L, "cas_paybill"), Arrays.asList(
                ((DynamicObject) form.getModel().getValue("items_inputscheme", 2)).getPkValue(), form.getModel().getValue("items_sourcebill", 2)));
        // Picking scheme 5001 overwrites the condition typed on row 3 with the rule's condition.
        act("set items_applycondition#3 x", "set items_inputscheme#3 5001");
        assertEquals("单据状态 = 已审核", form.getModel().getValue("items_applycondition", 3));
    }

    @Test
    public void inputModelOpensOpeningRulesOrTheFormulaByInputType() {
        // Clicking the summary row's model opens nothing, while the opening-balance row opens a
        // list of two rules.
        FormView form = act(SEED, "list cff_predictionmodel", "search bodysys 201", "op new", "op syncallsubject", "click items_inputmodel#1");
        assertEquals(form, runner.current());
        ListView rules = (ListView) act("click items_inputmodel#0");
        assertEquals(2, rules.getRows().size());
        // Picking both rules stores their ids joined by a comma and their names joined by a
        // semicolon, and tips about overlapping org and dimension scopes.
        act("pick 0 1");
        assertEquals("5011,5012", form.getModel().getValue("items_inputmodel_real_tag", 0));
        assertEquals("银行存款期初;现金期初", form.getModel().getValue("items_inputmodel", 0));
        assertTrue(form.takeMessages().get(0).contains("其适用组织范围及适用固定维度组合出现重复"));
        // The formula row passes its expression and subject id 3026 to the dialog; the dialog's
        // return updates the description and the stored tag.
        FormView formula = act("click items_inputmodel#5");
        assertEquals("[3021]+[3022]", formula.getFormShowParameter().getCustomParam("express"));
        assertEquals(3026L, (long) formula.getFormShowParameter().<Long>getCustomParam("id"));
        act("return {\"expressiondesc\": \"期初余额\", \"expression\": \"[3021]\"}");
        assertEquals("期初余额", form.getModel().getValue("items_inputmodel", 5));
        assertEquals("[3021]", InputModelSubjectFormulaDTO.getInstance((String) form.getModel().getValue("items_inputmodel_real_tag", 5)).getExpression());
        // Once row 1's input type is cleared, clicking its model gives a tip to choose a method.
        act("set items_inputtype#1 1", "set items_inputtype#1 ", "click items_inputmodel#1");
        assertEquals(Collections.singletonList("tip: 请选择预测方法。"), form.takeMessages());
    }

    @Test
    public void relatedDimensionMembersArePickedInTheTreeAndResetRestoresRemovedDimensions() {
        FormView form = newModelOfS10();
        assertEquals("cff_treedataselect", act("click relateddim_member#3").getFormShowParameter().getFormId());
        // Picking two members for dimension row 3 shows their names joined by a semicolon and
        // stores two member rows; an empty return clears them.
        act("return {\"rightTreeIdSet\": [\"3031\", \"3032\"]}");
        assertEquals("项目A;项目B", form.getModel().getValue("relateddim_member", 3));
        assertEquals(2, form.getModel().getEntryEntity("relateddim_entry").get(3).getDynamicObjectCollection("relateddim_member_real").size());
        act("click relateddim_member#3", "return {\"rightTreeIdSet\": []}");
        assertEquals("", form.getModel().getValue("relateddim_member", 3));
        // Setting row 1 focuses it, so CURRENCY is deleted; reset restores it at the end of the
        // list.
        act("set relateddim_member#1 x", "op deleteentry_dim", "op resetdim");
        assertEquals(Arrays.asList("ORG", "PERIOD", "CUSTOM01", "CURRENCY"), column(form, "relateddim_entry", "relateddim_dimnumber"));
    }

    @Test
    public void resetAddsTheDetailPlanFieldsButThePlanAmountNumberedByTheirType() {
        // On model 6002, reset adds only the counterparty-type field, numbered opusertype.
        FormView form = act(SEED, "edit cff_predictionmodel 6002", "op resetdim");
        assertEquals(Collections.singletonList("opusertype"), column(form, "relateddim_entry", "relateddim_dimnumber"));
        assertEquals(Collections.singletonList("对方类型"), column(form, "relateddim_entry", "relateddim_dim.name"));
    }
}
