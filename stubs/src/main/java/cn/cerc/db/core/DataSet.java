// Replacement of the cn.cerc web framework's class of the same name: the members this program calls.
package cn.cerc.db.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collector;

/**
 * 数据集：一个表头 head 与若干记录，带有当前记录指针（recNo 自 1 起，0 表示位于首笔之前），以及服务执行状态与消息。
 * JSON 格式：{"state":..,"message":"..","head":{..},"body":[{..},..]}，空的部分省略。
 */
public class DataSet implements Serializable, Iterable<DataRow> {
    private static final long serialVersionUID = 1L;
    private DataRow head = new DataRow();
    protected final List<DataRow> records = new ArrayList<>();
    /** 查询结果的列（无记录时亦然），由打开查询的子类填入 */
    protected final List<String> columns = new ArrayList<>();
    private int recNo = 0;
    private int state = 0;
    private String message;
    private boolean fetching;

    public DataRow head() {
        return head;
    }

    public DataRow current() {
        if (recNo < 1 || recNo > records.size())
            return null;
        DataRow row = records.get(recNo - 1);
        row.setDataSet(this);
        return row;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean bof() {
        return recNo < 1;
    }

    public boolean first() {
        fetching = false;
        recNo = records.isEmpty() ? 0 : 1;
        return recNo > 0;
    }


    /** 依次取记录：首次调用移到首笔（first 之后亦然），其后移到下一笔；无记录可取时返回 false */
    public boolean fetch() {
        if (!fetching) {
            boolean found = first();
            fetching = true;
            return found;
        }
        return next();
    }

    /** 移到末笔，无记录时返回 false */
    public boolean last() {
        fetching = false;
        recNo = records.size();
        return recNo > 0;
    }

    public void setRecNo(int recNo) {
        this.recNo = recNo;
    }

    public boolean next() {
        if (records.size() > recNo) {
            recNo++;
            return true;
        }
        recNo = records.size() + 1;
        return false;
    }

    /** 查询结果的列与各记录的字段名，按其出现的先后 */
    public FieldDefs fields() {
        FieldDefs fields = new FieldDefs();
        columns.forEach(fields::add);
        for (DataRow row : records)
            row.items().keySet().forEach(fields::add);
        return fields;
    }

    /** 移到 field 的值等于 value 的首笔记录，找到时返回 true */
    public boolean locate(String field, Object value) {
        for (int i = 0; i < records.size(); i++) {
            if (String.valueOf(value).equals(records.get(i).getString(field))) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    /** 移到以 ; 分隔的各字段 fields 的值依次等于 values 的首笔记录，找到时返回 true */
    public boolean locate(String fields, Object... values) {
        String[] names = fields.split(";");
        for (int i = 0; i < records.size(); i++) {
            boolean found = true;
            for (int j = 0; j < names.length && found; j++)
                found = String.valueOf(values[j]).equals(records.get(i).getString(names[j]));
            if (found) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    /** 各记录 key 字段的值到 value 字段的值 */
    public LinkedHashMap<String, String> toMap(String key, String value) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(key), row.getString(value));
        return map;
    }

    /** 数据集是否只读；本替代实现中数据集总可修改，此设定不限制写入 */
    public DataSet setReadonly(boolean readonly) {
        return this;
    }

    public Datetime getDatetime(String field) {
        return current().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return current().getFastDate(field);
    }

    public DataSet append() {
        DataRow row = new DataRow();
        row.setState(1);
        records.add(row);
        recNo = records.size();
        return this;
    }

    /** 追加 source 的全部记录（复制其值），当前记录为最后一笔 */
    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : source.records) {
            append();
            current().items().putAll(row.items());
        }
        return this;
    }

    /** 删除当前记录，当前记录移到其后一笔 */
    public DataSet delete() {
        if (current() != null) {
            records.remove(recNo - 1);
            if (fetching)
                recNo--; // 逐笔 fetch 时，下一次 fetch 取到接替它的记录
        }
        if (recNo > records.size())
            recNo = records.size();
        return this;
    }

    /** 按各字段（其后可加 " DESC"）的文字顺序排序，回到首笔 */
    /** 其后的修改只在内存中，不写回数据库 */
    public DataSet disableStorage() {
        return this;
    }

    /** 服务执行失败 */
    public DataSet setError() {
        return setState(-1);
    }

    public DataSet setSort(String... fields) {
        java.util.Comparator<DataRow> comparator = (a, b) -> 0;
        for (String item : fields) {
            String[] parts = item.trim().split("\\s+");
            java.util.Comparator<DataRow> one = java.util.Comparator.comparing(row -> row.getString(parts[0]));
            comparator = comparator.thenComparing(parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? one.reversed() : one);
        }
        records.sort(comparator);
        first();
        return this;
    }

    /** 清空全部记录 */
    public DataSet clear() {
        records.clear();
        recNo = 0;
        return this;
    }

    /** 开始修改当前记录（其后的 setValue 记下原值，post 时写回） */
    public DataSet edit() {
        return this;
    }

    /** 提交当前记录的修改 */
    public void post() {
        DataRow row = current();
        if (row != null)
            row.setState(0);
    }

    /** 当前记录有此栏位 */
    public boolean exists(String field) {
        DataRow row = current();
        return row != null && row.has(field);
    }

    public DataSet setValue(String field, Object value) {
        currentOrThrow().setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return currentOrThrow().getValue(field);
    }

    public String getString(String field) {
        return currentOrThrow().getString(field);
    }

    public int getInt(String field) {
        return currentOrThrow().getInt(field);
    }

    public double getDouble(String field) {
        return currentOrThrow().getDouble(field);
    }

    public boolean getBoolean(String field) {
        return currentOrThrow().getBoolean(field);
    }

    /** 把 source 的各 sourceFields 依次复制到当前记录的 targetFields */
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        for (int i = 0; i < sourceFields.length; i++)
            currentOrThrow().setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    /** 从 source 复制所列字段的值到当前记录 */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return currentOrThrow().getEnum(field, clazz);
    }

    /** 收集各笔记录为一个数据集：每笔新增一行，以 copier(新行, 来源) 填入 */
    public static <T> Collector<T, ?, DataSet> toDataSet(BiConsumer<DataRow, T> copier) {
        return Collector.of(DataSet::new, (dataSet, row) -> copier.accept(dataSet.append().current(), row), (a, b) -> {
            for (DataRow row : b)
                a.append().current().copyValues(row);
            return a;
        });
    }

    public DataSet copyRecord(DataRow source, String... fields) {
        currentOrThrow().copyValues(source, fields);
        return this;
    }

    private DataRow currentOrThrow() {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("DataSet has no current record");
        return row;
    }

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public String message() {
        return message;
    }

    /** 标记服务执行成功 */
    public DataSet setOk() {
        this.state = 1;
        return this;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    public String json() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (state != 0)
            map.put("state", state);
        if (message != null)
            map.put("message", message);
        if (head.size() > 0)
            map.put("head", head.items());
        if (!records.isEmpty()) {
            List<Map<String, Object>> body = new ArrayList<>();
            for (DataRow row : records)
                body.add(row.items());
            map.put("body", body);
        }
        return JsonCoder.toJson(map);
    }

    public DataSet setJson(String json) {
        head = new DataRow();
        records.clear();
        recNo = 0;
        state = 0;
        message = null;
        if (Utils.isEmpty(json))
            return this;
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        if (object.has("state"))
            state = object.get("state").getAsInt();
        if (object.has("message") && !object.get("message").isJsonNull())
            message = object.get("message").getAsString();
        if (object.has("head"))
            JsonCoder.fill(head, object.getAsJsonObject("head"));
        if (object.has("body")) {
            for (JsonElement item : object.getAsJsonArray("body")) {
                DataRow row = new DataRow();
                JsonCoder.fill(row, item.getAsJsonObject());
                records.add(row);
            }
            recNo = records.isEmpty() ? 0 : 1;
        }
        head.setState(0);
        return this;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return records.iterator();
    }

    @Override
    public String toString() {
        return json();
    }
}
