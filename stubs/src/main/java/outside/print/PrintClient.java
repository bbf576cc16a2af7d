// Stand-in for the remote print client, the print service a user installs on a computer (vine-print-server),
// which cannot be had here. The user gives it the user code and printer token copied on FrmMyPrinterInfo;
// with that printer token it connects to this system and reports its machine (the machine code and computer name
// kept on the token, s_printer_token) and its printers (s_print_machine). This one is a computer PRINT-PC with two printers.
package outside.print;

import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

public class PrintClient {
    public static final String COMPUTER = "PRINT-PC";
    public static final String MACHINE_CODE = "PRINT-PC-0001";
    public static final List<String> PRINTERS = List.of("PDF 打印机", "标签打印机");

    /** 以用户 userCode 的打印 Token 连接：报告本机及其打印机；Token 不属其用户时不连接 */
    public static void connect(String userCode, String tokenCode) {
        MysqlQuery token = new MysqlQuery(null).add("select CorpNo_ from s_printer_token");
        token.addWhere().eq("UserCode_", userCode).eq("Token_", tokenCode).build();
        if (token.open().eof())
            return;
        MysqlQuery.execute("update s_printer_token set MachineCode_=?,Computer_=? where Token_=?",
                List.of(MACHINE_CODE, COMPUTER, tokenCode));
        for (String printer : PRINTERS)
            MysqlQuery.execute("insert into s_print_machine (CorpNo_,MachineCode_,MachineName_,PrintName_) values (?,?,?,?)"
                    + " on duplicate key update MachineName_=values(MachineName_)",
                    List.of(token.getString("CorpNo_"), MACHINE_CODE, COMPUTER, printer));
    }
}
