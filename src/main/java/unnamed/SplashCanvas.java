/*
 * Full-screen canvas that shows /logo.png centred on white for five seconds, then hands the
 * display to the next Displayable. The constructor makes itself current and starts a thread
 * running run. The static showSplash flag is cleared after the first wait, so later instances
 * switch right away. Key and pointer events are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 启动画面Canvas
 */
public final class SplashCanvas extends Canvas implements Runnable{

    private int width;

    // Logo图片
    private Image logoImage;

    // MIDlet引用
    private MIDlet midlet;

    private Displayable nextDisplayable;

    public static boolean showSplash = true;

    private volatile Thread thread;

    /**
     * 构造函数
     * @param midlet MIDlet引用
     * @param next 下一个Displayable
     */
    public SplashCanvas(MIDlet midlet, Displayable next) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.nextDisplayable = next;
        // Width is read once here, after entering full-screen mode; the height is read on each
        // paint.
        width = getWidth();
        try {
            logoImage = Image.createImage("/logo.png");
        }catch(Exception e){
            // If the logo fails to load, logoImage stays null.
            System.out.println("there is a error when init");
        }
        Display.getDisplay(this.midlet).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * 绘制启动画面
     * @param g 图形上下文
     */
    public final void paint(Graphics g) {
        // 清屏
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, getHeight());

        // 居中绘制Logo
        g.drawImage(logoImage, width/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
    }

    private synchronized void clearThread(){
        if(thread != null){
            thread = null;
        }
    }

    public final void run() {
        try{
            if(showSplash){
                repaint();
                serviceRepaints();
                // 启动画面持续5秒
                Thread.sleep(5000);
                // Cleared so the wait happens only once while the class stays loaded.
                showSplash = false;
            }
        }catch(Exception e){
        }finally {
            // The finally block switches screens even when the sleep is interrupted; logoImage is
            // dropped only when a next screen exists.
            clearThread();
            // 切换到下一个界面
            if (nextDisplayable != null) {
                Display.getDisplay(midlet).setCurrent(nextDisplayable);
                this.logoImage = null;
            }
        }
    }

    protected final void pointerDragged(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }
}
