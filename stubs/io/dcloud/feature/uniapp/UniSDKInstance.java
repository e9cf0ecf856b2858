// Stand-in for the uni-app runtime's page instance (the runtime is a host program that no registry
// serves). It creates the native modules registered in assets/dcloud_uniplugins.json by name, hands
// them the page's calls and the activity's permission results, and hands their global events to a
// listener that stands for the page.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class UniSDKInstance {
    /** What the page receives from fireGlobalEventCallback. */
    public interface GlobalEventListener {
        void onGlobalEvent(String eventName, Map<String, Object> params);
    }

    private final Context context;
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private GlobalEventListener globalEventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setGlobalEventListener(GlobalEventListener listener) {
        this.globalEventListener = listener;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        GlobalEventListener l = globalEventListener;
        if (l != null) l.onGlobalEvent(eventName, params);
    }

    /** The module registered under this name, created on first use. */
    private UniModule getModule(String name) throws Exception {
        UniModule module = modules.get(name);
        if (module != null) return module;
        String cls = registeredClass(name);
        if (cls == null) throw new IllegalArgumentException("no module registered as " + name);
        module = (UniModule) Class.forName(cls).getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = this;
        modules.put(name, module);
        return module;
    }

    /**
     * A page's call: the module's @UniJSMethod method of that name and argument count, on the main
     * thread when the method asks for it (then posted, and null returned, from other threads).
     */
    public Object callModuleMethod(String moduleName, String methodName, Object... args) throws Exception {
        final UniModule module = getModule(moduleName);
        for (final Method m : module.getClass().getMethods()) {
            UniJSMethod ann = m.getAnnotation(UniJSMethod.class);
            if (ann == null || !m.getName().equals(methodName) || m.getParameterCount() != args.length) continue;
            if (ann.uiThread() && Looper.myLooper() != Looper.getMainLooper()) {
                final Object[] a = args;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try { m.invoke(module, a); } catch (Exception e) { throw new RuntimeException(e); }
                });
                return null;
            }
            return m.invoke(module, args);
        }
        throw new NoSuchMethodException(moduleName + "." + methodName + "/" + args.length);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniModule m : modules.values()) m.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private String registeredClass(String name) throws Exception {
        JSONArray groups = new JSONObject(readAsset("dcloud_uniplugins.json")).getJSONArray("nativePlugins");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray plugins = groups.getJSONObject(i).getJSONArray("plugins");
            for (int j = 0; j < plugins.length(); j++) {
                JSONObject p = plugins.getJSONObject(j);
                if ("module".equals(p.optString("type")) && name.equals(p.optString("name"))) return p.getString("class");
            }
        }
        return null;
    }

    private String readAsset(String file) throws Exception {
        try (InputStream in = context.getAssets().open(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
