/*
 * Looks up the workflow, rule and scheme beans in the application context, by type or by bean
 * name.
 */
package site.obvoro.common.workflow;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

import java.util.Optional;

import site.obvoro.common.oa.workflow.WorkflowImpl;

/**
 * 签核方案的查找
 */
public class WorkflowUtils {

    /** 单别 tb 的签核流程 */
    public static WorkflowImpl getFlowClass(IHandle handle, String tb) {
        return Application.getBean(WorkflowImpl.class);
    }

    /** 名为 beanName 的签核规则 */
    public static WorkflowRuleImpl getRule(String beanName) {
        // Spring throws an exception if no bean has this name or the bean is not a
        // WorkflowRuleImpl, whereas getScheme returns an empty result instead.
        return Application.getContext().getBean(beanName, WorkflowRuleImpl.class);
    }

    /** 名为 clazz 的签核方案 bean，无则为空 */
    public static Optional<WorkflowSchemeImpl> getScheme(String clazz) {
        // Checking containsBean and isTypeMatch first turns a null, unknown or wrong-typed name
        // into an empty Optional rather than a Spring exception.
        if (clazz == null || !Application.getContext().containsBean(clazz)
                || !Application.getContext().isTypeMatch(clazz, WorkflowSchemeImpl.class))
            return Optional.empty();
        return Optional.of(Application.getContext().getBean(clazz, WorkflowSchemeImpl.class));
    }
}
