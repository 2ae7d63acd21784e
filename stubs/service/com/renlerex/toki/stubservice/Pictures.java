/*
 * Stand-in for the account pictures of Google and Facebook (and of the seeded users): draws a PNG, a square in a
 * colour taken from the name with the name's first letter in white (headless AWT + ImageIO).
 */
package com.renlerex.toki.stubservice;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Pictures {

    static byte[] png(String name, int size) {
        System.setProperty("java.awt.headless", "true");
        String letter = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((String.valueOf(name).hashCode() & 0xff) / 255f, 0.55f, 0.75f));
        g.fillRect(0, 0, size, size);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 3 / 5));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(letter, (size - fm.stringWidth(letter)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
