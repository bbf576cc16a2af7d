/*
 * Default workflow bean whose only rule is WorkflowRuleUser, returned as an immutable List.of.
 */
package site.obvoro.common.oa.workflow;

import java.util.List;

import org.springframework.stereotype.Component;

import site.obvoro.common.workflow.WorkflowRuleImpl;
import site.obvoro.common.workflow.WorkflowRuleUser;

/**
 * 各单别共用的签核流程：指定用户签核
 */
@Component
public class WorkflowDefault implements WorkflowImpl {

    @Override
    public List<Class<? extends WorkflowRuleImpl>> getRules() {
        return List.of(WorkflowRuleUser.class);
    }
}
