/*
 * Runs Boot in this same JVM alongside a daemon thread that checks for showing dialogs every 100
 * ms and answers each of them once. The same args array goes to Boot.main, so the answer text is
 * also Boot's first argument.
 */
package mcdz;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts Boot and answers each dialog that it shows with the button text given as
 * the first argument, after printing the dialog's title and message.
 */
public class AnswerDialogs {
    public static void main(String[] args) throws Exception {
        Thread answerer = new Thread(() -> {
            Set<Window> seen = new HashSet<>();
            Set<Window> answered = new HashSet<>();
            while (true) {
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                // A dialog is answered one round after it is first seen showing: JOptionPane
                // clears its value when its "shown" event arrives, which would undo an earlier answer.
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing() && !seen.add(w) && answered.add(w)) {
                        // The dialog's first content component is taken to be the JOptionPane, as
                        // JOptionPane.createDialog builds it.
                        JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                        System.out.println("Dialog " + ((JDialog) w).getTitle() + ": " + pane.getMessage());
                        // Runs on the event thread. Setting a value equal to an option's text
                        // closes the dialog, and showOptionDialog then returns that option's
                        // index.
                        SwingUtilities.invokeLater(() -> pane.setValue(args[0]));
                    }
            }
        });
        // As a daemon, the endless polling loop does not keep the JVM alive once Boot's own
        // threads end.
        answerer.setDaemon(true);
        answerer.start();
        Boot.main(args);
    }
}
