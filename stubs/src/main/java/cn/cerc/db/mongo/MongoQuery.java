// Replacement of the cn.cerc web framework's class of the same name: a data set read from a MongoDB
// collection by "select * from <collection> where a='x' and b=1"; post writes the current record back
// as one document.
package cn.cerc.db.mongo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MongoQuery extends DataSet {
    private static final long serialVersionUID = 1L;
    private static final Pattern SELECT = Pattern.compile("select\\s+\\*\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+))?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|(-?\\d+(?:\\.\\d+)?))");
    private final IHandle handle;
    private final StringBuilder sql = new StringBuilder();
    private String collection;

    public MongoQuery(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    /** 追加一段查询语句；有参数时以 String.format 合入 */
    public MongoQuery add(String text, Object... args) {
        if (sql.length() > 0)
            sql.append(" ");
        sql.append(args.length > 0 ? String.format(text, args) : text);
        return this;
    }

    public MongoQuery open() {
        Matcher matcher = SELECT.matcher(sql.toString().trim());
        if (!matcher.matches())
            throw new RuntimeException("not supported: " + sql);
        collection = matcher.group(1);
        List<Bson> filters = new ArrayList<>();
        if (matcher.group(2) != null) {
            for (String condition : matcher.group(2).split("(?i)\\s+and\\s+")) {
                Matcher item = CONDITION.matcher(condition.trim());
                if (!item.matches())
                    throw new RuntimeException("not supported: " + condition);
                Object value = item.group(2) != null ? item.group(2)
                        : item.group(3).contains(".") ? (Object) Double.valueOf(item.group(3))
                                : (Object) Long.valueOf(item.group(3));
                filters.add(Filters.eq(item.group(1), value));
            }
        }
        records.clear();
        for (Document doc : collection().find(filters.isEmpty() ? new Document() : Filters.and(filters))) {
            DataRow row = new DataRow();
            row.items().putAll(doc);
            records.add(row);
        }
        first();
        return this;
    }

    /** 修改当前记录，post 时写回 */
    public MongoQuery edit() {
        if (current() == null)
            throw new RuntimeException("DataSet has no current record");
        return this;
    }

    /** 当前记录中 field 的列表（无时建立一个空列表）；对它的增删在 post 时写回 */
    @SuppressWarnings("unchecked")
    public List<Object> assignList(String field) {
        Object value = getValue(field);
        if (value instanceof List)
            return (List<Object>) value;
        List<Object> items = new ArrayList<>();
        setValue(field, items);
        return items;
    }

    @Override
    public void post() {
        DataRow row = current();
        if (row == null)
            return;
        Document doc = new Document(row.items());
        if (doc.get("_id") == null) {
            doc.remove("_id");
            collection().insertOne(doc);
            row.items().put("_id", doc.get("_id"));
        } else {
            collection().replaceOne(Filters.eq("_id", doc.get("_id")), doc);
        }
        super.post();
    }

    private MongoCollection<Document> collection() {
        if (collection == null)
            throw new RuntimeException("no collection in: " + sql);
        return MongoConfig.getDatabase().getCollection(collection);
    }
}
