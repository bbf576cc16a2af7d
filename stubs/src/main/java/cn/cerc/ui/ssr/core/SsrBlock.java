// Replacement of the cn.cerc web framework's class of the same name: a block written from a text
// template. The template names values as ${name}: a value set by option(), a field of the data row
// (or of the data set's current record, also as ${dataset.field}); ${if name}, ${if a==b} ...
// ${else} ... ${endif} choose a part; ${map.begin} ... ${map.end} repeats a part for each item of
// toMap() with ${map.key} and ${map.value}; ${list.begin} ... ${list.end} for each item of toList()
// with ${list.index} and ${list.item}. A name that has no value writes nothing, or, in strict
// mode, stops the page with an error. Values of the record are written escaped.
package cn.cerc.ui.ssr.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class SsrBlock implements ISupplierBlock {
    private String id;
    private String text;
    private final Map<String, String> options = new LinkedHashMap<>();
    private final Map<String, String> map = new LinkedHashMap<>();
    private final List<String> list = new ArrayList<>();
    private boolean strict = true;
    private int display = 0;
    private DataRow dataRow;
    private DataSet dataSet;
    private Supplier<DataRow> rowSource;
    private final Map<String, Supplier<String>> callbacks = new HashMap<>();
    private Consumer<SsrBlock> onGetHtml;
    private boolean fixed;

    public SsrBlock() {
    }

    public SsrBlock(String text) {
        this.text = text;
    }

    public SsrBlock(String id, String text) {
        this.id = id;
        this.text = text;
    }

    /** 读取类 clazz 旁的模板文件 类名.id.html */
    public SsrBlock(Class<?> clazz, String id) {
        this.id = id;
        this.text = loadResource(clazz, id);
    }

    public static String loadResource(Class<?> clazz, String id) {
        String name = clazz.getSimpleName() + "." + id + ".html";
        try (InputStream input = clazz.getResourceAsStream(name)) {
            if (input == null)
                throw new RuntimeException("模板文件不存在：" + clazz.getPackageName() + "." + name);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String id() {
        return id;
    }

    public SsrBlock id(String id) {
        this.id = id;
        return this;
    }

    public String text() {
        return text;
    }

    /** 以模板 text 代替块本身的输出 */
    public SsrBlock text(String text) {
        this.text = text;
        return this;
    }

    public SsrBlock option(String key, String value) {
        options.put(key, value);
        return this;
    }

    public String option(String key) {
        return options.get(key);
    }

    public Map<String, String> options() {
        return options;
    }

    public SsrBlock toMap(Map<String, String> items) {
        map.putAll(items);
        return this;
    }

    public SsrBlock toMap(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> map() {
        return map;
    }

    /** 列表项：枚举取其名称，其序号即为值 */
    public SsrBlock toList(Object... items) {
        return toList(Arrays.asList(items));
    }

    public SsrBlock toList(List<?> items) {
        for (Object item : items)
            list.add(item instanceof Enum<?> ? ((Enum<?>) item).name() : String.valueOf(item));
        return this;
    }

    public List<String> list() {
        return list;
    }

    public SsrBlock strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    /** 显示方式：ViewDisplay 的序号 */
    public SsrBlock display(int display) {
        if (!fixed)
            this.display = display;
        return this;
    }

    public int display() {
        return display;
    }

    public SsrBlock dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public SsrBlock dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    /** 于输出时取值的回调，如 url */
    public SsrBlock onCallback(String name, Supplier<String> callback) {
        callbacks.put(name, callback);
        return this;
    }

    public Supplier<String> callback(String name) {
        return callbacks.get(name);
    }

    /** 输出之前调用，可于此设置选项 */
    public SsrBlock onGetHtml(Consumer<SsrBlock> onGetHtml) {
        this.onGetHtml = onGetHtml;
        return this;
    }

    /** 固定显示于表单 form 中，不随显示设置收起 */
    public SsrBlock fixed(UIComponent form) {
        this.fixed = true;
        this.display = 0;
        return this;
    }

    public boolean fixed() {
        return fixed;
    }

    /** 由所在的表单、区块或表格给出当前记录 */
    public void rowSource(Supplier<DataRow> rowSource) {
        this.rowSource = rowSource;
    }

    /** 当前记录：自身的数据行、数据集的当前记录，或所在容器的当前记录 */
    public DataRow currentRow() {
        if (dataRow != null)
            return dataRow;
        if (dataSet != null)
            return dataSet.current();
        return rowSource != null ? rowSource.get() : null;
    }

    @Override
    public String html() {
        beforeHtml();
        return text == null ? "" : render(text, new HashMap<>());
    }

    protected void beforeHtml() {
        if (onGetHtml != null)
            onGetHtml.accept(this);
    }

    /** 以选项、当前记录与 extra 中的值写出模板 */
    protected String render(String template, Map<String, String> extra) {
        List<String> parts = new ArrayList<>();
        int pos = 0;
        while (true) {
            int start = template.indexOf("${", pos);
            int end = start < 0 ? -1 : template.indexOf('}', start);
            if (end < 0) {
                parts.add(template.substring(pos));
                break;
            }
            parts.add(template.substring(pos, start));
            parts.add(template.substring(start, end + 1));
            pos = end + 1;
        }
        StringBuilder out = new StringBuilder();
        write(parts, 0, parts.size(), new HashMap<>(extra), out);
        return out.toString();
    }

    private void write(List<String> parts, int from, int to, Map<String, String> vars, StringBuilder out) {
        int i = from;
        while (i < to) {
            String part = parts.get(i);
            if (!part.startsWith("${")) {
                out.append(part);
                i++;
                continue;
            }
            String token = part.substring(2, part.length() - 1).trim();
            if (token.equals("map.begin") || token.equals("list.begin")) {
                String kind = token.substring(0, token.indexOf('.'));
                int close = match(parts, i, to, kind + ".begin", kind + ".end");
                int index = 0;
                Map<String, String> items = new LinkedHashMap<>();
                if (kind.equals("map"))
                    items.putAll(map);
                else
                    for (String item : list)
                        items.put(String.valueOf(items.size()), item);
                for (Map.Entry<String, String> entry : items.entrySet()) {
                    Map<String, String> loop = new HashMap<>(vars);
                    loop.put(kind + ".key", entry.getKey());
                    loop.put(kind + ".index", String.valueOf(index++));
                    loop.put(kind + ".value", entry.getValue());
                    loop.put(kind + ".item", entry.getValue());
                    write(parts, i + 1, close, loop, out);
                }
                i = close + 1;
            } else if (token.startsWith("if ")) {
                int close = match(parts, i, to, "if", "endif");
                int otherwise = close;
                int depth = 0;
                for (int k = i + 1; k < close; k++) {
                    String t = parts.get(k).startsWith("${") ? parts.get(k).substring(2, parts.get(k).length() - 1).trim() : "";
                    if (t.startsWith("if "))
                        depth++;
                    else if (t.equals("endif"))
                        depth--;
                    else if (t.equals("else") && depth == 0) {
                        otherwise = k;
                        break;
                    }
                }
                if (test(token.substring(3).trim(), vars))
                    write(parts, i + 1, otherwise, vars, out);
                else if (otherwise < close)
                    write(parts, otherwise + 1, close, vars, out);
                i = close + 1;
            } else {
                String value = value(token, vars);
                if (value == null) {
                    if (strict)
                        throw new RuntimeException(String.format("模板 %s 中的 ${%s} 没有值", id, token));
                } else
                    out.append(value);
                i++;
            }
        }
    }

    private static int match(List<String> parts, int from, int to, String open, String close) {
        int depth = 0;
        for (int k = from; k < to; k++) {
            String part = parts.get(k);
            if (!part.startsWith("${"))
                continue;
            String token = part.substring(2, part.length() - 1).trim();
            if (token.equals(open) || (open.equals("if") && token.startsWith("if ")))
                depth++;
            else if (token.equals(close) && --depth == 0)
                return k;
        }
        throw new RuntimeException(String.format("模板 %s 中的 ${%s} 没有对应的 ${%s}", "" + from, open, close));
    }

    private boolean test(String expr, Map<String, String> vars) {
        boolean not = expr.contains("!=");
        String[] sides = expr.split(not ? "!=" : "==", 2);
        if (sides.length == 2) {
            String left = value(sides[0].trim(), vars);
            String right = value(sides[1].trim(), vars);
            boolean equal = (left != null ? left : sides[0].trim()).equals(right != null ? right : sides[1].trim());
            return equal != not;
        }
        String value = value(expr, vars);
        return value != null && !value.isEmpty() && !"false".equals(value);
    }

    /** 名称的值：循环变量、选项、当前记录的字段 */
    protected String value(String name, Map<String, String> vars) {
        if (vars.containsKey(name))
            return vars.get(name);
        if (options.containsKey(name))
            return options.get(name);
        if (map.containsKey(name))
            return map.get(name);
        String field = name;
        if (name.startsWith("dataset.") || name.startsWith("dataRow."))
            field = name.substring(name.indexOf('.') + 1);
        DataRow row = currentRow();
        if (row != null && row.has(field))
            return UIComponent.escape(row.getString(field));
        return null;
    }

    @Override
    public String toString() {
        return html();
    }
}
