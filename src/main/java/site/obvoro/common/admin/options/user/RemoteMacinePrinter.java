/*
 * Registers the per-user option naming the default remote print device and printer, stored
 * together as one value.
 */
package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IUserOption;

/**
 * 用户选项：默认的远程打印设备与打印机，值为“设备码`打印机名称”
 */
@Component
public class RemoteMacinePrinter implements IUserOption {

    @Override
    public String getTitle() {
        return "默认打印设备及打印机";
    }
}
