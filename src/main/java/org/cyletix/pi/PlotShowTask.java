/*
 * Shows the given image files in one 550 by 550 window centred on the screen, skipping null
 * entries. Any exception while building or showing the window is printed and swallowed, so run
 * never throws.
 */
package org.cyletix.pi;

import java.awt.Toolkit;
import java.io.File;

import javax.swing.WindowConstants;

import org.cyletix.pi.dialog.PlotShowFrame;

 class PlotShowTask implements Runnable {

        final File[] files;
        final PI pi;

        PlotShowTask(final PI pi1, final File[] files1) {
            pi = pi1;
            files = files1;
        }

        @Override
        public void run() {
            try {
                final PlotShowFrame frame = new PlotShowFrame();
                frame.setSize(550, 550);
                // Closing the window disposes of this frame only.
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                for (File f : files) {
                    if (f == null) {
                        continue;
                    }
                    frame.insertImage(f);
                }
                // Centring uses the frame's size as read after the images are inserted. On a 1920
                // by 1080 screen, a 550 by 550 frame is placed at (685, 265).
                final double halfWidth = frame.getWidth() * 0.5;
                final double halfHeight = frame.getHeight() * 0.5;
                final int w = Toolkit.getDefaultToolkit().getScreenSize().width;
                final int h = Toolkit.getDefaultToolkit().getScreenSize().height;
                frame.setLocation((int) (w / 2 - halfWidth), (int) (h / 2 - halfHeight));
                frame.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
