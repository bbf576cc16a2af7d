/*
 * Encodes text as a QR code with ZXing, draws it into a PNG and writes it as an img with a base64
 * data URI; no wrapper element is written around it.
 */
package site.obvoro.common.ui.qrcode;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * 二维码图片：setCode 的文字编为 PNG，内嵌于页面
 */
public class UIQrCode extends UIComponent {
    /**
     * Width and height in pixels of both the code matrix and the image.
     */
    private static final int SIZE = 240;
    private String image;

    public UIQrCode(UIComponent owner) {
        super(owner);
    }

    /**
     * Encoding errors surface as WriterException and PNG writing errors as IOException, and image
     * is replaced only after both succeed; setCode must run before output so image holds data.
     */
    public UIQrCode setCode(String code) throws WriterException, IOException {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, SIZE, SIZE);
        BufferedImage picture = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < SIZE; x++)
            for (int y = 0; y < SIZE; y++)
                picture.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        // The PNG is kept as a base64 string, so output only has to print it.
        this.image = Base64.getEncoder().encodeToString(out.toByteArray());
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img class=\"qrCode\" src=\"data:image/png;base64,%s\">", image);
    }
}
