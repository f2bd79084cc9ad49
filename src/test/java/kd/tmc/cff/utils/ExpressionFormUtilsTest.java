/*
 * Checks two ExpressionFormUtils helpers: getSourceBillFieldNode, which returns a JSON field tree
 * for a source bill, and dealCallbackOfCloseForm, which writes the result of a closed condition
 * editor into two fields of the plugin's form model. The tree has the bill caption at its root,
 * one child per header field including the primary key, and one node per named entry whose own
 * fields carry the entry key as a prefix. The callback keeps the whole condition JSON in the _TAG
 * field and a length-capped text in the display field.
 */
package kd.tmc.cff.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

public class ExpressionFormUtilsTest extends UserActions {

    /**
     * Direct children of a node as id=text, in order.
     */
    private static List<String> texts(JSONObject node) {
        return node.getJSONArray("children").toJavaList(JSONObject.class).stream()
                .map(child -> child.getString("id") + "=" + child.getString("text")).collect(Collectors.toList());
    }

    @Test
    public void fieldTreeHoldsTheHeaderThePrimaryKeyAndTheChosenEntries() {
        // Naming detailentry adds the entry as a seventh child after the six header fields.
        JSONObject root = JSON.parseObject(ExpressionFormUtils.getSourceBillFieldNode("cas_paybill", "detailentry"));
        assertEquals("付款单", root.getString("text"));
        assertEquals(Arrays.asList("id=id", "billno=单据编号", "org=付款组织", "bizdate=业务日期", "currency=币别", "amount=付款金额",
                "detailentry=付款明细"), texts(root));
        assertEquals(Arrays.asList("detailentry.id=detailentry.id", "detailentry.expenseitem=费用项目", "detailentry.detailamount=明细金额",
                "detailentry.remark=备注"), texts(root.getJSONArray("children").getJSONObject(6)));
        // Without an entry name only the six header fields remain.
        assertEquals(6, JSON.parseObject(ExpressionFormUtils.getSourceBillFieldNode("cas_paybill")).getJSONArray("children").size());
    }

    @Test
    public void closedConditionEditorWritesTheConditionAndItsCappedText() {
        FormView form = act("seed examples/cashflowsetting.seed.json", "edit cff_matchrule 902");
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(form);
        // After a null return and then a condition with no filter rows, the display field keeps
        // its text, its exprTran "x" not written, and the _TAG field is empty.
        ExpressionFormUtils.dealCallbackOfCloseForm(new ClosedCallBackEvent(form, "cond", null), "applycondition", "applycondition_real_TAG", 0, plugin);
        String empty = "{\"filterCondition\":{\"filterRow\":[]},\"exprTran\":\"x\"}";
        ExpressionFormUtils.dealCallbackOfCloseForm(new ClosedCallBackEvent(form, "cond", empty), "applycondition", "applycondition_real_TAG", 0, plugin);
        assertEquals(Arrays.asList("付款金额 > 0", ""), Arrays.asList(form.getModel().getValue("applycondition"), form.getModel().getValue("applycondition_real_TAG")));
        // A 1500-character expression shows the _TAG field storing the whole condition JSON while
        // the display field is cut to 1024 characters.
        char[] longText = new char[1500];
        Arrays.fill(longText, 'a');
        String condition = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\"}]},\"exprTran\":\"" + new String(longText) + "\"}";
        ExpressionFormUtils.dealCallbackOfCloseForm(new ClosedCallBackEvent(form, "cond", condition), "applycondition", "applycondition_real_TAG", 0, plugin);
        assertEquals(condition, form.getModel().getValue("applycondition_real_TAG"));
        assertEquals(1024, ((String) form.getModel().getValue("applycondition")).length());
    }
}
