/*
 * Wraps an LCDUI Image with a Graphics object when the image can be drawn on, plus an optional
 * clip window starting at y 0. When the clip is set, getWidth and getHeight report the clip size
 * instead of the image size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帧图像类，封装Image和像素访问
 */
public final class PixelImage {
    // 图像对象
    Image image;
    // 图形上下文
    Graphics g;
    int[] rowOffsets;
    int[][] pixelData;
    // 裁剪参数
    int clipWidth;
    int clipHeight;
    int clipX;
    int clipY;

    /**
     * 构造函数 - 使用现有Image
     */
    public PixelImage(Image image) {
        this.image = image;
        if (image.isMutable()) {
            // Immutable images such as decoded resources get no Graphics; g stays null and setClip
            // leaves it alone.
            this.g = image.getGraphics();
        }
    }

    /**
     * 构造函数 - 创建指定尺寸的Image
     */
    public PixelImage(int width, int height) {
        this.image = Image.createImage(width, height);
        this.g = image.getGraphics();
    }

    /**
     * 构造函数 - 根据资源ID加载图像
     */
    public PixelImage(int resourceId) {
        this(Display2.loadImage(resourceId));
    }

    /**
     * 设置裁剪区域
     */
    public final void setClip(int x, int width, int height) {
        // A zero width or height counts as no clip, and the Graphics clip then goes back to the
        // whole image.
        clipX = x;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;

        if (image.isMutable()) {
            if (isClipped()) {
                g.setClip(x, 0, width, height);
            } else {
                g.setClip(0, 0, image.getWidth(), image.getHeight());
            }
        }
    }

    /**
     * 是否设置了裁剪区域
     */
    public final boolean isClipped() {
        return clipWidth != 0 && clipHeight != 0;
    }

    /**
     * 获取图像高度
     */
    public final int getHeight() {
        // A clip of 16 by 24 on a 64 by 24 image reports 16 by 24.
        return clipHeight != 0 ? clipHeight : image.getHeight();
    }

    /**
     * 获取RGB像素数据
     */
    public final void getRgb(int[] rgbData, int offset, int stride, int x, int y, int width, int height) {
        if (isClipped()) {
        }
        // Reads from the whole image; x and y are not shifted by clipX.
        image.getRGB(rgbData, offset, stride, x, y, width, height);
    }

    /**
     * 获取图像宽度
     */
    public final int getWidth() {
        return clipWidth != 0 ? clipWidth : image.getWidth();
    }
}
