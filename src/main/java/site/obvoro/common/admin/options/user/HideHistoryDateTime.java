/*
 * Registers the per-user option holding when the temporary viewing window for hidden history ends.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：隐藏历史数据时，临时开放查看的截止时间
 */
@Component
public class HideHistoryDateTime implements IUserOption {

    @Override
    public String getTitle() {
        return "临时开放查看的截止时间";
    }
}
