package com.alsania.imageclassify;

import android.media.ExifInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes made-up JPEG pictures that the native stand-ins understand: faces (a bright oval with
 * dark eyes and mouth on a darker background) and landscapes without faces. Each picture is
 * written to dir/name.jpg.
 */
public class Photos {

    /** Seven levels per proportion: persons 0..6 differ in every one of them. */
    private static final int LEVELS = 7;
    private static final int[] STEP = {1, 3, 2, 6, 4, 5, 1, 3};
    private static final int[] OFFSET = {3, 0, 5, 1, 6, 2, 4, 0};
    /** Lowest value and step of each proportion, all relative to the face's width or height. */
    private static final double[] LOW = {1.15, 0.34, 0.36, 0.70, 0.20, 0.12, 0.06, 0.04};
    private static final double[] INC = {0.05, 0.03, 0.02, 0.02, 0.03, 0.02, 0.015, 0.01};

    private Photos() {
    }

    /**
     * A face picture (400x500) of the given person (0, 1, 2, ...). One person always has the same
     * face proportions (persons 0..6 differ in every one, higher numbers in most); the name only
     * moves and sizes the face a little and changes the background.
     */
    public static File face(File dir, String name, int person) {
        double[] p = new double[8];
        for (int j = 0; j < 8; j++) {
            int level = (person * STEP[j] + OFFSET[j] + person / LEVELS * (j + 1)) % LEVELS;
            p[j] = LOW[j] + level * INC[j];
        }
        Random random = new Random(name.hashCode());
        int w = 400;
        int h = 500;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image);
        int bg = 55 + random.nextInt(30);
        g.setPaint(new GradientPaint(0, 0, new Color(bg, bg + 12, bg + 25), 0, h,
                new Color(bg + 15, bg + 10, bg)));
        g.fillRect(0, 0, w, h);

        // face width W = 2a, height H = aspect * W; proportions as fractions of W and H
        double a = 100 * (0.93 + 0.14 * random.nextDouble());
        double faceW = 2 * a;
        double faceH = p[0] * faceW;
        double left = w / 2.0 - a + (random.nextDouble() - 0.5) * 50;
        double top = (h - faceH) / 2 + (random.nextDouble() - 0.5) * 40;
        double cx = left + a;
        int tone = random.nextInt(16);
        g.setColor(new Color(222 + tone / 2, 188 + tone, 160 + tone));
        g.fill(new Ellipse2D.Double(left, top, faceW, faceH));

        double eyeY = top + p[2] * faceH;
        double eyeDx = p[1] * faceW / 2;
        double eyeW = p[5] * faceW;
        double eyeH = p[6] * faceW;
        g.setColor(new Color(38, 30, 28));
        g.fill(new Ellipse2D.Double(cx - eyeDx - eyeW / 2, eyeY - eyeH / 2, eyeW, eyeH));
        g.fill(new Ellipse2D.Double(cx + eyeDx - eyeW / 2, eyeY - eyeH / 2, eyeW, eyeH));

        double mouthY = top + p[3] * faceH;
        double mouthW = p[4] * faceW;
        double mouthH = p[7] * faceW;
        g.setColor(new Color(112, 36, 44));
        g.fill(new Ellipse2D.Double(cx - mouthW / 2, mouthY - mouthH / 2, mouthW, mouthH));
        g.dispose();
        return write(image, dir, name);
    }

    /**
     * A picture (500x400) without a face. Kinds 0..5 (sky over fields, night lights, city blocks, beach,
     * snow, forest) differ in brightness, contrast and layout; higher kinds repeat them.
     */
    public static File landscape(File dir, String name, int kind) {
        Random random = new Random(name.hashCode());
        int w = 500;
        int h = 400;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(image);
        int v = random.nextInt(20);
        switch (kind % 6) {
            case 0: // sky over fields
                g.setPaint(new GradientPaint(0, 0, new Color(150 + v, 190 + v, 235), 0, 220,
                        new Color(200, 220, 240)));
                g.fillRect(0, 0, w, 220);
                g.setColor(new Color(70 + v, 120, 50));
                g.fillRect(0, 220, w, h - 220);
                g.setColor(new Color(50, 95 + v, 40));
                for (int i = 0; i < 40; i++) {
                    g.fillRect(random.nextInt(w), 230 + random.nextInt(h - 230), 30, 4);
                }
                break;
            case 1: // night lights
                g.setColor(new Color(15 + v / 2, 18, 35));
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(250, 230, 150));
                for (int i = 0; i < 60; i++) {
                    g.fillOval(random.nextInt(w), 200 + random.nextInt(h - 200), 5, 5);
                }
                break;
            case 2: // city blocks
                g.setColor(new Color(170 + v, 175 + v, 180 + v));
                g.fillRect(0, 0, w, h);
                for (int x = 0; x < w; x += 50) {
                    int top = 60 + random.nextInt(150);
                    g.setColor(new Color(60, 62, 70));
                    g.fillRect(x + 3, top, 44, h - top);
                    g.setColor(new Color(225, 215, 160));
                    for (int y = top + 10; y < h - 10; y += 22) {
                        g.fillRect(x + 10, y, 10, 10);
                        g.fillRect(x + 30, y, 10, 10);
                    }
                }
                break;
            case 3: // beach: sky, sea, sand
                g.setColor(new Color(185 + v, 210, 235));
                g.fillRect(0, 0, w, 140);
                g.setColor(new Color(30, 90 + v, 140));
                g.fillRect(0, 140, w, 130);
                g.setColor(new Color(235, 215, 170 + v));
                g.fillRect(0, 270, w, h - 270);
                break;
            case 4: // snow
                g.setColor(new Color(238, 240, 245));
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(150 + v, 155, 165));
                g.setStroke(new BasicStroke(3));
                for (int i = 0; i < 12; i++) {
                    int x = random.nextInt(w);
                    g.drawLine(x, 220 + random.nextInt(80), x, h);
                }
                break;
            default: // forest
                g.setColor(new Color(25, 55 + v, 30));
                g.fillRect(0, 0, w, h);
                for (int x = 0; x < w; x += 12) {
                    g.setColor(new Color(60 + random.nextInt(40), 90 + random.nextInt(60), 40));
                    g.fillRect(x, random.nextInt(60), 5, h);
                }
                break;
        }
        g.dispose();
        return write(image, dir, name);
    }

    /**
     * The photo with the EXIF date and (unless 0) GPS position a phone camera writes; south and
     * west are negative.
     */
    public static File taken(File photo, String date, double latitude, double longitude) {
        try {
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, date);
            if (latitude != 0) {
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(Math.abs(latitude)));
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(Math.abs(longitude)));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
            }
            exif.saveAttributes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return photo;
    }

    /** Degrees as EXIF writes them: "d/1,m/1,s*1000/1000". */
    private static String rational(double degrees) {
        int d = (int) degrees;
        int m = (int) ((degrees - d) * 60);
        long s = Math.round(((degrees - d) * 60 - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }

    private static Graphics2D start(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    private static File write(BufferedImage image, File dir, String name) {
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        file.delete();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.95f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            writer.dispose();
        }
        return file;
    }
}
