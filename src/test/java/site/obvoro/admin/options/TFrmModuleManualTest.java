package site.obvoro.admin.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.core.WebSession;

import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.start.WebTestBase;

class TFrmModuleManualTest extends WebTestBase {

    @Test
    void writeAModulesManualAndShowIt() throws Exception {
        String module = "MM" + System.nanoTime() % 100000000L;
        WebSession session = new WebSession();
        session.setProperty(ISession.CORP_NO, "000000");
        session.setProperty(ISession.USER_CODE, "admin");
        assertTrue(AdminServices.SvrModuleManual.modify.callRemote(new CenterToken(() -> session),
                DataRow.of("ModuleID_", module, "DataType_", 0, "Title_", "初稿")).isOk());

        signIn("admin", "admin123");
        assertTrue(get("TFrmModuleManual?submit=search&SearchText_=" + module).body()
                .contains("TFrmModuleManual.details?moduleId=" + module));
        assertTrue(get("TFrmModuleManual.details?moduleId=" + module + "&DataType=0").body().contains("初稿"));
        assertEquals(302, postForm("TFrmModuleManual.details", "opera", "modify", "Title_", "入库操作说明",
                "Value_", "先建单，再审核", "Remark_", "").statusCode());
        String show = get("TFrmModuleManualShow?moduleId=" + module + "&DataType=0").body();
        assertTrue(show.contains("入库操作说明") && show.contains("先建单，再审核"), show);
        assertEquals(500, get("TFrmModuleManualShow?moduleId=none&DataType=0").statusCode());
    }
}
