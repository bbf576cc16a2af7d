/*
 * Registers a book option bean whose only behaviour is the title it reports.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.IBookOption;

/**
 * 帐套参数：空白二维码网址
 */
@Component
public class BlankQRcodeSite implements IBookOption {

    @Override
    public String getTitle() {
        return "空白二维码网址";
    }
}
