package site.obvoro.common.workflow;

import cn.cerc.mis.core.Application;

import java.util.Optional;

/**
 * 签核方案的查找
 */
public class WorkflowUtils {

    /** 名为 clazz 的签核方案 bean，无则为空 */
    public static Optional<WorkflowSchemeImpl> getScheme(String clazz) {
        if (clazz == null || !Application.getContext().containsBean(clazz)
                || !Application.getContext().isTypeMatch(clazz, WorkflowSchemeImpl.class))
            return Optional.empty();
        return Optional.of(Application.getContext().getBean(clazz, WorkflowSchemeImpl.class));
    }
}
