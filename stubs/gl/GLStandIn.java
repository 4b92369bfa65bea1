// Stands in for the GPU's GL10: accepts every call, hands out texture ids and counts what is drawn.
package gl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class GLStandIn {

    public static int drawCalls;
    public static int textureBinds;
    public static int lastTexture;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> {
            switch (m.getName()) {
            case "glGenTextures":
                for (int i = 0; i < (int) a[0]; i++) {
                    ((int[]) a[1])[(int) a[2] + i] = ++lastTexture;
                }
                break;
            case "glBindTexture":
                textureBinds++;
                break;
            case "glDrawArrays":
                drawCalls++;
                break;
            case "glGetString":
                // A real GL10 returns vendor, renderer or version text here; this stub gives an
                // empty string.
                return "";
            }
            Class<?> r = m.getReturnType();
            return r == int.class ? 0 : r == boolean.class ? false : null;
        });
    }
}
