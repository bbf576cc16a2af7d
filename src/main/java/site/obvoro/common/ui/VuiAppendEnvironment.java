/*
 * Append page driven by the page template. Without save it redisplays the inputs. With save it
 * builds the rows, inserts the ones that are missing, and redirects to the form's default entry
 * with the shared values.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.PassportCheckException;
import cn.cerc.mis.core.RedirectPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import site.obvoro.common.core.ParamQuery;

/**
 * 增加页：提交 save 时按页面设置（见 VuiPageEnvironment）的各栏位增加资料；一个栏位提交多个值时每值一笔（批量增加），
 * 空值略过，已有的资料不再增加；完成后转到查询页。未提交时显示输入，其值取自请求
 */
public class VuiAppendEnvironment extends VuiPageEnvironment {

    public VuiAppendEnvironment(CustomForm form) throws PassportCheckException {
        super(form);
    }

    public IPage getPage() {
        if (form.getRequest().getParameter("save") == null) {
            // Without save, the form shows the request values, so a redisplay keeps what was
            // typed.
            vuiForm.dataRow(readColumns());
            return page;
        }
        // Starts with one empty row so that the first column's values multiply it into one row per
        // value.
        List<DataRow> rows = new ArrayList<>(List.of(new DataRow()));
        for (var column : columns.entrySet()) {
            String[] values = form.getRequest().getParameterValues(column.getValue());
            // Values are trimmed and empty entries are dropped.
            List<String> items = values == null ? List.of()
                    : Arrays.stream(values).map(String::trim).filter(value -> !value.isEmpty()).toList();
            // A column with no non-empty value stops the save before any insert and shows the
            // inputs again with a message.
            if (items.isEmpty()) {
                vuiForm.dataRow(readColumns());
                return page.setMessage(String.format("%s 不允许为空", column.getKey()));
            }
            List<DataRow> next = new ArrayList<>();
            // This builds every combination. With a_ submitted as x and y and b_ as 1, the rows
            // become {x,1} and {y,1}; two values in each of two columns give four rows.
            for (DataRow row : rows)
                for (String item : items)
                    next.add(new DataRow().copyValues(row).setValue(column.getKey(), item));
            rows = next;
        }
        int added = 0;
        for (DataRow row : rows) {
            // Both queries are built per row with CorpNo_ first. Each column adds an equality
            // condition to the lookup and a value to the insert, in column order.
            ParamQuery exists = new ParamQuery(String.format("select UID_ from %s where CorpNo_=?", table), form.getCorpNo());
            ParamQuery insert = new ParamQuery(String.format("insert into %s (CorpNo_,%s) values (?%s)", table,
                    String.join(",", columns.keySet()), ",?".repeat(columns.size())), form.getCorpNo());
            for (String column : columns.keySet()) {
                exists.add(String.format("and %s=?", column), row.getString(column));
                insert.add("", row.getString(column));
            }
            // Only rows with no existing match are inserted and counted.
            if (exists.open().eof()) {
                insert.execute();
                added++;
            }
        }
        // For example, 3 rows with 1 already present gives 已增加 2 笔资料，1 笔已存在, stored as the
        // one-time message that VuiSearchEnvironment reads.
        message(String.format("已增加 %d 笔资料%s", added,
                added < rows.size() ? String.format("，%d 笔已存在", rows.size() - added) : ""));
        RedirectPage redirect = new RedirectPage(form, form.getId());
        DataRow first = rows.get(0);
        // A parameter is passed on only when every row has the same value for it, so in the x and
        // y example only b_=1 is kept as a search filter.
        for (var column : columns.entrySet())
            if (rows.stream().allMatch(row -> row.getString(column.getKey()).equals(first.getString(column.getKey()))))
                redirect.put(column.getValue(), first.getString(column.getKey()));
        return redirect;
    }
}
