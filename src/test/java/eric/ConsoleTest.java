package eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.apple.eawt.Application;

/** Runs each job through a real console window; needs a display (Xvfb). */
public class ConsoleTest {

    Console.innerConsole C;

    /** Opens a console as Console.main does; its window is the newest frame. */
    Console.innerConsole open() {
        new Console();
        return C = newest();
    }

    static Console.innerConsole newest() {
        Frame[] F = Frame.getFrames();
        return (Console.innerConsole) F[F.length - 1];
    }

    /** Lets the test JVM end: a console's shutdown hook waits unless allowExit is set. */
    @After
    public void close() {
        if (C != null) {
            C.allowExit = true;
            C.dispose();
        }
    }

    static void waitFor(BooleanSupplier B) {
        long end = System.currentTimeMillis() + 10000;
        while (!B.getAsBoolean() && System.currentTimeMillis() < end) LockSupport.parkNanos(20000000);
        assertTrue(B.getAsBoolean());
    }

    /** Types text into the area key by key; a newline is Enter. */
    void type(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (char c : text.toCharArray()) {
                int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
                key(KeyEvent.KEY_PRESSED, code, c);
                if (c != '\n') key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
                key(KeyEvent.KEY_RELEASED, code, c);
            }
        });
    }

    void key(int id, int code, char c) {
        C.textArea.dispatchEvent(new KeyEvent(C.textArea, id, System.currentTimeMillis(), 0, code, c));
    }

    /** Clicks B on the event thread and waits until it is done or shows a dialog. */
    static void click(AbstractButton B) throws Exception {
        SwingUtilities.invokeLater(B::doClick);
        SwingUtilities.invokeAndWait(() -> {});
    }

    /** Clicks B, answers the message dialog it shows, and returns its message. */
    String answer(AbstractButton B) throws Exception {
        SwingUtilities.invokeLater(B::doClick);
        return dialog();
    }

    String dialog() throws Exception {
        JOptionPane[] P = {null};
        waitFor(() -> {
            for (Window W : C.getOwnedWindows())
                if (W.isShowing()) P[0] = (JOptionPane) ((JDialog) W).getContentPane().getComponent(0);
            return P[0] != null;
        });
        SwingUtilities.invokeAndWait(() -> P[0].setValue(JOptionPane.OK_OPTION));
        return (String) P[0].getMessage();
    }

    /** Takes the console's shutdown hook from the runtime and runs it as an exit would. */
    void runHook() {
        Runtime.getRuntime().removeShutdownHook(C.T);
        C.T.start();
    }

    /** Runs R with System.exit refused, and says whether R called it. */
    static boolean exits(Runnable R) {
        boolean[] E = {false};
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission P) {}
            public void checkExit(int status) {
                E[0] = true;
                throw new SecurityException("exit");
            }
        });
        try {
            R.run();
        } catch (SecurityException e) {
        } finally {
            System.setSecurityManager(null);
        }
        return E[0];
    }

    @Test
    public void startOpensTheWindowTitledAfterTheOutermostCallerAndShowsOutput() {
        open();
        StackTraceElement[] S = new Throwable().getStackTrace();
        assertTrue(C.isShowing());
        assertEquals(S[S.length - 1].getClassName(), C.getTitle());
        System.out.println("Hello World");
        waitFor(() -> C.textArea.getText().equals("Hello World\n"));
    }

    @Test
    public void appleQuitEndsLikeFileQuitAndTheConsoleOpensWithoutApple() throws Exception {
        System.setProperty("mrj.version", "1");
        try {
            open();
            assertTrue(exits(() -> Application.getApplication().quit()));
            assertTrue(C.allowExit);
            assertFalse(C.isDisplayable());

            // Apple's classes absent: Console loaded where the stand-in can't be seen
            URL classes = Console.class.getProtectionDomain().getCodeSource().getLocation();
            new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())
                .loadClass("eric.Console").getConstructor().newInstance();
            Frame F = Frame.getFrames()[Frame.getFrames().length - 1];
            boolean opened = F.isShowing();
            Field allowExit = F.getClass().getDeclaredField("allowExit");
            allowExit.setAccessible(true);
            allowExit.setBoolean(F, true);
            F.dispose();
            assertTrue(opened);
        } finally {
            System.clearProperty("mrj.version");
        }
    }

    @Test
    public void errorOutputGoesThroughTheErrorReaderInRed() {
        open();
        System.err.println("oops");
        waitFor(() -> C.textArea.getText().equals("oops\n")
            && C.textArea.getForeground().equals(new Color(255, 0, 0)));
    }

    @Test
    public void theAnswerToATypedLineComesBelowIt() throws Exception {
        open();
        C.PWin = new PrintWriter(new StringWriter()) {
            public void flush() { // the program answers while the line is sent
                System.out.println("answer");
                waitFor(() -> C.textArea.getText().contains("answer"));
            }
        };
        type("abc\n");
        assertEquals("abc\nanswer\n", C.textArea.getText());
    }

    @Test
    public void findPrevReachesTheMatchJustBeforeAndFindNextRestartsAtTheTop() throws Exception {
        open();
        System.out.println("abcabc xyz");
        waitFor(() -> C.textArea.getText().equals("abcabc xyz\n"));
        C.SearchTF.setText("abc");
        click(C.SearchBut);
        click(C.SearchAgainBut);
        assertEquals(3, C.textArea.getSelectionStart());
        click(C.SearchAgainPrevBut);
        assertEquals(0, C.textArea.getSelectionStart());
        click(C.SearchAgainBut);
        assertEquals("abc\n not found.", answer(C.SearchAgainBut));
        assertEquals("Restarting search from the top", answer(C.SearchAgainBut));
        waitFor(() -> C.textArea.getSelectionStart() == 0);
    }

    @Test
    public void programExitWarnsKeepsTheWindowUpAndQuitLetsTheExitGo() throws Exception {
        open();
        runHook();
        assertEquals("Your program wants to exit. Close the console window to end the program.", dialog());
        waitFor(() -> ManagementFactory.getThreadMXBean().getThreadInfo(C.T.getId()).isSuspended());
        assertTrue(C.isShowing());
        assertTrue(exits(C.quitAction::doClick));
        assertFalse(C.isDisplayable());
        C.T.join(5000);
        assertFalse(C.T.isAlive());
    }
}
