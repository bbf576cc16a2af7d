/*
 * Runs SQL typed by users of corp "000000" and shows the result in a grid. verifySql screens the
 * statement first, then it runs read-only with at most 500 rows. execute stores the result as JSON
 * under "dataOut" in a per-user MemoryBuffer. exportExcel reads that buffer back and streams an
 * XLS file, so an export only has rows once execute has stored a result. Each query and each
 * export is appended to the Forever history level with the user's code and name.
 */
package site.obvoro.admin.manage.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.log.KnowallLog;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.excel.output.ExcelTemplate;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityStopException;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.UIDataStyle;
import cn.cerc.ui.grid.UIGridView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;

/**
 * Registered as a web form in module "Task" behind the "users" permission; prototype scope makes
 * Spring hand out a new instance per lookup.
 */
@Webform(module = "Task", name = "MySQL数据查询", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmSelectSql extends CustomForm {

    private static final Logger log = LoggerFactory.getLogger(FrmSelectSql.class);


    /**
     * 禁止使用update、insert、delete、drop、truncate、create、alter语句
     */
    private static final Set<String> banOpera = Set.of("update", "insert", "delete", "drop", "truncate", "create", "alter");
    /**
     * 禁止查询关键数据库
     */
    private static final Set<String> blackListDB = Set.of("__recycle_bin__", "mysql", "sys", "information_schema", "performance_schema");

    /**
     * 禁止查询关键数据表
     */
    private static final Set<String> blackListTable = Set.of("accountverify", "currentuser", "s_account", "s_userinfo", "ourinfo", "cusinfo", "supinfo", "scmbank", "t_authorize_token");

    @Override
    public IPage execute() throws Exception {
        var page = new UICustomPage(this);

        // 仅限 000000 帐套使用
        if (!"000000".equals(this.getCorpNo())) {
            // Returns before any toolbar or search form is built.
            return page.setMessage(SecurityStopException.getAccessDisabled());
        }
        // Stops table cells from wrapping and stretches the SQL textarea's list item to the full
        // row width.
        page.addScriptCode(html -> {
            html.println("$('td,th').css('whiteSpace', 'nowrap');");
            html.println("$('[role=\"search\"] textarea').closest('li').css('width', '100%');");
        });

        var toolbar = page.getToolBar(this);
        var sheet = new UISheetHelp(toolbar);
        sheet.addLine("1、禁止使用Sql语句对数据库进行更新操作");
        sheet.addLine("2、查询的字段过多会导致页面卡顿，请查询自己需要的字段");
        sheet.addLine("3、页面查询数据限制 %s 行", 500);
        sheet.addLine("4、查询其他数据库需要在表前加上对应数据库");

        var section = new UISheetUrl(toolbar);
        section.addUrl().setName("导出Excel&nbsp;(谨防泄露)").setSite("FrmSelectSql.exportExcel");
        section.addUrl().setName("SQL查询日志").setSite("TSchViewUserLogs")
                .putParam("Type_", String.valueOf(HistoryType.系统日志.ordinal()))
                .putParam("Level_", String.valueOf(HistoryLevel.Forever.ordinal()));
        section.addUrl().setName("结果导出日志").setSite("TSchViewUserLogs")
                .putParam("Type_", String.valueOf(HistoryType.导出日志.ordinal()))
                .putParam("Level_", String.valueOf(HistoryLevel.Forever.ordinal()));

        // Same buffer type, user code and key as in exportExcel, which is how the export request
        // finds this request's result; the try block closes the buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSelectSql")) {
            var search = page.createSearch(buff);
            new TextAreaField(search, "Sql语句", "sql_")
                    .setRows(8)
                    .setCols(1000);
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            search.readAll();

            if (search.current().hasValue("sql_")) {
                var sql = search.current().getString("sql_");
                try {
                    // Any failure becomes the page message, and the statement is never sent to the
                    // database.
                    verifySql(sql);
                } catch (Exception e) {
                    return page.setMessage(e.getMessage());
                }

                MysqlQuery query;
                try {
                    query = new MysqlQuery(this);
                    query.add(sql);
                    query.setMaximum(500);
                    query.openReadonly();
                } catch (Exception e) {
                    // The failing SQL is attached to the log entry so the error can be matched to
                    // the statement.
                    log.info(e.getMessage(), KnowallLog.of(e).add(sql));
                    return page.setMessage("sql执行错误：" + e.getMessage());
                }
                // Written only after the query opened, so a failed query leaves the previous
                // "dataOut" in place for export.
                buff.setValue("dataOut", query.json());
                HistoryLevel.Forever.append(this, String.format("%s %s 执行了SQL 【%s】", getUserCode(), getSession().getUserName(), sql));
                var dataStyle = new UIDataStyle(true).setDataSet(query);
                new UIGridView(page.getContent()).setDataStyle(dataStyle);
            }
        }
        return page;
    }

    public IPage exportExcel() throws IOException, WriteException {
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSelectSql")) {
            var json = buff.getString("dataOut");
            var dataOut = new DataSet().setJson(json);
            // A timestamp down to the second gives each export its own name; it is URL-encoded
            // because the header value contains non-ASCII characters.
            var fileName = new Datetime().format("yyyy年MM月dd日HH点mm分ss秒").toString() + "_SQL执行结果导出.xls";
            var fname = URLEncoder.encode(fileName, "UTF-8");
            var response = getResponse();
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition", "attachment;filename=" + fname);
            response.setContentType("application/msexcel");
            var os = response.getOutputStream();
            var template = new ExcelTemplate();
            // Columns start as an empty list; while still empty, one string column per result
            // field is added, with the field name as both code and header.
            template.setColumns(new ArrayList<>());
            template.setFileName(fileName);
            template.setDataSet(dataOut);

            if (template.getColumns().size() == 0) {
                for (var field : dataOut.fields().names()) {
                    var column = new StringColumn();
                    column.setCode(field);
                    column.setName(field);
                    template.addColumn(column);
                }
            }

            // 将查询结果写入 XLS
            WritableWorkbook workbook = Workbook.createWorkbook(os);
            // All rows go into one sheet at index 0.
            WritableSheet sheet = workbook.createSheet("Sheet1", 0);

            template.output(sheet);

            // 关闭工作簿，释放资源
            workbook.write();
            // write must come before close, or the workbook content is not written to the response
            // stream.
            workbook.close();
            os.close();
            HistoryLevel.Forever.append(this, HistoryType.导出日志, String.format("%s %s 对SQL进行了导出 【%s】 ", getUserCode(), getSession().getUserName(), buff.getString("sql_")));
        }
        // Returns no page, because the response body has already been written as the XLS file.
        return null;
    }

    /**
     * 校验Sql语句
     *
     * @param sql sql语句
     * @return 校验通过时返回 true
     * @throws WorkingException 抛出错误信息
     */
    public static boolean verifySql(String sql) throws WorkingException {
        // Lowercases, drops backticks and double quotes, and trims, e.g. "SELECT * FROM `db`.t
        // WHERE x" becomes "select * from db.t where x".
        var lowerSql = sql.toLowerCase().replaceAll("[`\"]", "").trim();

        // 禁止更新操作
        if (banOpera.stream().anyMatch(lowerSql::startsWith)) {
            throw new WorkingException("禁止对数据库进行更新");
        }

        // 禁止连表查询过多
        var joinSql = lowerSql.split("\\bjoin\\b");

        List<String> tables = new ArrayList<>();
        List<String> databases = new ArrayList<>();

        // Four or more parts means three or more joins; statements starting with explain skip this
        // limit.
        if (!lowerSql.startsWith("explain") && joinSql.length > 3) {
            throw new WorkingException("请减少join的次数 最多 join 2次");
        }

        for (var i = 1; i < joinSql.length; i++) {
            // The first word after each join is taken as the name, e.g. " db.b on a.id=b.id" gives
            // "db.b".
            var dbTable = joinSql[i].trim().split("\\s+")[0];
            splitDbAndTable(tables, databases, dbTable.toLowerCase());
        }

        var fromSql = lowerSql.split("\\bfrom\\b");
        // Fewer than two parts means the whole word from does not appear.
        if (fromSql.length < 2) {
            throw new WorkingException("SQL 中请必须带 from 关键字");
        }

        for (var i = 1; i < fromSql.length; i++) {
            // Each from segment is cut at the first clause keyword or ")". Example: " a x, db.b
            // where ..." leaves " a x, db.b ", which yields table a, then database db and table b.
            var fromPart = fromSql[i].split("\\b(where|join|group|order|having|limit|union|on|select)\\b|\\)")[0];
            for (var item : fromPart.split(",")) {
                // "(" is removed so that a name written right after a parenthesis is still read.
                var mainTable = item.replace("(", "").trim().split("\\s+")[0];
                splitDbAndTable(tables, databases, mainTable.toLowerCase());
            }
        }

        for (var db : databases) {
            if (blackListDB.contains(db)) {
                throw new WorkingException("禁止查询 %s 库", db);
            }
        }

        for (var table : tables) {
            if (blackListTable.contains(table)) {
                throw new WorkingException("禁止查询 %s 表", table);
            }
        }

        // This is a substring test over the whole normalised text, not a whole-word match.
        if (!lowerSql.contains("where")) {
            throw new WorkingException("请加上where条件进行查询");
        }
        // Either returns true or throws; false is never returned.
        return true;
    }

    /**
     * 拆分数据库，将数据表、数据库拆分出来，并放入到 List 中
     */
    private static void splitDbAndTable(List<String> tables, List<String> databases, String mainTable) {
        // Only the first two dot-separated parts are used, so "a.b.c" records database a and table
        // b.
        if (mainTable.contains(".")) {
            var dbTableSplit = mainTable.split("\\.");
            databases.add(dbTableSplit[0]);
            tables.add(dbTableSplit[1]);
        } else {
            tables.add(mainTable);
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Hands the function id to the inherited default dispatch.
        return super.callDefault(funcId);
    }
}
