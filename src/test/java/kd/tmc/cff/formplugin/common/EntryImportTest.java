/*
 * Drives the Excel import of the tree amounts of cash-flow setting 301. It covers the overwrite
 * confirmation before the dialog, the dialog's parameters and buttons, template download, upload
 * parsing with reset, and how the returned rows overwrite the tree entry. openDialog seeds the
 * setting plus an import seed and answers the prompt with Yes. The workbook names passed to upload
 * are the fixtures each case depends on. amounts renders each tree row as member number,
 * ceiling/floor with trailing zeros stripped, and description, so the expected strings don't
 * depend on decimal scale.
 */
package kd.tmc.cff.formplugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

/** The Excel import of a cash-flow setting's tree amounts (setting 301 of S01: JT, HD, SH, HN). */
public class EntryImportTest extends UserActions {

    private FormView openDialog() {
        FormView dialog = act("seed examples/cashflowsetting.seed.json", "seed src/test/resources/entryimport.seed.json",
                "edit cff_cashflow_setting 301", "op entryimport", "answer Yes");
        // Drops the confirm message collected on the parent form, so a test's later takeMessages
        // sees only the import's own messages.
        dialog.getParentView().takeMessages();
        return dialog;
    }

    private static List<String> amounts(FormView form) {
        return form.getModel().getEntryEntity("treeentry").stream().map(row -> row.getString("member.number") + " "
                + row.getBigDecimal("capitalceiling").stripTrailingZeros().toPlainString() + "/"
                + row.getBigDecimal("capitalfloor").stripTrailingZeros().toPlainString() + " " + row.getString("description"))
                .collect(Collectors.toList());
    }

    @Test
    public void importAsksFirstThenOpensTheDialogForTheTreeEntry() {
        FormView form = act("seed examples/cashflowsetting.seed.json", "edit cff_cashflow_setting 301", "op entryimport");
        assertEquals(Collections.singletonList("confirm (YesNo): 导入后会覆盖已填写记录，请谨慎操作。"), form.takeMessages());
        // Answering No keeps the same form current and opens no dialog.
        assertTrue(act("answer No") == form);
        FormView dialog = act("op entryimport", "answer Yes");
        assertEquals("cff_entryimport", dialog.getFormShowParameter().getFormId());
        Map<String, Object> params = dialog.getFormShowParameter().getCustomParams();
        // unique makes the dialog match rows by member number, labelled 预测组织 to the user.
        assertEquals(Arrays.asList("cff_cashflow_setting", "treeentry", "member.number", "预测组织"),
                Arrays.asList(params.get("BillFormId"), params.get("BillEntryId"), params.get("unique"), params.get("unique_name")));
        // Upload stays disabled and the file panel hidden until a file has been parsed.
        assertEquals(false, dialog.getControl("btn_upload").getSettings().get("enable"));
        assertEquals(false, dialog.getControl("filepanel").getSettings().get("visible"));
    }

    @Test
    public void downloadOpensTheImportTemplateOfTheBill() {
        openDialog();
        FormView template = act("click download");
        assertEquals("bos_downloadtemplate", template.getFormShowParameter().getFormId());
        assertEquals("cff_cashflow_setting", template.getFormShowParameter().getCustomParam("BillFormId"));
        assertEquals("IMPT", template.getFormShowParameter().getCustomParam("TemplateType"));
    }

    @Test
    public void uploadParsesTheDataRowsAndResetStartsOver() {
        FormView dialog = openDialog();
        act("upload btnupload cashflow_import.xlsx");
        assertEquals("cashflow_import.xlsx", dialog.getModel().getValue("filename"));
        assertTrue(((String) dialog.getModel().getValue("filepath")).endsWith("/cashflow_import.xlsx"));
        assertEquals(true, dialog.getControl("btn_upload").getSettings().get("enable"));
        assertEquals(false, dialog.getControl("uploadpanel").getSettings().get("visible"));
        // The parsed rows are kept as JSON in the page cache under rowDatas, one map per data row
        // keyed by field.
        List<Map<String, String>> rows = JSON.parseObject(dialog.getPageCache().get("rowDatas"), List.class);
        assertEquals(3, rows.size());
        // excelrow keeps the sheet row number, which is 5 for the first data row of this workbook.
        assertEquals(Arrays.asList("5", "JT", "2000", "800", "集团合计"), Arrays.asList(rows.get(0).get("excelrow"),
                rows.get(0).get("member.number"), rows.get(0).get("capitalceiling"), rows.get(0).get("capitalfloor"), rows.get(0).get("description")));
        act("click btnresetfile");
        // Reset empties the filename and returns the dialog to its upload state.
        assertEquals("", dialog.getModel().getValue("filename"));
        assertEquals(false, dialog.getControl("btn_upload").getSettings().get("enable"));
        assertEquals(true, dialog.getControl("uploadpanel").getSettings().get("visible"));
    }

    @Test
    public void returnedRowsFillTheMatchingOrganizations() {
        FormView dialog = openDialog();
        FormView form = act("upload btnupload cashflow_import.xlsx", "click btn_upload");
        // Import closes the dialog, and its JSON return data carries imptmethod.
        assertTrue(dialog.isClosed());
        Map<?, ?> returned = JSON.parseObject((String) dialog.getReturnData(), Map.class);
        assertTrue(returned.containsKey("imptmethod"));
        assertEquals(Collections.singletonList("success: 导入成功。"), form.takeMessages());
        // JT, HD and SH take the file's values. HN is not among the three parsed rows, so its
        // description stays empty.
        assertEquals(Arrays.asList("JT 2000/800 集团合计", "HD 600/200 华东", "SH 500/100 新设子公司", "HN 300/100 "), amounts(form));
    }

    @Test
    public void importIsRefusedWhenNothingMatchesOrAnAmountIsNoNumber() {
        openDialog();
        FormView form = act("upload btnupload nomatch.xlsx", "click btn_upload");
        // A file whose rows match no organization is refused with a tip.
        assertEquals(Collections.singletonList("tip: 没匹配到预测组织记录，请重新维护数据后导入。"), form.takeMessages());
        act("op entryimport", "answer Yes", "upload btnupload bothbad.xlsx", "click btn_upload");
        // Index 1 because the reopened dialog's confirm message is queued on the form first.
        String tip = form.takeMessages().get(1);
        // The regex accepts the two limits in either order, and the contains checks require both
        // of them.
        assertTrue(tip, tip.matches("tip: 数值字段“最佳现金持有量[上下]限”、“最佳现金持有量[上下]限”格式不正确。") && tip.contains("上限") && tip.contains("下限"));
        // A refused import leaves JT's amounts of 1000/400 unchanged.
        assertEquals("JT 1000/400 集团", amounts(form).get(0));
    }

    @Test
    public void badWorkbooksAreRefusedWithTheReason() {
        FormView dialog = openDialog();
        String[][] cases = {
            {"wrongentry.xlsx", "message: 文档解析有误，请检查。 (模板格式错误，请重新下载模板。)"},
            {"mandatory.xlsx", "message: 文档解析有误，请检查。 (第6行存在必录项未填写，请补充完整。)"},
            {"gap.xlsx", "message: 文档解析有误，请检查。 (存在为空的数据行，请删除后再继续操作。)"},
            {"duplicate.xlsx", "message: 文档解析有误，请检查。 (预测组织存在重复，请删除后再继续操作。)"},
            {"nodata.xlsx", "message: 未解析到有效数据。"}};
        // All cases reuse one dialog. Each refusal clears the filename and keeps upload disabled,
        // so the next case starts from the initial state.
        for (String[] bad : cases) {
            act("upload btnupload " + bad[0]);
            assertEquals(bad[0], Collections.singletonList(bad[1]), dialog.takeMessages());
            assertEquals(bad[0], "", dialog.getModel().getValue("filename"));
            assertEquals(bad[0], false, dialog.getControl("btn_upload").getSettings().get("enable"));
        }
    }
}
