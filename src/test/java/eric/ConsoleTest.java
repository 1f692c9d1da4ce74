package eric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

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
}
