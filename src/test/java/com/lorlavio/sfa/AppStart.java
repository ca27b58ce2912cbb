package com.lorlavio.sfa;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README's start: the backend stand-in on 127.0.0.1, then the app as Android launches it (App,
 * then MainActivity), logged in with -Dlogin / -Dpassword. Writes the home screen as PNG and text
 * to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            // Login and password come from -Dlogin and -Dpassword, falling back to the test user;
            // the output folder comes from -Dstart.out.
            MainActivity main = Host.startLoggedIn(System.getProperty("login", Host.USER),
                    System.getProperty("password", Host.PASSWORD));
            View screen = main.getWindow().getDecorView();
            File out = new File(System.getProperty("start.out", "target/start"));
            // Native graphics mode makes the views draw real pixels into the PNG.
            Host.screenshot(screen, new File(out, "home.png"));
            String texts = Host.texts(screen);
            Files.write(new File(out, "home.txt").toPath(), texts.getBytes(StandardCharsets.UTF_8));
            System.out.println(texts);
        } finally {
            // Stops the server even when start-up or writing fails, so it does not outlive the
            // run.
            host.stop();
        }
    }
}
