// Stand-in for the SMS gateway (the carrier's short-message service), which cannot be reached here: it
// takes the texts the program sends and keeps the last one sent to each number as a file
// <number>.txt in the folder that the setting sms.gateway.outbox names, where a reader or a test sees it.
package outside.sms;

import cn.cerc.db.core.ServerConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SmsGateway {

    /** 发送一条短信，成功时返回 null，否则返回网关的错误信息 */
    public static String send(String mobile, String text) {
        if (mobile == null || !mobile.matches("1\\d{10}"))
            return String.format("手机号码 %s 无效", mobile);
        if (text == null || text.isEmpty())
            return "短信内容不允许为空";
        try {
            Path folder = outbox();
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(mobile + ".txt"), text, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return e.getMessage();
        }
        return null;
    }

    /** 最后一条发往 mobile 的短信，未曾发送时为 null */
    public static String lastText(String mobile) throws IOException {
        Path file = outbox().resolve(mobile + ".txt");
        return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : null;
    }

    private static Path outbox() {
        return Path.of(ServerConfig.getInstance().getProperty("sms.gateway.outbox", "target/sms-outbox"));
    }
}
