/* Stand-in for the AI chatbot's picture helper: reads a picture url (data:, file:, http:) and draws pictures from a text. */
package fr.belmerix.gind.gov.ai.chatbot.service.util;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

public class PhotosHelper {

    public static GJaxbExternalResourceType uploadUrl(String url, String id, String contentType) throws Exception {
        GJaxbExternalResourceType res = new GJaxbExternalResourceType();
        res.setId(id);
        res.setContentType(contentType);
        if (url.startsWith("data:")) {
            int comma = url.indexOf(',');
            String header = url.substring("data:".length(), comma);
            String payload = url.substring(comma + 1);
            if (header.contains(";")) {
                res.setContentType(header.substring(0, header.indexOf(';')));
            } else if (!header.isEmpty()) {
                res.setContentType(header);
            }
            res.setData(header.endsWith(";base64") ? Base64.getDecoder().decode(payload) : payload.getBytes(StandardCharsets.UTF_8));
        } else {
            try (InputStream in = URI.create(url).toURL().openStream()) {
                res.setData(in.readAllBytes());
            }
        }
        return res;
    }

    public static byte[] drawPicture(String text) throws Exception {
        String seed = text == null ? "" : text;
        int h1 = seed.hashCode();
        int h2 = new StringBuilder(seed).reverse().toString().hashCode();
        Color a = new Color(h1 & 0xFFFFFF);
        Color b = new Color(h2 & 0xFFFFFF);
        int stripe = 4 + Math.floorMod(h1 ^ h2, 12);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, ((x + y) / stripe) % 2 == 0 ? a.getRGB() : b.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
