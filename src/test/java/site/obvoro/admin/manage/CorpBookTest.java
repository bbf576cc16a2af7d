package site.obvoro.admin.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.papi.PApiServices;
import site.obvoro.start.WebTestBase;

class CorpBookTest extends WebTestBase {

    private static IHandle admin() {
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        return () -> session;
    }

    @Test
    void openedCorpBookSignsInUntilStopped() throws Exception {
        DataRow headIn = DataRow.of("InitAccount", true, "ShortName_", "测试甲", "Name_", "测试甲有限公司", "Status_", 1,
                "Contact_", "张三", "Tel_", "029-1", "Area1_", "陕西省", "Area2_", "西安市", "Address_", "科技路1号",
                "ManagerPhone_", "13900000001");
        ServiceSign svr = AdminServices.TAppOurInfo.Append.callRemote(admin(), headIn);
        assertTrue(svr.isOk(), svr.message());
        String corpNo = svr.dataOut().getString("CorpNo_");
        String userCode = corpNo + "01";

        assertEquals(302, signIn(userCode, "123456").statusCode());
        assertTrue(get("WebDefault").body().contains("测试甲"));

        DataRow search = DataRow.of("SearchText_", "测试甲有限公司");
        assertTrue(AdminServices.TAppOurInfo.search.callLocal(admin(), search).dataOut().records().stream()
                .anyMatch(row -> row.getString("CorpNo_").equals(corpNo)));

        assertTrue(AdminServices.TAppOurInfo.DisableOurCode.callRemote(admin(), DataRow.of("CusCode_", corpNo)).isOk());
        assertTrue(signIn(userCode, "123456").body().contains(String.format("帐套 %s 已停用或不存在", corpNo)));
    }

    @Test
    void corpNameIsRequiredAndUsedCorpIsNotDeleted() {
        ServiceSign empty = AdminServices.TAppOurInfo.Append.callRemote(admin(), DataRow.of("ShortName_", "乙", "Name_", ""));
        assertFalse(empty.isOk());
        assertTrue(empty.message().contains("企业全称"));

        String corpNo = AdminServices.TAppOurInfo.Append.callRemote(admin(), DataRow.of("ShortName_", "丙", "Name_",
                "丙公司", "Status_", 2)).dataOut().getString("CorpNo_");
        ServiceSign delete = AdminServices.TAppOurInfo.delete.callRemote(admin(), DataRow.of("CorpNo_", corpNo));
        assertTrue(delete.message().contains("使用中"));
    }

    @Test
    void hotMapDrawsCorpsAtTheirGeocodedPositions() throws Exception {
        String[] corps = new String[2];
        String[][] addresses = { { "陕西省", "西安市", "雁塔区科技路 8 号" }, { "浙江省", "杭州市", "西湖区文三路 9 号" } };
        for (int i = 0; i < 2; i++) {
            String[] area = addresses[i];
            String location = PApiServices.SvrGeocode.execute.callRemote(admin(), DataRow.of("address_",
                    area[0] + area[1] + area[2])).dataOut().getString("location_");
            String[] position = location.split(",");
            corps[i] = AdminServices.TAppOurInfo.Append.callRemote(admin(), DataRow.of("ShortName_", area[1], "Name_",
                    area[1] + "公司", "Status_", 2, "Area1_", area[0], "Area2_", area[1], "Address_", area[2],
                    "Longitude_", position[0], "Latitude_", position[1])).dataOut().getString("CorpNo_");
        }
        signIn("admin", "admin123");
        assertTrue(get("FrmOurInfoHotMap").body().contains("可用帐套数量"));
        String json = get("FrmOurInfoHotMap.getPositionList").body();
        assertTrue(json.startsWith("{\"list\":["), json);
        for (String corpNo : corps)
            assertTrue(json.contains("\"code\":\"" + corpNo + "\""), json);
        assertTrue(json.contains("\"longitude\":\"108.") && json.contains("\"longitude\":\"120."), json);
    }

    @Test
    void useCheckFlagsCorpsWithoutSignInsAndStopsThem() throws Exception {
        String corpNo = AdminServices.TAppOurInfo.Append.callRemote(admin(), DataRow.of("ShortName_", "丁", "Name_",
                "丁未登录公司", "Status_", 2)).dataOut().getString("CorpNo_");
        signIn("admin", "admin123");
        String list = postForm("FrmOurInfoCheck", "submit", "search", "SearchText_", "丁未登录公司", "Status_", "2").body();
        assertTrue(list.contains("<input type='checkbox' name='corp_no_' value='" + corpNo + "' />"), list);
        assertTrue(get("FrmOurInfoCheck.detail?CorpNo=000000").body().contains("admin"));

        postForm("FrmOurInfoCheck", "opera", "batchStop", "corp_no_", corpNo);
        assertTrue(get("FrmOurInfoCheck").body().contains("操作成功"));
        DataRow corp = AdminServices.TAppOurInfo.download.callRemote(admin(), DataRow.of("CorpNo_", corpNo)).dataOut()
                .current();
        assertEquals(4, corp.getInt("Status_"));
    }
}
