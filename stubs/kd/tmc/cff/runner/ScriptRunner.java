/*
 * The start: plays the host's user interface for the plugins. It loads the preset records and a
 * seed file into the in-memory store, then applies the actions of a script, one per line (empty
 * lines and lines starting with # are skipped), and prints what the user sees after each (fields
 * but those the metadata or the page hides, entry rows, list rows, the lists on a form with their
 * selected rows, controls that plugins set, the cells of spread controls, pages shown inside
 * another, notifications and business errors, pages closed and what they returned, the calls of
 * other apps' services and pushed messages); at the end it stops the forecasting service stand-in:
 *   seed <file>                      load seed records (JSON: entity to rows), path from the script;
 *                                    a key naming a file (e.g. "import.xlsx") is a workbook written
 *                                    for the run, its value the first sheet's rows of cell texts
 *   open <formId> [json]             open a new record of a form from the current page, the JSON
 *                                    object as custom parameters
 *   edit <formId> <pk>               open a stored record
 *   list <entity> [lookup|json]      open the list of an entity, as a lookup (F7) list if asked, or
 *                                    with the JSON object as custom parameters
 *   search <field> [value]           choose a value (none: clear it) in the list's filter panel and search
 *   set <field>[#row] <value>        type a value (JSON, or plain text) into a field (with a row, as
 *                                    for click and lookup: that entry row becomes the current and
 *                                    selected one)
 *   click <control>[#row] [node]     click a control (with a row: the cell of an entry field; a node of
 *                                    a tree control, by its text or id); a disabled one does nothing
 *   condition <grid> <field> <op> <value>  add a condition row to a filter grid, e.g. billstatus = C
 *   op <operation>                   run an operation (button, toolbar item)
 *   lookup <field>[#row]             open the lookup (F7) list of a base-data field (on a list: of a
 *                                    filter-panel column)
 *   pick [<list>] <index> ...        pick list rows (on a form: in the list control named, or
 *                                    select rows of the entry grid named)
 *   link <field> <index>             click the hyperlink of a field in a list row
 *   import <entity> <file>           import the records of a JSON file (path from the script) into
 *                                    an entity, through its import plugin; prints its log and
 *                                    refreshes the list the user is on
 *   answer Yes|No|OK|Cancel          answer the open confirm box
 *   select <spread> <area>           select cells of a spread control, e.g. B3:C4
 *   select <tab> <tabpage>           choose a tab page
 *   menu <spread> <item>             click an item of a spread's context menu, by its key
 *   upload <control> <file>          upload a file (one the seed wrote, else a path from the script)
 *                                    to an upload control
 *   close                            close the current page
 *   today <yyyy-MM-dd>               the date the pages take for today (the setting cff.today)
 *   return <json>                    close the current page (a child form or host editor that has no
 *                                    plugin here), returning the JSON (a quoted text stays text), as
 *                                    the form's metadata "returnType" class when it names one
 *   server start|stop                start or stop the forecasting service stand-in on loopback, at the
 *                                    port the stored cff_predict_systemparam record names
 *   gai <action> [json]              call an AI flow action (a class of kd.tmc.cff.formplugin.gpt, or a
 *                                    full class name) as the AI flow engine does: with the flow's variables
 *                                    (the start parameters of the last AI side-bar start, PAGE_ID, what
 *                                    earlier actions returned) and the JSON object's entries; prints the
 *                                    entries of the returned map that the action set or changed (the
 *                                    flow runs in the AI side bar: the page is not shown again);
 *                                    "gai open" opens the page at the address (url) the flow returned
 * The pages are those of the cash-flow forecast app; the user is the setting cff.user (see
 * kd.bos.context.RequestContext).
 * Usage: mvn -q compile exec:java -Dexec.args=examples/<script>.txt
 */
package kd.tmc.cff.runner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.TreeView;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.spread.SpreadControl;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormConfig;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.tmc.cff.predictserver.PredictServer;

public class ScriptRunner {

    private static final String APP_ID = "cff";

    private final PrintStream out;
    private Path baseDir = Paths.get(".");
    private final Map<String, String> flowVariables = new LinkedHashMap<>();
    private Path files;

    public ScriptRunner(PrintStream out) {
        this.out = out;
        // the Excel library logs through this facade; its plain logger needs no setup
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        try (InputStream preset = ScriptRunner.class.getResourceAsStream("/preset.json")) {
            if (preset != null) {
                MemoryStore.loadSeed(new Scanner(preset, "UTF-8").useDelimiter("\\A").next());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        DispatchServiceHelper.takeSideBarInit();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ScriptRunner <script>");
            System.exit(2);
        }
        ScriptRunner runner = new ScriptRunner(System.out);
        Path script = Paths.get(args[0]);
        runner.baseDir = script.toAbsolutePath().getParent();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                runner.run(line.trim());
            }
        }
        PredictServer.stop();
    }

    /** The page the user is on: the newest one still open, not counting pages shown inside another. */
    public FormView current() {
        List<FormView> open = FormView.getOpenViews();
        open.removeIf(ScriptRunner::embedded);
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    private static boolean embedded(FormView view) {
        return view.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer;
    }

    /** Applies one action and prints what the user sees; a failing action prints its error. */
    public void run(String line) {
        out.println("> " + line);
        List<FormView> before = FormView.getOpenViews();
        try {
            apply(line);
        } catch (KDBizException e) {
            out.println("  error: " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("  ! " + e);
        } finally {
            FormView.endRequest();
        }
        List<FormView> seen = new ArrayList<>(before);
        for (FormView view : FormView.getOpenViews()) {
            if (!seen.contains(view)) {
                seen.add(view);
            }
        }
        for (FormView view : seen) {
            if (!before.contains(view) && embedded(view)) {
                out.println("  " + title(view.getParentView()) + " shows " + title(view) + " in "
                        + view.getFormShowParameter().getOpenStyle().getTargetKey() + " " + text(view.getFormShowParameter().getCustomParams()));
            }
            for (String message : view.takeMessages()) {
                out.println("  " + message);
            }
            if (view.isClosed()) {
                out.println("  closed " + title(view) + (view.getReturnData() == null ? "" : ", returned " + text(view.getReturnData())));
            }
        }
        for (String call : DispatchServiceHelper.takeCalls()) {
            out.println("  service call " + call);
        }
        for (PushMessage message : PushServiceHelper.takePushed()) {
            out.println("  push " + message);
        }
        if (current() != null && (!line.startsWith("gai ") || "gai open".equals(line))) {
            print(current());
        }
    }

    /** Applies one action, as the user does it. */
    public void apply(String line) {
        String[] words = line.split("\\s+", 3);
        String verb = words[0];
        String arg = words.length > 1 ? words[1] : null;
        String rest = words.length > 2 ? words[2] : null;
        FormView view = current();
        switch (verb) {
            case "seed":
                readSeed(arg);
                break;
            case "open":
            case "edit":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(arg);
                parameter.setAppId(APP_ID);
                if ("edit".equals(verb)) {
                    parameter.setPkId(MemoryStore.key(rest));
                    parameter.setStatus(OperationStatus.EDIT);
                } else if (rest != null) {
                    parameter.getCustomParams().putAll(JSON.parseObject(rest));
                }
                FormView.show(parameter, view);
                break;
            case "list":
                ListShowParameter listParameter = new ListShowParameter();
                listParameter.setFormId("bos_list");
                listParameter.setBillFormId(arg);
                listParameter.setLookUp("lookup".equals(rest));
                if (rest != null && rest.startsWith("{")) {
                    listParameter.getCustomParams().putAll(JSON.parseObject(rest));
                }
                listParameter.setAppId(APP_ID);
                FormView.show(listParameter, view);
                break;
            case "search":
                ((ListView) view).search(arg, rest);
                break;
            case "set":
                selectRow(view, arg);
                view.getModel().setValue(field(arg), value(rest), row(arg));
                break;
            case "click":
                selectRow(view, arg);
                if (Boolean.FALSE.equals(view.getControl(field(arg)).getSettings().get("enable"))) {
                    out.println("  " + arg + " is disabled");
                } else if (rest != null) {
                    ((TreeView) view.getControl(arg)).clickNode(rest);
                } else {
                    view.click(field(arg), row(arg));
                }
                break;
            case "op":
                view.invokeOperation(arg);
                break;
            case "condition":
                String[] row = rest.split("\\s+", 3);
                ((FilterGrid) view.getControl(arg)).addFilterRow(row[0], row[1], row[2]);
                break;
            case "lookup":
                selectRow(view, arg);
                if (view.openLookup(field(arg), row(arg)) == null) {
                    out.println("  lookup cancelled");
                }
                break;
            case "pick":
                String[] picks = line.substring(verb.length()).trim().split("\\s+");
                boolean onList = view instanceof ListView;
                int[] indexes = new int[picks.length - (onList ? 0 : 1)];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = Integer.parseInt(picks[onList ? i : i + 1]);
                }
                if (onList) {
                    ((ListView) view).pick(indexes);
                } else if (view.getControl(arg) instanceof EntryGrid) {
                    view.<EntryGrid>getControl(arg).selectRows(indexes);
                    view.getModel().setEntryCurrentRowIndex(arg, indexes[indexes.length - 1]);
                } else {
                    ((BillList) view.getControl(arg)).pick(indexes);
                }
                break;
            case "upload":
                Path file = files != null && Files.exists(files.resolve(rest)) ? files.resolve(rest) : baseDir.resolve(rest);
                view.<Image>getControl(arg).fireUpload(file.toAbsolutePath().toString());
                break;
            case "link":
                ((ListView) view).hyperLinkClick(arg, Integer.parseInt(rest));
                break;
            case "import":
                importFile(arg, rest);
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                }
                break;
            case "answer":
                view.answerConfirm(MessageBoxResult.valueOf(arg));
                break;
            case "select":
                if (view.getControl(arg) instanceof Tab) {
                    ((Tab) view.getControl(arg)).selectTab(rest);
                } else {
                    ((SpreadControl) view.getControl(arg)).select(rest);
                }
                break;
            case "menu":
                ((SpreadControl) view.getControl(arg)).clickMenuItem(rest);
                break;
            case "close":
                view.close();
                break;
            case "today":
                System.setProperty("cff.today", arg);
                break;
            case "return":
                String returnType = FormConfig.get(view.getFormShowParameter().getFormId()).getReturnType();
                String json = line.substring(verb.length()).trim();
                try {
                    view.returnDataToParent(returnType == null ? value(json) : JSON.parseObject(json, Class.forName(returnType)));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                view.close();
                break;
            case "server":
                if ("start".equals(arg)) {
                    int port = MemoryStore.query("cff_predict_systemparam").get(0).getInt("serviceport");
                    try {
                        PredictServer.start(port);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    out.println("  forecasting service listening on loopback port " + port);
                } else {
                    PredictServer.stop();
                    out.println("  forecasting service stopped");
                }
                break;
            case "gai":
                callAiAction(arg, rest);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + verb);
        }
    }

    /** The AI flow's variables: the start parameters and what the actions returned. */
    public Map<String, String> getFlowVariables() {
        return flowVariables;
    }

    /** The AI flow engine's call of an action; what it returns becomes the flow's variables. */
    private void callAiAction(String action, String json) {
        if ("open".equals(action)) {
            openUrl(flowVariables.get("url"));
            return;
        }
        List<Object> sideBar = DispatchServiceHelper.takeSideBarInit();
        JSONObject start = sideBar == null ? null : JSON.parseObject((String) sideBar.get(1)).getJSONObject("startParams");
        if (start != null) {
            flowVariables.clear();
            start.forEach((key, value) -> flowVariables.put(key, String.valueOf(value)));
            flowVariables.put("PAGE_ID", String.valueOf(sideBar.get(0)));
        }
        if (json != null) {
            JSON.parseObject(json).forEach((key, value) -> flowVariables.put(key, value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
        IGPTAction instance;
        try {
            instance = (IGPTAction) Class.forName(action.contains(".") ? action : "kd.tmc.cff.formplugin.gpt." + action).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no AI action " + action, e);
        }
        Map<String, String> returned = instance.invokeAction(action, new LinkedHashMap<>(flowVariables));
        for (Map.Entry<String, String> entry : returned.entrySet()) {
            if (!Objects.equals(entry.getValue(), flowVariables.get(entry.getKey()))) {
                out.println("  " + entry.getKey() + " = " + entry.getValue());
            }
        }
        flowVariables.putAll(returned);
    }

    /** Opens the page of an address the AI side bar shows (?formId=...&customParams={...}, encoded), as open does. */
    private void openUrl(String url) {
        String formId = null;
        String customParams = null;
        try {
            for (String part : URLDecoder.decode(url.substring(url.indexOf('?') + 1), "UTF-8").split("&")) {
                String[] keyAndValue = part.split("=", 2);
                if ("formId".equals(keyAndValue[0])) {
                    formId = keyAndValue[1];
                } else if ("customParams".equals(keyAndValue[0])) {
                    customParams = keyAndValue[1];
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        apply("open " + formId + (customParams == null ? "" : " " + customParams));
    }

    /** A field in an entry row makes that row the entry's current and selected one, as a click in it does. */
    private static void selectRow(FormView view, String arg) {
        int row = row(arg);
        for (Map.Entry<String, EntityType> entity : row < 0 ? new ArrayList<Map.Entry<String, EntityType>>()
                : view.getModel().getDataEntityType().getAllEntities().entrySet()) {
            if (entity.getValue() instanceof EntryType && entity.getValue().getProperty(field(arg)) != null) {
                view.getModel().setEntryCurrentRowIndex(entity.getKey(), row);
                if (view.getControl(entity.getKey()) instanceof EntryGrid) {
                    view.<EntryGrid>getControl(entity.getKey()).selectRows(row);
                }
            }
        }
    }

    private void readSeed(String file) {
        try {
            JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(baseDir.resolve(file)), StandardCharsets.UTF_8), Feature.OrderedField);
            for (String key : new ArrayList<>(seed.keySet())) {
                if (key.contains(".")) {
                    writeWorkbook(key, seed.getJSONArray(key));
                    seed.remove(key);
                }
            }
            MemoryStore.loadSeed(seed.toJSONString());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read seed " + file, e);
        }
    }

    /** Writes a workbook for the run into its file folder: one sheet, a row of cell texts per list. */
    private void writeWorkbook(String name, JSONArray rows) throws IOException {
        if (files == null) {
            files = Files.createTempDirectory("cff-files");
        }
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(files.resolve(name))) {
            Sheet sheet = workbook.createSheet();
            for (int i = 0; i < rows.size(); i++) {
                JSONArray cells = rows.getJSONArray(i);
                Row row = sheet.createRow(i);
                for (int j = 0; j < cells.size(); j++) {
                    row.createCell(j).setCellValue(cells.getString(j));
                }
            }
            workbook.write(out);
        }
    }

    /** Runs the entity's import plugin (metadata "importPlugin") on the file's records and shows its log. */
    private void importFile(String entity, String file) {
        try {
            String className = EntityMetadataCache.getFormMetadata(entity).getString("importPlugin");
            BatchImportPlugin plugin = className == null ? new BatchImportPlugin() : (BatchImportPlugin) Class.forName(className).newInstance();
            JSONArray records = JSON.parseArray(new String(Files.readAllBytes(baseDir.resolve(file)), StandardCharsets.UTF_8));
            plugin.importData(entity, records).getLines().forEach(line -> out.println("  import " + line));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot import " + file, e);
        }
    }

    private static String field(String arg) {
        return arg.contains("#") ? arg.substring(0, arg.indexOf('#')) : arg;
    }

    private static int row(String arg) {
        return arg.contains("#") ? Integer.parseInt(arg.substring(arg.indexOf('#') + 1)) : -1;
    }

    private static Object value(String text) {
        if (text == null) {
            return null;
        }
        try {
            return JSON.parse(text);
        } catch (JSONException e) {
            return text;
        }
    }

    private static String title(FormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        return formId + (parameter.getCaption() == null ? "" : " \"" + parameter.getCaption() + "\"");
    }

    private void print(FormView view) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            List<String> keys = new ArrayList<>();
            for (ListColumn column : list.getColumns()) {
                keys.add(column.getListFieldKey());
            }
            out.println("  [list " + title(view) + "] " + String.join(" | ", keys));
            for (int i = 0; i < list.getRows().size(); i++) {
                List<String> cells = new ArrayList<>();
                for (String key : keys) {
                    cells.add(text(list.getRows().get(i).get(key)));
                }
                out.println("    " + i + ": " + String.join(" | ", cells));
            }
        } else {
            out.println("  [" + title(view) + " " + view.getFormShowParameter().getStatus() + "]");
            DynamicObject data = view.getModel().getDataEntity();
            List<String> hidden = new ArrayList<>(FormConfig.get(view.getFormShowParameter().getFormId()).getHiddenFields());
            view.getControls().forEach((key, control) -> {
                if (Boolean.FALSE.equals(control.getSettings().get("visible"))) {
                    hidden.add(key);
                }
            });
            List<String> fields = new ArrayList<>();
            for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
                if (property instanceof EntryProp && !(property instanceof MulBasedataProp)) {
                    List<DynamicObject> rows = data.getDynamicObjectCollection(property.getName());
                    out.println("    " + property.getName() + ": " + rows.size() + " rows");
                    for (int i = 0; i < rows.size(); i++) {
                        out.println("      " + i + ": " + fields(rows.get(i), hidden));
                    }
                } else if (!"id".equals(property.getName()) && !hidden.contains(property.getName())) {
                    fields.add(property.getName() + "=" + text(data.get(property.getName())));
                }
            }
            if (!fields.isEmpty()) {
                out.println("    " + String.join(", ", fields));
            }
        }
        for (Control control : view.getControls().values()) {
            if (!control.getSettings().isEmpty()) {
                out.println("    control " + control.getKey() + " " + text(control.getSettings()));
            }
            if (control instanceof SpreadControl) {
                printSpread((SpreadControl) control);
            }
            if (control instanceof BillList && ((BillList) control).getEntityName() != null) {
                printBillList((BillList) control);
            }
        }
    }

    /**
     * A spread's sheet, row by row (numbered from 1, as the areas of select are): a merged cell
     * shows its rows x columns, a cell that it covers "~"; a hidden row or column is marked, and a
     * row in outline groups shows one ">" per group.
     */
    private void printSpread(SpreadControl spread) {
        List<String> cols = new ArrayList<>();
        for (int col = 0; col < spread.getColCount(); col++) {
            cols.add(SpreadControl.columnName(col) + (spread.isColHidden(col) ? " (hidden)" : ""));
        }
        out.println("    spread " + spread.getKey() + ": " + spread.getRows().size() + " rows | " + String.join(" | ", cols));
        for (int row = 0; row < spread.getRows().size(); row++) {
            SpreadControl.SpreadRow sheetRow = spread.getRows().get(row);
            List<String> cells = new ArrayList<>();
            for (int col = 0; col < spread.getColCount(); col++) {
                SpreadControl.SpreadCell cell = spread.getCell(row, col);
                String span = cell.getRowSpan() * cell.getColSpan() > 1 ? " [" + cell.getRowSpan() + "x" + cell.getColSpan() + "]" : "";
                cells.add(cell.isCovered() ? "~" : text(cell.getValue()) + span);
            }
            String marks = new String(new char[sheetRow.getLevel()]).replace('\0', '>') + (sheetRow.isHidden() ? " (hidden)" : "");
            out.println("      " + (row + 1) + marks + ": " + String.join(" | ", cells));
        }
    }

    /** A list on a form: its rows, the selected ones marked "*". */
    private void printBillList(BillList list) {
        List<Object> selected = new ArrayList<>();
        for (ListSelectedRow row : list.getSelectedRows()) {
            selected.add(row.getPrimaryKeyValue());
        }
        out.println("    list " + list.getKey() + " (" + list.getEntityName() + ")");
        for (int i = 0; i < list.getRows().size(); i++) {
            DynamicObject row = list.getRows().get(i);
            out.println("      " + (selected.contains(row.getPkValue()) ? "*" : " ") + i + ": " + fields(row, new ArrayList<String>()));
        }
    }

    /** A row's fields; empty ones and hidden ones are left out. */
    private static String fields(DynamicObject row, List<String> hidden) {
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            String text = text(row.get(property.getName()));
            if (!"id".equals(property.getName()) && !"seq".equals(property.getName()) && !hidden.contains(property.getName()) && !text.isEmpty() && !"[]".equals(text)) {
                fields.add(property.getName() + "=" + text);
            }
        }
        return String.join(", ", fields);
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            List<String> refs = new ArrayList<>();
            for (DynamicObject row : (List<DynamicObject>) value) {
                refs.add(text(row.get("fbasedataid")));
            }
            return "[" + String.join("; ", refs) + "]";
        }
        if (value instanceof Map) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                parts.add(entry.getKey() + "=" + text(entry.getValue()));
            }
            return "{" + String.join(", ", parts) + "}";
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof DynamicObject) {
            return value.toString();
        }
        return JSON.toJSONString(value);
    }
}
