/*
 * Checks each handler of the install form against seeded client versions: desktop and phone
 * download pages, the update list, download redirects, the JSON version check, device QR codes and
 * scan redirects. The location helper both asserts a redirect and returns its target.
 */
package site.obvoro.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.mysql.MysqlQuery;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import site.obvoro.common.core.ParamQuery;
import site.obvoro.start.WebTestBase;

class FrmInstallTest extends WebTestBase {

    /**
     * Fails the test unless the reply is a redirect; returns "" when there is no Location header.
     */
    private String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void everyHandlerRendersItsDownloadPage() throws Exception {
        String pc = get("install").body();
        assertTrue(pc.contains("</i>1.1.0") && pc.contains("install.getDownloadUrl?type=vine-print-server"), pc);
        String phone = get("install?device=phone&CLIENTID=w").body();
        assertTrue(phone.contains("苹果手机用户请下载此版本") && phone.contains("iOS下载"), phone);

        // Asking from 1.0.0 lists the newer version with its notes.
        String update = get("install.update?appCode=vine-android-standard&curVersion=1.0.0").body();
        assertTrue(update.contains("版本：1.1.0") && update.contains("<td>首个版本</td>"), update);
        assertTrue(get("install.update?appCode=nothing").body().contains("应用 nothing 不存在"));

        String uid = new ParamQuery("select UID_ from s_client_version where AppCode_='vine-android-standard' and Version_='1.0.0'")
                .open().getString("UID_");
        assertTrue(location(get("install.download?uid=" + uid)).endsWith("download/vine-android-1.0.0.apk"));
        // An unknown uid redirects back to the install page with a message instead of a file.
        assertTrue(location(get("install.download?uid=0")).contains("install?msg="));
        assertTrue(location(get("install.getDownloadUrl?type=vine-print-server")).endsWith("vine-print-server-2.0.0.exe"));

        // 1.0.5 is older than 1.1.0, so the check reports the newer version with result true.
        String newer = get("install.client?appCode=vine-android-standard&curVersion=1.0.5").body();
        assertTrue(newer.contains("\"appVersion\":\"1.1.0\"") && newer.contains("\"result\":true"), newer);
        assertTrue(get("install.client?appCode=vine-android-standard&curVersion=1.1.0").body().contains("当前已是最新版本"));

        String qr = get("install.getDeviceQrCode?deviceNo=i8-board&deviceType=kanban").body();
        assertTrue(qr.contains("\"result_status_\":true"), qr);
        // A second request for the same device must succeed too.
        assertTrue(get("install.getDeviceQrCode?deviceNo=i8-board&deviceType=kanban").body().contains("获取成功"));
        assertTrue(get("install.getDeviceQrCode?deviceType=kanban").body().contains("deviceNo 不能为空"));

        // Seeds a scan code pointing at a form, so the qr parameter must redirect there.
        MysqlQuery.execute("replace into s_qrcode (Code_,CorpNo_,Url_,AppDate_) values ('i8scan','000000','TFrmHardware',now())", List.of());
        assertTrue(location(get("install?qr=i8scan")).endsWith("/forms/TFrmHardware"));
    }
}
