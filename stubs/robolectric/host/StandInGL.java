/*
 * Stand-in for the device's OpenGL ES (GL10), which the host hands to the renderer: glGenTextures
 * hands out fresh ids, glGetString(GL_EXTENSIONS) answers the extension list it was made with, and
 * every other call does nothing.
 */
package host;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL {
    public static GL10 create(final String extensions) {
        final AtomicInteger lastId = new AtomicInteger();
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
                for (int i = 0; i < (int) args[0]; i++) {
                    ((int[]) args[1])[(int) args[2] + i] = lastId.incrementAndGet();
                }
            } else if (method.getName().equals("glGetString")) {
                return (int) args[0] == GL10.GL_EXTENSIONS ? extensions : "";
            }
            return method.getReturnType() == int.class ? 0 : null;
        });
    }
}
