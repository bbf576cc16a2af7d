// Stand-in for the cloud image moderation service that the avatar upload asks (it cannot be reached
// here): it reads the image it is given and answers "pass" for a picture it can read, "block" for
// anything else. It judges no content.
package outside.imagecheck;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageCheckServer {

    /** 审核结果：pass 或 block */
    public static String check(byte[] image) {
        try {
            return ImageIO.read(new ByteArrayInputStream(image)) != null ? "pass" : "block";
        } catch (IOException e) {
            return "block";
        }
    }
}
