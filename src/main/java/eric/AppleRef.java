package eric;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Joins the console to the Mac application menu. Apple's classes are reached through
 * reflection, so the console builds and loads where they are absent.
 */
class AppleRef {

    /** The application menu's Quit ends the program as File > Quit does. */
    static void doApple(final Console.innerConsole C) throws Exception {
        // Where Apple's classes are absent this throws ClassNotFoundException, which doApple
        // passes to its caller.
        Class<?> appClass = Class.forName("com.apple.eawt.Application");
        Class<?> listenerClass = Class.forName("com.apple.eawt.ApplicationListener");
        Object app = appClass.getMethod("getApplication").invoke(null);
        // A proxy implements the listener, so no Apple type is named in the code.
        Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
            new Class<?>[] {listenerClass}, new InvocationHandler() {
                public Object invoke(Object proxy, Method M, Object[] args) {
                    // Every other listener call also lands here and does nothing.
                    if (M.getName().equals("handleQuit")) C.quitAction.doClick();
                    return null;
                }
            });
        appClass.getMethod("addApplicationListener", listenerClass).invoke(app, listener);
    }
}
