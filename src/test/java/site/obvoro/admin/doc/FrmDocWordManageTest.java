/*
 * Exercises the glossary-term form and the menu-report queue against a running server through the
 * shared web test base. The first test signs in a fresh admin, adds two terms, rejects a
 * duplicate, searches the list, then edits one term and reads it back. The second posts a report
 * request and checks that Redis holds the same JSON in the QCMenuReport list.
 */
package site.obvoro.admin.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import site.obvoro.start.WebTestBase;

class FrmDocWordManageTest extends WebTestBase {

    @Test
    void writesTwoTermsAndChangesOne() throws Exception {
        // Rows left by earlier runs are removed first, so the first append cannot hit the
        // duplicate-name check.
        MysqlQuery.execute("delete from s_doc_word where name_ like 'I11%'", List.of());
        createUser("doc11", "pass123", "SysAdmin", false);
        signIn("doc11", "pass123");

        HttpResponse<String> first = postForm("FrmDocWordManage.append", "opera", "append", "name_", "I11帐套", "desc_", "一家企业的数据");
        assertEquals(302, first.statusCode(), first.body());
        // The new record's id is whatever follows "id=" in the redirect, e.g.
        // ".../FrmDocWordManage.modify?id=42" gives "42"; with no Location header it is the empty
        // string.
        String id = first.headers().firstValue("Location").orElse("").replaceAll(".*id=", "");
        assertEquals(302, postForm("FrmDocWordManage.append", "opera", "append", "name_", "I11单据", "desc_", "业务记录").statusCode());
        // Same name as the first term, so the form answers with its already-exists message instead
        // of a redirect.
        assertTrue(postForm("FrmDocWordManage.append", "opera", "append", "name_", "I11帐套", "desc_", "重复")
                .body().contains("名词 I11帐套 已存在"));

        String list = get("FrmDocWordManage?submit=search&SearchText_=I11").body();
        assertTrue(list.contains("<td>I11帐套</td><td>一家企业的数据</td>") && list.contains("<td>I11单据</td>"), list);

        assertTrue(get("FrmDocWordManage.modify?id=" + id).body().contains("保存成功"));
        // No id is sent here; the server edits the record opened by the previous request for that
        // id.
        assertEquals(302, postForm("FrmDocWordManage.modify", "opera", "modify", "name_", "I11帐套", "desc_", "企业的一套数据").statusCode());
        String modified = get("FrmDocWordManage.modify?id=" + id).body();
        assertTrue(modified.contains("保存成功") && modified.contains("企业的一套数据</textarea>"), modified);
    }

    @Test
    void queuesAMenuReport() throws Exception {
        HttpResponse<String> answer = post("qc-report", "{\"menu\":\"I11Report\"}");
        assertTrue(answer.body().contains("\"result\":true"), answer.body());
        try (Jedis redis = JedisFactory.getJedis()) {
            // lrange 0 to -1 reads the whole list, so the check passes wherever the entry sits in
            // the queue.
            assertTrue(redis.lrange("QCMenuReport", 0, -1).contains("{\"menu\":\"I11Report\"}"));
        }
    }
}
