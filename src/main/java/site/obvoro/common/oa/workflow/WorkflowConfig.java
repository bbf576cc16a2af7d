/*
 * Lists the workflow schemes that can be chosen, read from the Spring context.
 */
package site.obvoro.common.oa.workflow;

import cn.cerc.mis.core.Application;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.workflow.WorkflowSchemeImpl;

/**
 * 签核的设定
 */
public class WorkflowConfig {

    /** 单别 tb 可选的签核方案：bean 名称与其标题 */
    public static Map<String, String> getWorkflowSchemes(Object owner, String tb) {
        Map<String, String> items = new LinkedHashMap<>();
        // Collects every WorkflowSchemeImpl bean by bean name with its title, keeping the
        // context's order in a LinkedHashMap.
        Application.getContext().getBeansOfType(WorkflowSchemeImpl.class).forEach((name, item) -> items.put(name, item.title()));
        return items;
    }
}
