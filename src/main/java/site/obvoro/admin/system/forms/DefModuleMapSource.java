/*
 * Builds the option list for a module selector from an industry code and a role code. onMessage
 * collects its inputs: message 1 brings the request, message 3 brings the handle, and message 600
 * brings a DataSet whose current row supplies IndustryCode_. items() needs the request to be set
 * first, because it reads roleCode from that request before asking IndustryMenuTool for the
 * modules.
 */
package site.obvoro.admin.system.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.ssr.source.VuiCustomMapValue;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.IndustryMenuTool;

@Component
@Scope("prototype")
public class DefModuleMapSource extends VuiCustomMapValue {
    
    private HttpServletRequest request;
    private String industryCode;
    private IHandle handle;

    @Override
    public Map<String, String> items() {
        // 从请求参数获取roleCode
        String roleCode = request.getParameter("roleCode");
        
        // If either code is missing, an empty map is returned, so the selector gets no options at
        // all, not even the blank one.
        if (Utils.isEmpty(industryCode) || Utils.isEmpty(roleCode)) {
            return Map.of();
        }
        
        // 创建行业菜单工具并获取模块信息
        IndustryMenuTool industryTool = new IndustryMenuTool(handle, industryCode);
        Map<String, String> modules = industryTool.getModules();
        
        // LinkedHashMap keeps insertion order, so the blank entry comes first and the modules
        // follow in the order getModules returned them.
        Map<String, String> map = new LinkedHashMap<>();
        // 添加空选项
        map.put("", "空白");
        map.putAll(modules);
        
        return map;
    }

    @Override
    public void onMessage(Object sender, int msgType, Object msgData, String targetId) {
        switch (msgType) {
            case 1:
                if (msgData instanceof HttpServletRequest) {
                    this.request = (HttpServletRequest) msgData;
                }
                break;
            case 3:
                if (msgData instanceof IHandle) {
                    this.handle = (IHandle) msgData;
                }
                break;
            case 600:
                if (msgData instanceof DataSet) {
                    DataSet dataSet = (DataSet) msgData;
                    // The industry code is read only when the DataSet has a current row. Bound
                    // components then receive message 300, which tells them a new industry code is
                    // available.
                    if (!dataSet.eof()) {
                        // 获取行业代码
                        this.industryCode = dataSet.getString("IndustryCode_");
                        // 通知绑定的组件
                        binders.sendMessage(this, 300, null, null);
                    }
                }
                break;
            default:
                break;
        }
    }

}
