// The start, on Robolectric as the Android host: installs the WeChat stand-in, launches AppActivity and plays the
// JS side, a line of the file -Dwechat.requests a call (README).
package org.cocos2dx.javascript;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.tencent.mm.WeChatApp;
import com.valvivia.sdk.wechat.WeChatSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(byte[].class,
            (JsonSerializer<byte[]>) (bytes, type, context) -> new JsonPrimitive(bytes.length + " bytes")).create();

    public static void picture(File file, int size) throws Exception {
        int[] pixels = new int[size * size];
        Random random = new Random(size);
        for (int k = 0; k < pixels.length; k++) {
            pixels[k] = random.nextInt() | 0xff000000;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void play() throws Exception {
        WeChatApp.install();
        Robolectric.buildActivity(AppActivity.class).setup();
        File log = new File(AppActivity.app.getFilesDir(), "YHLog/YHSSS");
        log.mkdirs();
        Files.write(new File(log, "game.log").toPath(), "a day of play\n".getBytes());
        picture(new File("target/picture.png"), 64);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("wechat.requests")))) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                if (words[0].equals("fromWeChat")) {
                    WeChatApp.fromWeChat(words[1]);
                    continue;
                }
                Method method = null;
                for (Method candidate : WeChatSDK.class.getMethods()) {
                    method = candidate.getName().equals(words[0]) ? candidate : method;
                }
                Object[] args = method.getParameterCount() == 0 ? new Object[0] : new Object[]{
                        method.getParameterTypes()[0] == int.class ? Integer.valueOf(words[1]) : words[1]};
                Object instance = Modifier.isStatic(method.getModifiers()) ? null : WeChatSDK.getInstance();
                System.out.println("returned " + method.invoke(instance, args));
                for (Object got : WeChatApp.receive()) {
                    System.out.println("WeChat received " + (got instanceof String ? got
                            : got.getClass().getName().replaceAll(".*\\.", "") + " " + gson.toJson(got)));
                }
            } catch (Exception e) {
                System.out.println("failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
