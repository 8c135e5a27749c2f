/*
 * Animates a growing row of bars inside a form: run loops while running is true, appending bars to
 * a shared text every 200 ms and asking for a repaint, and paint draws that text in red at the top
 * left. Another thread must set running before starting run, and clear it to stop the loop.
 */
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

// Draws a growing row of bars to show work progress
public final class LoadingItem extends CustomItem implements Runnable {
    volatile boolean running;
    private String text = new String();
 
    public final void paint(Graphics graphics, int width, int height) {
        graphics.setColor(255, 0, 0);
        graphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final int getMinContentWidth() {
        return 126;
    }

    public final int getMinContentHeight() {
        return 15;
    }

    public final int getPrefContentWidth(int height) {
            return 126;
    }

    public final int getPrefContentHeight(int width) {
       return 20;
    }

    public final void run() {
        // Each pass adds i-1 bars, so the text grows by 1, 2, … 9 bars; once i passes 10, the text
        // resets to a single bar and i to 1, so the next pass adds none.
        int i = 2;
        while (running) {
            for (int j = 1; j < i; j++) {
                    text = text + "|";
            }
            if (++i > 10) {
                    text = "|";
                    i = 1;
            }
            try {
                    Thread.sleep(200L);
            } catch (Exception exception) {
            }
            repaint();
        }
    }

    public LoadingItem(String label) {
        super(null);
    }
}
