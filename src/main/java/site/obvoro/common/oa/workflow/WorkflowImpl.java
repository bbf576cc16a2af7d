/*
 * Contract for a workflow: getRules names the rule classes it allows.
 */
package site.obvoro.common.oa.workflow;

import java.util.List;

import site.obvoro.common.workflow.WorkflowRuleImpl;

/**
 * 单据的签核流程：可用的签核规则
 */
public interface WorkflowImpl {

    List<Class<? extends WorkflowRuleImpl>> getRules();
}
