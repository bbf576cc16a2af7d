/*
 * Fills a user message from a voice-message request: the subject becomes the fixed label 【语音】 and
 * the content is copied unchanged from headIn's Content_ field.
 */
package site.obvoro.admin.message.mvclass;

import cn.cerc.db.core.DataRow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.UserMessageEntity;

/**
 * 语音消息：内容为 JSON（文件网址等），摘要为【语音】
 */
@Component
@Scope("prototype")
public class MVAudio extends AbstractMVClass {

    @Override
    public void process(UserMessageEntity record, DataRow headIn) {
        record.setSubject_("【语音】");
        record.setContent_(headIn.getString("Content_"));
    }
}
