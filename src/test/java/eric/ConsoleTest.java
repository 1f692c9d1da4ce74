/*
 * Drives a live console window end to end: each test opens one, feeds it output through System.out
 * and System.err or keystrokes through type(), then checks the text area, the clipboard, the
 * dialogs shown or what reaches the program's System.in. Swing is touched only through edt(), and
 * waitFor polls for up to ten seconds because the console shows output asynchronously. Field C
 * holds the console under test, and close() releases it after every test so the JVM can end.
 * exits() installs a security manager that turns System.exit into an exception, so quit paths can
 * be checked without ending the run.
 */
package eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.Arrays;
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

    /**
     * Console under test; stays null if a test never opened one, which close() allows for.
     */
    Console.innerConsole C;

    /** Opens a console as Console.main does; its window is the newest frame. */
    void open() {
        new Console();
        // The cast relies on newest() returning the frame the constructor just made.
        C = (Console.innerConsole) newest();
    }

    static Frame newest() {
        Frame[] F = Frame.getFrames();
        // Takes the last entry of Frame.getFrames() as the newest frame; with no frames at all the
        // index is -1 and this throws.
        return F[F.length - 1];
    }

    /** Prints text to System.out and waits until it is all the area holds. */
    void show(String text) {
        System.out.print(text);
        // Uses equality, not contains, so it only works when the area starts empty: as a test's
        // first output or right after Clear.
        waitFor(() -> C.textArea.getText().equals(text));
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
        // Deadline is ten seconds from now, polled every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!B.getAsBoolean() && System.currentTimeMillis() < end) LockSupport.parkNanos(20000000);
        // Checking once more after the loop makes a timeout fail the test instead of returning
        // quietly.
        assertTrue(B.getAsBoolean());
    }

    /** Types text into the area key by key; a newline is Enter. */
    void type(String text) throws Exception {
        edt(() -> {
            for (char c : text.toCharArray()) {
                // A newline sends only pressed and released with VK_ENTER; any other character
                // also gets a KEY_TYPED carrying the character itself.
                int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
                key(KeyEvent.KEY_PRESSED, code, c);
                if (c != '\n') key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, c);
                key(KeyEvent.KEY_RELEASED, code, c);
            }
        });
    }

    void key(int id, int code, char c) {
        // Modifiers are 0, so the character, not a shift state, carries the case.
        C.textArea.dispatchEvent(new KeyEvent(C.textArea, id, System.currentTimeMillis(), 0, code, c));
    }

    /** Clicks B on the event thread and waits until it is done or shows a dialog. */
    static void click(AbstractButton B) throws Exception {
        SwingUtilities.invokeLater(B::doClick);
        // The empty task runs after the click, since the event queue is first in first out; a
        // modal dialog's own event loop also runs it, so this returns while such a dialog is still
        // up.
        edt(() -> {});
    }

    /** Clicks B, answers the message dialog it shows, and returns its message. */
    String answer(AbstractButton B) throws Exception {
        SwingUtilities.invokeLater(B::doClick);
        return dialog();
    }

    String dialog() throws Exception {
        // One-element array so the polling lambda can hand the pane out.
        JOptionPane[] P = {null};
        waitFor(() -> {
            for (Window W : C.getOwnedWindows())
                if (W.isShowing()) P[0] = (JOptionPane) ((JDialog) W).getContentPane().getComponent(0);
            return P[0] != null;
        });
        // Setting the value closes the pane's dialog, which lets the click that opened it go on.
        edt(() -> P[0].setValue(JOptionPane.OK_OPTION));
        return (String) P[0].getMessage();
    }

    /** Takes the console's shutdown hook from the runtime and runs it as an exit would. */
    void runHook() {
        // Removing the hook first keeps the runtime from running it again at JVM exit.
        Runtime.getRuntime().removeShutdownHook(C.T);
        C.T.start();
    }

    /** Reads a line of the program's System.in, failing when none comes. */
    static String readLine() throws IOException {
        waitFor(() -> {
            try {
                // Waits for bytes to be available, so the readLine below does not block on an
                // empty stream.
                return System.in.available() > 0;
            } catch (IOException e) {
                return false;
            }
        });
        return new BufferedReader(new InputStreamReader(System.in)).readLine();
    }

    /** Runs R on the event thread and waits for it: Swing is used on that thread only. */
    static void edt(Runnable R) throws Exception {
        SwingUtilities.invokeAndWait(R);
    }

    /** Runs R on the event thread with System.exit refused, and says whether R called it. */
    static boolean exits(Runnable R) throws Exception {
        boolean[] E = {false};
        System.setSecurityManager(new SecurityManager() {
            // Grants every other permission, including the setSecurityManager(null) in the finally
            // block.
            public void checkPermission(Permission P) {}
            public void checkExit(int status) {
                E[0] = true;
                // Throwing stops the exit; it reaches here as the cause of the
                // InvocationTargetException from invokeAndWait.
                throw new SecurityException("exit");
            }
        });
        try {
            edt(R);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof SecurityException)) throw e;
        } finally {
            System.setSecurityManager(null);
        }
        return E[0];
    }

    @Test
    public void startOpensTheWindowTitledAfterTheOutermostCallerAndShowsOutput() {
        open();
        // The bottom stack frame is the outermost caller, such as the test runner's entry class,
        // and the title must name it.
        StackTraceElement[] S = new Throwable().getStackTrace();
        assertTrue(C.isShowing());
        assertEquals(S[S.length - 1].getClassName(), C.getTitle());
        show("Hello World\n");
    }

    @Test
    public void appleQuitEndsLikeFileQuitAndTheConsoleOpensWithoutApple() throws Exception {
        // Cleared in the finally block so later tests run without the property.
        System.setProperty("mrj.version", "1");
        try {
            open();
            // Application.quit calls every registered listener's handleQuit, which AppleRef's
            // proxy turns into a click of quitAction.
            assertTrue(exits(() -> Application.getApplication().quit()));
            assertTrue(C.allowExit);
            assertFalse(C.isDisplayable());

            // Apple's classes absent: Console loaded where the stand-in can't be seen
            URL classes = Console.class.getProtectionDomain().getCodeSource().getLocation();
            // With the platform loader as parent, this copy of Console cannot see the
            // com.apple.eawt classes on the test class path.
            new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())
                .loadClass("eric.Console").getConstructor().newInstance();
            Frame F = newest();
            boolean opened = F.isShowing();
            // This frame's class comes from the other loader and cannot be cast to
            // Console.innerConsole, so allowExit is set by reflection as close() does.
            Field allowExit = F.getClass().getDeclaredField("allowExit");
            allowExit.setAccessible(true);
            allowExit.setBoolean(F, true);
            F.dispose();
            // Asserted after dispose, so the window is gone even when the check fails.
            assertTrue(opened);
        } finally {
            System.clearProperty("mrj.version");
        }
    }

    @Test
    public void errorOutputGoesThroughTheErrorReaderInRed() throws Exception {
        open();
        System.err.println("oops");
        waitFor(() -> C.textArea.getText().equals("oops\n")
            && C.textArea.getForeground().equals(new Color(255, 0, 0)));
        // both readers at once: the output keeps its order and the errors all show
        Thread W = new Thread(() -> { for (int i = 0; i < 1000; i++) System.out.println("a" + i); });
        // W writes output while this thread writes errors, so both readers are busy at once.
        W.start();
        for (int i = 0; i < 1000; i++) System.err.println("b");
        W.join();
        String out = "";
        for (int i = 0; i < 1000; i++) out += "a" + i;
        String O = out;
        // Removing every b and newline leaves oops followed by a0a1...a999 only if output kept its
        // order, e.g. "oops\na0\nb\na1\n" becomes "oopsa0a1"; counting the b characters checks all
        // 1000 error lines appeared.
        waitFor(() -> C.textArea.getText().replaceAll("[b\n]", "").equals("oops" + O)
            && C.textArea.getText().replaceAll("[^b]", "").length() == 1000);
    }

    @Test
    public void theAnswerToATypedLineComesBelowIt() throws Exception {
        open();
        // Flushing is when the typed line is sent; this override answers and waits until the
        // answer shows, so the assertion below checks where it lands.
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
        show("abcabc xyz\n");
        edt(() -> C.SearchTF.setText("abc"));
        // In "abcabc xyz" Find selects offset 0, Find Next 3, Find Prev 0, then Find Next 3 again;
        // the next two show not found and then the restart message, after which the selection is
        // back at 0.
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
        // The hook thread must be reported suspended, held after the warning rather than finished.
        waitFor(() -> ManagementFactory.getThreadMXBean().getThreadInfo(C.T.getId()).isSuspended());
        assertTrue(C.isShowing());
        assertTrue(exits(C.quitAction::doClick));
        assertFalse(C.isDisplayable());
        // Bounded join so a stuck hook fails the test instead of hanging it.
        C.T.join(5000);
        assertFalse(C.T.isAlive());
    }

    @Test
    public void typedLineReachesSystemInAndAKeyReturnsTheCaretToTheEnd() throws Exception {
        open();
        show("prompt\n");
        // Caret put at the start so the typed text shows it was moved back to the end, after the
        // prompt.
        edt(() -> C.textArea.setCaretPosition(0));
        type("abc\n");
        assertEquals("prompt\nabc\n", C.textArea.getText());
        assertEquals("abc", readLine());
    }

    @Test
    public void outputIsShownClearedByEscapeSequenceAndTrimmedPastMaxBuffer() throws Exception {
        // Passes 1000 to the console; the test name treats it as the maximum buffer.
        new Console(1000);
        C = (Console.innerConsole) newest();
        Thread W = new Thread(() -> System.out.print("old\n"));
        W.start();
        W.join();
        waitFor(() -> C.textArea.getText().equals("old\n"));
        LockSupport.parkNanos(3000000000L); // the reader finds the thread that wrote gone
        // The escape sequence clears the area, so only the text after it, new and a newline,
        // remains.
        System.out.print("gone\033[2Jnew\n");
        waitFor(() -> C.textArea.getText().equals("new\n"));
        byte[] B = new byte[1024]; // one full read that ends in ESC
        Arrays.fill(B, (byte) 'a');
        B[1023] = 27;
        System.out.write(B, 0, 1024);
        for (int i = 0; i < 300; i++) System.out.println("line " + i);
        waitFor(() -> C.textArea.getText().endsWith("line 299\n") // once the reader has trimmed
            && C.textArea.getDocument().getLength() < 1500);
        // The oldest text, new, has been trimmed away.
        assertFalse(C.textArea.getText().contains("new"));
    }

    @Test
    public void findSelectsAMatchIgnoringCaseAndTellsOfMissingOrNoSearchText() throws Exception {
        open();
        show("Hello World\n");
        edt(() -> C.SearchTF.setText("WORLD"));
        click(C.SearchBut);
        assertEquals("World", C.textArea.getSelectedText());
        assertTrue(C.SearchAgainBut.isEnabled() && C.SearchAgainPrevBut.isEnabled());
        edt(() -> C.SearchTF.setText("moon"));
        // Editing the search text disables both again buttons with no click.
        assertFalse(C.SearchAgainBut.isEnabled() || C.SearchAgainPrevBut.isEnabled());
        assertEquals("moon\n not found.", answer(C.SearchBut));
        edt(() -> C.SearchTF.setText(""));
        assertTrue(answer(C.SearchBut).startsWith("There is no current search text"));
        waitFor(() -> C.SearchTF.getBackground().equals(Color.YELLOW));
    }

    @Test
    public void editCopiesPastesAndClears() throws Exception {
        open();
        show("Hello World\n");
        Clipboard B = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Offsets 6 to 11 of "Hello World\n" are "World".
        edt(() -> C.textArea.select(6, 11));
        click(C.copyAction);
        assertEquals("World", B.getData(DataFlavor.stringFlavor));
        click(C.copyAllAction);
        assertEquals("Hello World\n", B.getData(DataFlavor.stringFlavor));
        edt(() -> C.textArea.select(0, 0));
        assertEquals("No text was selected", answer(C.copyAction));

        B.setContents(new StringSelection("pasted\n"), null);
        // Pasted text is appended to the area and sent to System.in, read back below.
        click(C.pasteAction);
        assertEquals("Hello World\npasted\n", C.textArea.getText());
        assertEquals("pasted", readLine());

        click(C.clearAction);
        assertEquals("", C.textArea.getText());
        // Works only because Clear left the area empty.
        show("top\n");
    }

    @Test
    public void printDrawsTheLinesOnAPageAndPrintSelectedNeedsASelection() throws Exception {
        open();
        edt(() -> C.textArea.setText("one\ntwo\n"));
        // 612 by 792 points is the size of a default PageFormat, a letter page.
        BufferedImage I = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
        assertEquals(Printable.PAGE_EXISTS, C.textArea.print(I.createGraphics(), new PageFormat(), 0));
        boolean drawn = false;
        for (int x = 0; x < 612; x++)
            for (int y = 0; y < 792; y++) drawn |= I.getRGB(x, y) != 0xff000000;
        assertTrue(drawn);
        // Two short lines fit on page 0, so page 1 does not exist.
        assertEquals(Printable.NO_SUCH_PAGE, C.textArea.print(I.createGraphics(), new PageFormat(), 1));
        assertEquals("No text was selected", answer(C.printAction));
    }

    @Test
    public void closingTheWindowLetsTheProgramEndWithoutTheWarning() throws Exception {
        open();
        // Closing the window calls System.exit, caught by exits().
        assertTrue(exits(() -> C.dispatchEvent(new WindowEvent(C, WindowEvent.WINDOW_CLOSING))));
        assertTrue(C.allowExit);
        // With allowExit already set, the hook must end without the warning dialog.
        runHook();
        C.T.join(5000);
        assertFalse(C.T.isAlive());
    }
}
