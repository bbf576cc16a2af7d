/*
 * Fills a user message from an image-message request: the subject becomes the fixed label 【图片】 and
 * the content is copied unchanged from headIn's Content_ field.
 */
package site.obvoro.admin.message.mvclass;

import cn.cerc.db.core.DataRow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.UserMessageEntity;

/**
 * 图片消息：内容为 JSON（文件网址等），摘要为【图片】
 */
@Component
@Scope("prototype")
public class MVImage extends AbstractMVClass {

    @Override
    public void process(UserMessageEntity record, DataRow headIn) {
        record.setSubject_("【图片】");
        record.setContent_(headIn.getString("Content_"));
    }
}
