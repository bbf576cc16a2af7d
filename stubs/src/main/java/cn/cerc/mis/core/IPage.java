// Replacement of the cn.cerc web framework's interface of the same name: the members this program calls.
package cn.cerc.mis.core;

import java.io.IOException;

import javax.servlet.ServletException;

/** 表单返回的页面：execute 将其写入表单的 response */
public interface IPage {

    IForm getForm();

    String execute() throws ServletException, IOException;
}
