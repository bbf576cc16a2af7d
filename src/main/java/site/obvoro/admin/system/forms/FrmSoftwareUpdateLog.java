/*
 * Renders the system update log page: execute builds a page with a header, a help line and a list
 * container, then asks getLogInfoList for the current language's entries and adds one block per
 * entry, or a placeholder when there are none. getLogInfoList calls the remote software-update
 * service the first time a language is requested and keeps the result in the map, so later
 * requests for that language skip the remote call. As an IMemoryCache, the form lets resetCache
 * empty that map so the next request fetches again.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.cache.CacheResetMode;
import cn.cerc.mis.cache.IMemoryCache;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope("prototype")
@Permission("guest")
public class FrmSoftwareUpdateLog extends CustomForm implements IMemoryCache {
    private String beanName;
    /**
     * Entries keyed by language code. A language is stored only after a successful remote call, so
     * a failed call leaves no key and the fetch is retried on the next request.
     */
    private Map<String, List<LogInfo>> map = new LinkedHashMap<>();

    @Override
    public IPage execute() throws Exception {
        setName("更新日志");

        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmSoftwareUpdateLog-pc.css");
        // Guests may open the page, so when the session is not logged in, a browser script hides
        // the .user_right elements.
        if (!getSession().logon()) {
            jspPage.addScriptCode(html -> {
                html.println("$('.user_right').hide();");
            });
        }
        getSession().setProperty("user_name", " ");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle("系统更新日志");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("系统更新日志");

        UIDiv div = new UIDiv(jspPage.getContent());
        div.setCssClass("update-logs");

        UILabel title = new UILabel(div);
        title.setText("更新日志").setCssClass("title");

        List<LogInfo> list = getLogInfoList(this, Lang.id());
        // The list is null when the remote call fails and nothing is cached; both null and empty
        // lists show the placeholder text.
        if (list != null && list.size() > 0) {
            for (LogInfo logInfo : list) {
                // Each entry becomes a version block: a head holding the title and the release
                // date, followed by the description.
                UIDiv versionDiv = new UIDiv(div);
                versionDiv.setCssClass("version");

                UIDiv versionHead = new UIDiv(versionDiv);
                versionHead.setCssClass("version-head");

                UISpan span1 = new UISpan(versionHead);
                span1.setText(logInfo.getTitle());

                UISpan span2 = new UISpan(versionHead);
                span2.setText(logInfo.getReleaseDate());

                UISpan span3 = new UISpan(versionDiv);
                span3.setText(logInfo.getDescription());
            }
        } else {
            UIDiv none = new UIDiv(div);
            none.setText("暂无更新日志");
        }

        return jspPage;
    }

    /**
     * 查询系统更新日志列表
     *
     * @param handle   上下文环境
     * @param language 语言
     * @return 返回系统更新日志列表
     */
    private List<LogInfo> getLogInfoList(IHandle handle, String language) {
        // An empty language falls back to the current one, so blank requests and current-language
        // requests share one cache entry.
        if (Utils.isEmpty(language)) {
            language = Lang.id();
        }
        // A cache hit returns the list stored earlier, with no remote call.
        if (map.containsKey(language)) {
            return map.get(language);
        }
        DataRow headIn = new DataRow();
        headIn.setValue("Language_", language);
        ServiceSign app = AdminServices.SvrSoftwareUpdateManage.download.callRemote(new CenterToken(this), headIn);
        if (app.isOk()) {
            List<LogInfo> list = new ArrayList<>();
            DataSet query = app.dataOut();
            // fetch() steps through the returned rows in order, so the list keeps the service's
            // row order.
            while (query.fetch()) {
                LogInfo logInfo = new LogInfo();
                // Only the date part of ReleaseDate_ is kept, as text.
                logInfo.setReleaseDate(query.getDatetime("ReleaseDate_").getDate());
                logInfo.setDescription(query.getString("Description_"));
                logInfo.setTitle(query.getString("Title_"));
                list.add(logInfo);
            }
            map.put(language, list);
        }
        // After a failed call this is null, because the key was absent when the method began.
        return map.get(language);
    }

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    @Override
    public void resetCache(IHandle handle, CacheResetMode resetType, String param) {
        // Every language is cleared, whatever the reset mode or param.
        map.clear();
    }

    @Override
    public String getBeanName() {
        return beanName;
    }

    /**
     * Text-only holder for one entry as shown on the page; the release date is stored as already
     * formatted text.
     */
    public static class LogInfo {
        private String title;
        private String releaseDate;
        private String description;

        public LogInfo() {
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getReleaseDate() {
            return releaseDate;
        }

        public void setReleaseDate(String releaseDate) {
            this.releaseDate = releaseDate;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function dispatch is left to the base form's default handling.
        return super.callDefault(funcId);
    }
}
