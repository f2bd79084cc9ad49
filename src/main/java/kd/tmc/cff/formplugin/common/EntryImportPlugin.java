/*
 * Drives an import dialog that reads an uploaded Excel file into entry rows and hands them back to
 * the form that opened it. An upload triggers upload, which parses the sheet through parseExcel's
 * row callback and validates the collected rows. It then caches the rows as JSON in the page cache
 * under "rowDatas". A later click on "btn_upload" reads that cache and returns it, with the chosen
 * import method, to the parent view. btn_upload stays disabled until a parse succeeds and is
 * disabled again on reset, so returning data requires a successful upload first. The opener
 * supplies BillFormId, BillEntryId and optionally unique and unique_name.
 */
package kd.tmc.cff.formplugin.common;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EntryImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(EntryImportPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The upload listener is attached to the image control "btnupload", which is a different
        // control from the confirm button "btn_upload" registered here for clicks.
        this.addClickListeners(new String[] { "btnresetfile","download","btn_upload" });
        Image fileLabel = this.getControl("btnupload");
        fileLabel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dialog starts with the file panel hidden and confirm disabled, so nothing can be
        // returned before a file is parsed.
        this.getView().setVisible(false, new String[] { "filepanel" });
        this.getView().setEnable(Boolean.valueOf(false), new String[] { "btn_upload" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){
            case "download":
                this.showDownloadForm();
                break;
            case "btnresetfile":
                this.deleteUploadFile();
                break;
            case "btn_upload":
                this.uploadAndReturnData();
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // These collections are created fresh for every upload and filled by the sheet callbacks
        // inside parseExcel.
        List<Integer> dataIndexes = new ArrayList<>();
        StringBuffer errorInfo = new StringBuffer("");
        List<Map<String, String>> returnData = new ArrayList<>();

        // Only the first uploaded URL is read; any further files in the same event are ignored.
        String url = (String) evt.getUrls()[0];
        try {
            parseExcel(evt,returnData,dataIndexes,errorInfo);
            if(!validateReturnData(returnData,errorInfo,dataIndexes)){
                return;
            }
        } catch (Exception e) {
            getView().setEnable(Boolean.valueOf(false), new String[] { "btn_upload" });
            getView().showMessage(ResManager.loadKDString("文档解析有误，请检查。", "EntryImportPlugin_4",
                            "tmc-cff-formplugin", new Object[0]), e.getMessage(), MessageTypes.Default);
            logger.error("EntryImportPlugin upload error: {}",e.getMessage());
            return;
        }
        getView().setVisible(true, new String[] { "filepanel" });
        getView().setVisible(false, new String[] { "uploadpanel" });
        // The stored file name is the part of the URL after the last '/', while filepath keeps the
        // full URL.
        getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        getModel().setValue("filepath", url);
        getView().setEnable(Boolean.valueOf(true), new String[] { "btn_upload" });
        String dataStr = SerializationUtils.toJsonString(returnData);
        // The page cache is the only carrier between this upload and the later btn_upload click;
        // uploadAndReturnData reads the same key.
        getPageCache().put("rowDatas",dataStr);
        logger.info("EntryImportPlugin upload success, import data json:{}",dataStr);
    }

    private void showDownloadForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_downloadtemplate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // BillFormId is passed through so that the downloaded template names the same form that
        // validateImportTemplate later expects.
        String billFormId = (String) getView().getFormShowParameter().getCustomParam("BillFormId");
        showParameter.setCustomParam("BillFormId", billFormId);
        showParameter.setCustomParam("TemplateType", "IMPT");
        getView().showForm(showParameter);
    }

    private void deleteUploadFile() {
        getModel().setValue("filename", "");
        getModel().setValue("filepath", "");
        this.getView().setVisible(false, new String[] { "filepanel" });
        this.getView().setVisible(true, new String[] { "uploadpanel" });
        this.getView().setEnable(Boolean.valueOf(false), new String[] { "btn_upload" });
    }

    private void uploadAndReturnData(){
        String dataStr = getPageCache().get("rowDatas");
        Object importMethod = getModel().getValue("imptmethod");
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("imptmethod",importMethod);
        returnData.put("rowDatas",dataStr);
        // The parent receives one JSON string whose keys are imptmethod and rowDatas; rowDatas is
        // itself the JSON text cached at upload time.
        getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        getView().close();
    }

    /**
     * 解析 Excel
     */
    private void parseExcel(UploadEvent evt,List<Map<String, String>> returnData,List<Integer> dataIndexes,StringBuffer errorInfo) throws Exception {
        String url = (String) evt.getUrls()[0];
        Map<Integer, String> excelTitle = new HashMap<>();
        InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        List<Integer> mustInputIndexes = new ArrayList<>();
        String billEntryId = (String) getView().getFormShowParameter().getCustomParam("BillEntryId");
        String billFormId = (String) getView().getFormShowParameter().getCustomParam("BillFormId");
        // Row numbers are 0-based. Row 0 holds the template ids, row 1 is ignored, row 2 holds the
        // column titles, and row 3 is skipped. Non-empty rows from 4 on are data. Data handling
        // depends on row 2 having already filled mustInputIndexes and excelTitle.
        try {
            new ExcelReader().read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(SheetHandler.ParsedRow row) {
                    if (row.getRowNum() == 0) {
                        // 校验模板
                        validateImportTemplate(row,billEntryId,billFormId);
                    } else if (row.getRowNum() == 2) {
                        // 处理Excel标题
                        handleExcelTitle(row,mustInputIndexes,excelTitle);
                    } else if (row.getRowNum() > 1 && !row.isEmpty() && row.getRowNum() != 3) {
                        // 处理Excel数据
                        handleExcelData(returnData,dataIndexes,row,mustInputIndexes,excelTitle,errorInfo);
                    }
                }
            });
        } finally {
            inputStream.close();
        }
    }

    private boolean validateReturnData(List<Map<String, String>> returnData,StringBuffer errorInfo,List<Integer> dataIndexes){
        // No data rows collected means nothing to import; any per-row errors are shown as the
        // detail.
        if (returnData.size() < 1) {
            getView().showMessage(ResManager.loadKDString("未解析到有效数据。", "EntryImportPlugin_0",
                            "tmc-cff-formplugin", new Object[0]), errorInfo.toString(), MessageTypes.Default);
            return false;
        }

        // Any missing mandatory cell recorded by handleExcelData rejects the whole file.
        if (errorInfo.length() > 0) {
            getView().showMessage(ResManager.loadKDString("文档解析有误，请检查。", "EntryImportPlugin_1",
                            "tmc-cff-formplugin", new Object[0]), errorInfo.toString(),
                    MessageTypes.Default);
            return false;
        }

        // 若 存在为空的数据行，则跳出异常
        for (int i = dataIndexes.size() - 1; i > 0; i--) {
            if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
                dataIndexes.remove(i);
            }
        }

        if (dataIndexes.size() >= 2) {
            throw new KDBizException(ResManager.loadKDString("存在为空的数据行，请删除后再继续操作。",
                    "EntryImportPlugin_2", "tmc-cff-formplugin", new Object[0]));
        }

        // 验证唯一字段是否重复
        String uniqueObj = (String) getView().getFormShowParameter().getCustomParams().get("unique");
        if (EmptyUtil.isNoEmpty(uniqueObj)) {
            List<String> uniqueList = returnData.stream().map(v -> v.get(uniqueObj))
                    .filter(EmptyUtil::isNoEmpty).map(Object::toString).collect(Collectors.toList());
            if (new HashSet<>(uniqueList).size() != uniqueList.size()) {
                String uniqueObjName = (String) getView().getFormShowParameter().getCustomParams()
                        .get("unique_name");
                throw new KDBizException(ResManager.loadKDString("%s存在重复，请删除后再继续操作。", "EntryImportPlugin_3",
                        "tmc-cff-formplugin", new Object[] { uniqueObjName }));
            }
        }

        return true;
    }

    /**
     * 校验导入模板是否正确，截取标题中 # 后面的标识属性与单据及分录标识比较
     */
    private void validateImportTemplate(SheetHandler.ParsedRow row,String billEntryId,String billFormId){
        Map<Integer, String> titleData = row.getData();
        // Column 0 is skipped here because it is checked on its own against BillFormId. Exactly
        // one other non-empty cell must exist, and it is matched against BillEntryId.
        List<String> entryTitleList = titleData.entrySet().stream().filter(v -> v.getKey() != 0)
                .map(Map.Entry::getValue).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
        // For each cell, the text after the first '#' is trimmed and compared case-insensitively.
        // A cell without '#' throws an index exception, which upload reports as a parse error.
        if (row.isEmpty() || !titleData.get(0).split("#")[1].trim().equalsIgnoreCase(billFormId)
                || entryTitleList.size() != 1
                || !entryTitleList.get(0).split("#")[1].trim().equalsIgnoreCase(billEntryId)) {
            throw new KDBizException(ResManager.loadKDString("模板格式错误，请重新下载模板。",
                    "EntryImportPlugin_5", "tmc-cff-formplugin", new Object[0]));
        }
    }

    /**
     * 处理 excel 标题数据
     */
    private void handleExcelTitle(SheetHandler.ParsedRow row,List<Integer> mustInputIndexes,Map<Integer, String> excelTitle){
        Map<Integer, String> rowTitle = row.getData();
        rowTitle.forEach((index, titleName) -> {
            // A title such as "*Amount#amount" marks its column as mandatory and is keyed as
            // "amount". A title without '#' is used whole as the key, including any leading '*'.
            if (titleName.startsWith("*")) {
                mustInputIndexes.add(index);
            }
            String titleStr = titleName;
            if (titleName.contains("#")) {
                titleStr = titleName.split("#")[1];
            }
            excelTitle.put(index, titleStr);
        });
    }

    /**
     * 处理 excel 行数据
     */
    private void handleExcelData(List<Map<String, String>> returnData,List<Integer> dataIndexes,SheetHandler.ParsedRow row,List<Integer> mustInputIndexes,Map<Integer, String> excelTitle,StringBuffer errorInfo){
        // The row number is recorded before validation, so rows with errors still count for the
        // blank-row check in validateReturnData.
        dataIndexes.add(row.getRowNum());
        for (Integer index : mustInputIndexes) {
            // The loop stops at the first missing mandatory cell, so each row adds at most one
            // message. The number shown is 1-based, as in Excel.
            if (row.get(index) == null || "".equals(row.get(index))) {
                errorInfo.append(String.format(
                        ResManager.loadKDString("第%1$s行存在必录项未填写，请补充完整。\n",
                                "EntryImportPlugin_6",
                                "tmc-cff-formplugin", new Object[0]),
                        row.getRowNum() + 1));
                break;
            }
        }

        Map<String, String> dataRow = new HashMap<>(excelTitle.size());
        // excelrow is the 1-based Excel row, so rowNum 4 is stored as "5". Rows with errors are
        // still added, but validateReturnData rejects the whole set.
        dataRow.put("excelrow",String.valueOf(row.getRowNum() + 1));
        for (Map.Entry<Integer, String> entry : excelTitle.entrySet()) {
            // Each cell is stored under its title key. If two titles map to the same key, the cell
            // read last overwrites the earlier one.
            dataRow.put(entry.getValue(), row.get(entry.getKey()));
        }
        returnData.add(dataRow);
    }
}
