/*
 * Stand-in for the device's OpenGL ES 1.x, which Robolectric lacks (it has no EGL): one proxy for
 * GL10, GL11 and GL11Ext that draws nothing and keeps each call, in order, with its method name
 * and arguments, for the start and the tests to read.
 */
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public final class RecordingGL implements InvocationHandler {
  /** One GL call. Arrays are copied when the call is made. */
  public static final class Call {
    public final String method;
    public final Object[] args;

    Call(String method, Object[] args) {
      this.method = method;
      this.args = args;
    }

    @Override
    public String toString() {
      return method + java.util.Arrays.deepToString(args);
    }
  }

  public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
      new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, this);
  private final List<Call> calls = new ArrayList<Call>();

  public Object invoke(Object proxy, Method method, Object[] args) {
    if (method.getDeclaringClass() == Object.class) {
      return method.getName().equals("equals") ? proxy == args[0]
          : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "RecordingGL";
    }
    Object[] copy = args == null ? new Object[0] : args.clone();
    for (int i = 0; i < copy.length; i++) {
      if (copy[i] instanceof int[]) {
        copy[i] = ((int[]) copy[i]).clone();
      } else if (copy[i] instanceof float[]) {
        copy[i] = ((float[]) copy[i]).clone();
      }
    }
    synchronized (calls) {
      calls.add(new Call(method.getName(), copy));
    }
    Class<?> type = method.getReturnType();
    // Results are fixed: int calls such as glGetError give 0, boolean calls give false and the
    // rest give null, and output arrays such as glGenTextures' are never written, unlike a device
    // GL.
    return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
  }

  /** The calls so far, in the order they were made. */
  public List<Call> calls() {
    synchronized (calls) {
      return new ArrayList<Call>(calls);
    }
  }
}
