/*
 * Draws a code as a JPEG image with a light background, random noise lines and characters in
 * random colours, and writes it to the given stream.
 */
package site.obvoro.common.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * 图形验证码：把验证码画成带干扰线的 JPEG 图片
 */
public class ImageVerifyCode {

    /** 以 width × height 的 JPEG 图片写出 code */
    public static void outputImage(int width, int height, OutputStream output, String code) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // A new Random each call makes both the lines and the colours vary from image to image.
        Random random = new Random();
        graphics.setColor(new Color(235, 240, 245));
        graphics.fillRect(0, 0, width, height);
        // Twenty noise lines with channels below 200 sit behind the text; the characters use
        // channels below 120, so they come out darker than most lines.
        for (int i = 0; i < 20; i++) {
            graphics.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            // random.nextInt throws IllegalArgumentException for 0, so width and height must be
            // positive.
            graphics.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height * 2 / 3));
        // Example: width 100 and code "ABCD" give step 20, and the characters start at x = 14, 34,
        // 54 and 74. An empty code draws noise only.
        int step = width / (code.length() + 1);
        for (int i = 0; i < code.length(); i++) {
            graphics.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            // The baseline sits at three quarters of the height, with a font two thirds of the
            // height tall; height 30 gives baseline 22 and font size 20.
            graphics.drawString(String.valueOf(code.charAt(i)), step * (i + 1) - step / 3, height * 3 / 4);
        }
        graphics.dispose();
        ImageIO.write(image, "jpeg", output);
    }
}
