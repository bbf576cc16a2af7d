// Stand-in for the RiWa system's database, which documents are synchronized to and which cannot be
// reached here: it keeps the documents received per database in memory and refuses one it already has.
package outside.riwa;

import cn.cerc.db.core.DataRow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RiWaServer {
    /** 各数据库已收到的单据：帐套`单号 到单头 */
    private static final Map<String, Map<String, DataRow>> databases = new ConcurrentHashMap<>();

    /** 把帐套 corpNo 的单据（单头 head，含 TBNo_）写入数据库 database，返回结果说明 */
    public static String receive(String database, String corpNo, DataRow head) {
        Map<String, DataRow> documents = databases.computeIfAbsent(database, key -> new ConcurrentHashMap<>());
        String key = corpNo + "`" + head.getString("TBNo_");
        if (documents.putIfAbsent(key, head) != null)
            return "日瓦已有此单据，未重复同步";
        return "同步成功";
    }
}
